/*
 * List plugin that keeps an analysis-system filter and a dependent model filter in step and reuses
 * the chosen values elsewhere on the page. filterContainerInit seeds both filters from custom
 * params and their first combo items, and writes the values to the page cache under
 * "_cache_filter_" plus the field name. filterColumnSetFilter limits the model choices to the
 * selected system and the system choices to enabled ones. filterContainerSearchClick updates the
 * cached values, setFilter turns them into query filters, and beforeShowBill passes them to new
 * bills, so the page cache is the state these handlers share.
 */
package kd.macc.faf.bservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.AbstractFilterGridView;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;

public class SystemAndModelCommonList extends AbstractListPlugin {

    private static final String FILED_SYSTEM = "system.id";
    private static final String FILED_MODEL = "model.id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Lookup lists keep the framework's default filters untouched.
        ListShowParameter listShowParameter=(ListShowParameter)this.getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){
            return;
        }

        try {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for(FilterColumn filterColumn:filterColumnList){
                CommonFilterColumn commonFilterColumn =(CommonFilterColumn)filterColumn;

                // A custom param keyed by the filter field name holds a JSON ComboItem. The
                // literal text "null" clears the column's default values instead.
                String itemjson=this.getView().getFormShowParameter().getCustomParam(commonFilterColumn.getFieldName());
                if(StringUtils.isNotEmpty(itemjson)){
                    if("null".equals(itemjson)){
                        commonFilterColumn.getDefaultValues().clear();
                    }else{
                        // 用页面自定义参数中传入的下拉项替换过滤字段的下拉项
                        ComboItem item = SerializationUtils.fromJsonString(itemjson, ComboItem.class);
                        // The column then offers only this one item.
                        commonFilterColumn.setComboItems(Collections.singletonList(item));

                    }
                }


                // For the system and model columns the default is the first combo item, so a
                // column narrowed to one item above defaults to that item. An empty item list
                // leaves no default.
                if(FILED_SYSTEM.equals(commonFilterColumn.getFieldName())
                        ||FILED_MODEL.equals(commonFilterColumn.getFieldName())){
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    if (comboItems == null || comboItems.isEmpty()) {
                        commonFilterColumn.setDefaultValue(null);
                    } else {
                        // 默认值取第一个下拉项，尚无缓存时一并写入页面缓存
                        String value = comboItems.get(0).getValue();
                        commonFilterColumn.setDefaultValue(value);
                        // An existing cached value is kept, so a value already in the page cache
                        // wins over the first combo item.
                        if (this.getPageCache().get("_cache_filter_" + commonFilterColumn.getFieldName()) == null) {
                            this.getPageCache().put("_cache_filter_" + commonFilterColumn.getFieldName(), value);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure, such as a column that is not a CommonFilterColumn or unreadable JSON,
            // is rethrown as a KDBizException carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (FILED_MODEL.equals(args.getFieldName())) {
            Map<String, CommonFilterColumn> commonFilterColumn = getAllCommonFilterColumn();
            // Uses the system value from the current filter event if there is one, otherwise the
            // first system combo item. With neither, pkvalue stays 0.
            List<Object> filterValue = ((FilterColumnSetFilterEvent) args).getCommonFilterValue(FILED_SYSTEM);
            long pkvalue = 0;
            if (filterValue != null) {
                // Only the first selected system counts. Its value is converted through its string
                // form, so "123" and 123 both give 123L.
                pkvalue = filterValue.stream().map(o -> Long.valueOf(String.valueOf(o))).findFirst().orElse(0L);
            } else {
                CommonFilterColumn filterColumn = commonFilterColumn.get(FILED_SYSTEM);
                List<ComboItem> comboItems = filterColumn != null ? filterColumn.getComboItems() : null;
                if (comboItems != null && !comboItems.isEmpty()) {
                    pkvalue = Long.parseLong(String.valueOf(comboItems.get(0).getValue()));
                }
            }

            // 按所选分析体系限定可选模型
            Set<Long> ids = DataCheckBusinessHelper.queryModelSet(pkvalue, "bd_period");
            // Models are restricted to the ids returned for the chosen system with "bd_period".
            // pkvalue 0 is still passed on when no system is known.
            QFilter qFilter = new QFilter("id", "in", ids);
            args.addCustomQFilter(qFilter);
        } else if(FILED_SYSTEM.equals(args.getFieldName())){
            // Only system records whose enable value is "1" are offered.
            QFilter qFilter = new QFilter("enable", "=", "1");
            args.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // The current common filter arrives as parallel lists under "FieldName" and "Value", and
        // only the first entry of each is read.
        if (currentCommonFilter != null && Objects.equals(FILED_SYSTEM, currentCommonFilter.get("FieldName").get(0))) {
            this.getPageCache().put("_cache_filter_" + FILED_SYSTEM, String.valueOf(currentCommonFilter.get("Value").get(0)));
            List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("customfilter");
            // Changing the system drops any model condition from the custom filter. The cached
            // model is then reset to the model column's first default value, or removed if there
            // is none.
            customfilter.removeIf(t -> t.get("FieldName").get(0).equals(FILED_MODEL));

            List<Object> defaultValues = getAllCommonFilterColumn().get(FILED_MODEL).getDefaultValues();
            if (!defaultValues.isEmpty()) {
                this.getPageCache().put("_cache_filter_" + FILED_MODEL, String.valueOf(defaultValues.get(0)));
            } else {
                this.getPageCache().remove("_cache_filter_" + FILED_MODEL);
            }
        } else if (currentCommonFilter != null && Objects.equals(FILED_MODEL, currentCommonFilter.get("FieldName").get(0))) {
            this.getPageCache().put("_cache_filter_" + FILED_MODEL, String.valueOf(currentCommonFilter.get("Value").get(0)));

        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Cached values are strings and are parsed back to Long for the system.id and model.id
        // conditions. When nothing is cached, no condition is added.
        String systemid = this.getPageCache().get("_cache_filter_" + FILED_SYSTEM);
        if (systemid != null) {
            e.getQFilters().add(new QFilter(FILED_SYSTEM, "=", Long.valueOf(systemid)));
        }
        String modelid = this.getPageCache().get("_cache_filter_" + FILED_MODEL);
        if (modelid != null) {
            e.getQFilters().add(new QFilter(FILED_MODEL, "=", Long.valueOf(modelid)));
        }
        super.setFilter(e);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only new bills receive the cached system and model ids, as custom params keyed by the
        // same field names.
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            // A parse failure is caught and ignored. If the system id fails, the model id is
            // skipped as well and the bill opens without them.
            try {
                String systemid = this.getPageCache().get("_cache_filter_" + FILED_SYSTEM);
                if (systemid != null) {
                    e.getParameter().setCustomParam(FILED_SYSTEM, Long.valueOf(systemid));
                }
                String modelid = this.getPageCache().get("_cache_filter_" + FILED_MODEL);
                if (modelid != null) {
                    e.getParameter().setCustomParam(FILED_MODEL, Long.valueOf(modelid));
                }
            }catch(Exception e1){

            }
        }
    }

    /**
     * Collects every CommonFilterColumn inside the filter grid views of control
     * "filtercontainerap", keyed by field name. A later column with the same field name replaces
     * an earlier one.
     */
    private Map<String, CommonFilterColumn> getAllCommonFilterColumn(){

        FilterContainer fc = getControl("filtercontainerap");
        Map<String, CommonFilterColumn> map=new HashMap<>();
        for (Control item : fc.getItems()) {
            if (item instanceof AbstractFilterGridView) {
                for (Control childitem : ((AbstractFilterGridView) item).getFilterColumns()) {
                    if (childitem instanceof CommonFilterColumn) {
                        map.put(((CommonFilterColumn) childitem).getFieldName(), (CommonFilterColumn) childitem);

                    }
                }
            }
        }

        return map;

    }

}
