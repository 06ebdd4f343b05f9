/*
 * Tests the datasource config edit form on datasource-data.json. Setting the data source type
 * fills the entity, and save checks the required book type and keeps the filter grid's condition.
 * Changing the type while conditions exist asks for confirmation before clearing them. Flex fields
 * are rejected on save. voucherSource gives each test a new config of type "2", and filterOn
 * replaces the filter grid's condition with a single row.
 */
package kd.macc.faf.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class FAFDatasourceConfigEditTest {

    /**
     * The other datasource config test classes call this too, so they all start from the same
     * fixture.
     */
    static Host host() {
        return HostData.host("/datasource-data.json");
    }

    private static void filterOn(FormView view, String field, Object value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("67");
        row.setValue(Collections.singletonList(new FilterValue(value)));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        ((FilterGrid) view.getControl("filtergridap")).SetValue(condition);
    }

    private static FormView voucherSource(Host host) {
        FormView view = host.open("pa_datasourceconfig");
        view.getModel().setValue("number", "DS1");
        // Type "2" makes the form set entity_number to gl_voucher.
        view.getModel().setValue("datasource_type", "2");
        return view;
    }

    @Test
    void typeSetsTheEntityAndSaveKeepsTheFilter() {
        Host host = host();
        FormView view = voucherSource(host);
        assertEquals("gl_voucher", ((DynamicObject) view.getModel().getValue("entity_number")).getPkValue());

        // The first save stops on the missing book type field.
        view.invokeOperation("save");
        assertTrue(host.output().contains("pa_datasourceconfig: error: 请填写“账簿类型”。"));

        view.getModel().setValue("accountbookstype", 71L);
        filterOn(view, "billno", "记-1");
        view.invokeOperation("save");
        // On save the grid condition is written as JSON to entityfilter_tag, so its field name can
        // be found there.
        assertTrue(((String) view.getModel().getValue("entityfilter_tag")).contains("\"fieldName\":\"billno\""));
    }

    @Test
    void changingTheTypeWithConditionsAsksFirst() {
        Host host = host();
        FormView view = voucherSource(host);
        filterOn(view, "billno", "记-1");

        view.getModel().setValue("datasource_type", "1");
        assertTrue(host.output().contains("pa_datasourceconfig: confirm: 更改数据来源将清空已填的参数配置，是否确认？ YesNo"));
        // Answering No restores the earlier type "2" and leaves the filter in place.
        view.answer(MessageBoxResult.No);
        assertEquals("2", view.getModel().getValue("datasource_type"));

        view.getModel().setValue("datasource_type", "1");
        view.answer(MessageBoxResult.Yes);
        // Answering Yes applies type "1", which switches the entity to ai_bizvoucher and empties
        // the filter grid.
        assertEquals("ai_bizvoucher", ((DynamicObject) view.getModel().getValue("entity_number")).getPkValue());
        assertTrue(((FilterGrid) view.getControl("filtergridap")).getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
    }

    @Test
    void flexFieldsCannotBeFiltered() {
        Host host = host();
        FormView view = voucherSource(host);
        view.getModel().setValue("accountbookstype", 71L);
        filterOn(view, "assgrp", 1L);

        // The flex field in the filter cancels the whole save, with an error naming the field's
        // caption.
        view.invokeOperation("save");

        assertTrue(host.output().contains("pa_datasourceconfig: error: 参数配置不支持弹性域类型的字段：核算维度。"));
        assertTrue(host.output().contains("pa_datasourceconfig: operation save cancelled"));
    }
}
