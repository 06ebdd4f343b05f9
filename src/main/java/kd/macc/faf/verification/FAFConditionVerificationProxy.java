/*
 * Acts as the proxy for the condition editor when the form is used to set up verification rules,
 * and reaches the editor through the inherited FAFConditionEdit field set by its constructor. On
 * new data it hides the expression tab and binds the filter grid to the entity in entitynumber.
 * For gl_balance it first narrows the columns to balance fields. When sourcebill is
 * pa_verificationrule, colsHandle then replaces the columns with the entity's full columns minus
 * status fields, which also overrides the gl_balance narrowing. F7 lookups of assistant data are
 * limited to the group that the analysismodel parameter assigns to the field.
 */
package kd.macc.faf.verification;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FAFConditionVerificationProxy extends IFAFConditionEditProxy {


    private static final Log logger = LogFactory.getLog(FAFConditionVerificationProxy.class);

    /**
     * The same gl_balance base-field list as in FAFConditionEdit, and it is used the same way.
     */
    final List<String> contansList = Arrays.asList("account", "beginfor", "debitfor","creditfor","endfor","beginlocal","debitlocal","creditlocal", "endlocal","yeardebitfor","yeardebitlocal","yearcreditfor","yearcreditlocal","beginqty","debitqty","creditqty", "endqty", "yeardebitqty","yearcreditqty","count");


    @Override
    public void afterCreateNewData(final EventObject e){

        // Hiding the expression tab leaves only the filter grid for building the condition.
        this.FAFConditionEdit.getView().setVisible(false, "tabpageap_expression");
        String entityNumber = (String) this.FAFConditionEdit.getView().getFormShowParameter().getCustomParam("entitynumber");
        if(StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = this.FAFConditionEdit.getView().getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
            if("gl_balance".equals(entityNumber)) {
                //处理科目余额表
                FilterGrid balanceFilterGrid = setInitFilterGridCondition(this.FAFConditionEdit.getView());
                colsHandle(this.FAFConditionEdit.getView(),entityNumber,balanceFilterGrid);
            }else {
                colsHandle(this.FAFConditionEdit.getView(), entityNumber, filterGrid);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent){
        logger.info("PaConditionVerificationProxy beforeF7Select getRefEntityId "+beforeF7SelectEvent.getRefEntityId() );

        // Only assistant-data lookups are narrowed; every other reference entity keeps its default
        // query.
        if(!"bos_assistantdata_detail".equals(beforeF7SelectEvent.getRefEntityId())) {
            return;
        }
        // analysismodel is a JSON object that maps a field's base name to a group id. With
        // {"assist1":"123"}, the field "assist1.number" reduces to "assist1" and adds group =
        // 123L. A non-numeric id makes Long.valueOf throw NumberFormatException.
        Map<String,String> map = JSON.parseObject((String)this.FAFConditionEdit.getView().getFormShowParameter().getCustomParam("analysismodel"), Map.class);
        String fieldName = beforeF7SelectEvent.getFieldName();
        if(fieldName.contains(".")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }
        logger.info("PaConditionVerificationProxy beforeF7Select map "+map);
        if(map != null && map.containsKey(fieldName)) {
            List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
            qFilters.add(new QFilter("group", "=",Long.valueOf(map.get(fieldName))));
        }

    }


    /**
     * This public constructor is the one that FAFConditionEdit.initialize looks up by reflection.
     */
    public FAFConditionVerificationProxy(FAFConditionEdit FAFConditionEdit) {
        this.FAFConditionEdit = FAFConditionEdit;
    }

    private void colsHandle(IFormView view, String entityNumber, FilterGrid filterGrid) {
        // For any other sourcebill, the grid keeps the columns set before this call.
        if("pa_verificationrule".equals(view.getFormShowParameter().getCustomParam("sourcebill"))) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
            //对cols进行字段过滤,移除掉不要的字段
            ArrayList<String> excludedFields = new ArrayList<>();
            excludedFields.add("operationstatus");
            excludedFields.add("del");
            excludedFields.add("datastatus");
            for(Iterator<Map<String, Object>> iterator = cols.iterator(); iterator.hasNext();){
                Map<String, Object> next = iterator.next();
                for(String excluded : excludedFields){
                    // containsValue tests every entry of the column map, not only its field name,
                    // so a column is dropped if any of its values equals an excluded name.
                    if (next.containsValue(excluded)) {
                        iterator.remove();
                    }
                }
            }
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }

    /**
     * Applies the same gl_balance column rule as FAFConditionEdit, without a preset condition or
     * view refresh, and returns the grid so that colsHandle can work on it.
     */
    private FilterGrid setInitFilterGridCondition(IFormView view) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        FilterGrid filterGrid = view.getControl("ffiltergrid");
        Map<String,Map<String,Object>> colMap = new LinkedHashMap<>(10);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_balance");
        filterGrid.setEntityNumber("gl_balance");
        List<Map<String,Object>> allFilterColumns = entityTypeUtil.getFilterColumns(entityType);
        for(Map<String, Object> fc : allFilterColumns) {
            String fieldName = String.valueOf(fc.get("fieldName"));
            int charIndex = fieldName.indexOf(".");
            String baseField =charIndex>-1?fieldName.substring(0,charIndex):fieldName;
            if (contansList.contains(baseField)) {
                colMap.put(fieldName,fc);
            }
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));
        return filterGrid;
    }



}
