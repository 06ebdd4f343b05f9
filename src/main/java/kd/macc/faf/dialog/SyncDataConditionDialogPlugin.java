/*
 * Lets the user build a filter condition over a data-sync model's entity and returns it in the
 * TagTextFiledData passed in, as JSON plus readable text. openBy serializes the data and opens the
 * modal form. afterBindData loads the model named by the "model" param, limits the filter grid's
 * columns to the model's dimension and ordinary measure fields, prunes compare operators and
 * restores a previously saved condition. F7 lookups in the grid are narrowed by the matching
 * dimension's filter, and btnOk normalizes and checks the entered values before returning the data
 * and closing.
 */
package kd.macc.faf.dialog;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.fas.FAFIndexBusinessHelper;

/**
 * 组增磁帖--选择条件表达式的输入值
 */
public class SyncDataConditionDialogPlugin extends SetValueAbstractDialogPlugin {

    private static final Log logger = LogFactory.getLog(SyncDataConditionDialogPlugin.class);

    private static final String FORMID = "faf_setconditiondialog";
    private static final String CTRL_FILTERGRIDAP = "filtergridap";
    /**
     * Compare-type ids removed from the operator list of every column kept in the grid.
     */
    private static final Set<String> excludeSet = new HashSet<>();
    /**
     * Compare-type ids removed as well from dimension columns and from any column whose name is a
     * dotted sub-field path.
     */
    private static final Set<String> dimensionExcludeSet = new HashSet<>();

    static {
        excludeSet.add("-1");
        excludeSet.add("-2");
        excludeSet.add("-3");
        excludeSet.add("-4");
        excludeSet.add("-5");
        excludeSet.add("-6");
        excludeSet.add("103");
        excludeSet.add("104");

        dimensionExcludeSet.add("21");
        dimensionExcludeSet.add("36");
        dimensionExcludeSet.add("19");
        dimensionExcludeSet.add("65");
    }

    /**
     * 打开 打开一个磁贴的文本进程输入
     *
     * @param plugin
     * @param data
     * @param actionId
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data, String actionId) {
        // The dialog takes on the caller's view status, and the close callback reports to plugin
        // under actionId, so the caller tells this dialog's result apart by that id.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (data.getCaption() != null) {
            fsp.setCaption(data.getCaption());
        }
        fsp.setFormId(FORMID);
        // Stored under P_DATA so that getTagTextFiledData in the opened dialog can parse it back.
        fsp.setCustomParam(P_DATA, SerializationUtils.toJsonString(data));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        fsp.setStatus(plugin.getView().getFormShowParameter().getStatus());
        plugin.getView().showForm(fsp);
    }

    private void clearSomeCpOption(Map<String, Object> fc) {
        // compareTypes is the operator list held inside the column map and is edited in place, so
        // the map handed to the grid carries the pruned list; a null list is left alone.
        List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
        if (list != null) list.removeIf(dto -> excludeSet.contains(dto.getId()));
    }

    private void clearDimensionCpOption(Map<String, Object> fc) {
        List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
        if (list != null) list.removeIf(dto -> dimensionExcludeSet.contains(dto.getId()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = getControl(CTRL_FILTERGRIDAP);
        // On each F7 selection the grid field is mapped to a model dimension and that dimension's
        // filter is added; when no dimension matches, no extra filter is added.
        filterGrid.addBeforeF7SelectListener(evt -> {
            QFilter qFilter = getDimensionTypeQFilter(evt.getFieldName());
            if (qFilter != null) evt.addCustomQFilter(qFilter);
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // The model is rebuilt from the "model" param each time, the same way
        // getDimensionTypeQFilter does it.
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModelPkValue());
        String entityNumber = dataSyncModel.getEntitynumber();
        FilterGrid filterGrid = getControl(CTRL_FILTERGRIDAP);
        filterGrid.setEntityNumber(entityNumber);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        List<String> dimensionFields = dataSyncModel.getAllDimensionFields();
        Set<String> set = new HashSet<>();
        // An "exclude" param that is a Collection removes those names from the dimension fields
        // before the allowed set is built; any other type is ignored.
        Object object = this.getTagTextFiledData().getParams().get("exclude");
        if (object instanceof Collection) {
            List<String> excludeFields = FAFUtils.cast(object);
            dimensionFields.removeAll(excludeFields);
        }
        set.addAll(dimensionFields);
        set.addAll(dataSyncModel.getOrdinaryMeasure());
        List<Map<String, Object>> list = allFilterColumns.stream()
                .filter(fc -> {
                    String fieldName = (String) fc.get("fieldName");
                    if (fieldName.contains(".")) {
                        return set.contains(fieldName.substring(0, fieldName.indexOf(".")));
                    }
                    return set.contains(fieldName);
                })
                .filter(fc -> !"datetime".equals(fc.getOrDefault("type", "")))
                .peek(fc -> {
                    String fieldName = (String) fc.get("fieldName");
                    if (fieldName.contains(".") || dimensionFields.contains(fieldName))
                        clearDimensionCpOption(fc);
                })
                .peek(this::clearSomeCpOption)
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(list);
        TagTextFiledData data = getTagTextFiledData();
        // A non-blank stored value is the JSON written by an earlier btnOk, so it is read back
        // into a FilterCondition to refill the grid.
        if (StringUtils.isNotBlank(data.getValue())) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(data.getValue(), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        // The grid is refreshed so the new columns and the restored condition reach the client.
        this.getView().updateView(CTRL_FILTERGRIDAP);
    }

    @Override
    protected void btnOk() {
        FilterGrid filterGrid = getControl(CTRL_FILTERGRIDAP);
        String entityNumber = filterGrid.getEntityNumber();

        TagTextFiledData data = getTagTextFiledData();
        // With no entity number on the grid, the data is returned unchanged.
        if (StringUtils.isNotEmpty(entityNumber)) {
            try {
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                // buildFilter runs before filterObject.getFilter is read, so the filter text
                // stored on the condition reflects the rows currently in the grid.
                FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
                FilterObject filterObject = filterBuilder.getFilterObject();
                FilterCondition filterCondition = filterGridState.getFilterCondition();

                filterBuilder.buildFilter(false);
                filterCondition.setFilter(filterObject.getFilter());

                //校验输入
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();
                for (SimpleFilterRow row : filterRow) {
                    FilterField filterField = allFilterFields.get(row.getFieldName());
                    IDataEntityProperty fieldProp = filterField.getFieldProp();
                    // Rows without any value are not normalized or checked.
                    if (row.getValue().isEmpty()) {
                        continue;
                    }
                    // The class must match exactly. Only the first value is padded to two decimals
                    // when it has no fraction: "12" and "12." both become "12.00", while "12.5"
                    // stays as it is.
                    if (fieldProp.getClass() == DecimalProp.class) {
                        List<FilterValue> value = row.getValue();
                        FilterValue filterValue = value.get(0);
                        String valueOf = String.valueOf(filterValue.getValue());
                        if (!valueOf.contains(".")) {
                            filterValue.setValue(valueOf + ".00");
                        } else {
                            if (valueOf.endsWith(".")) {
                                filterValue.setValue(valueOf + "00");
                            }
                        }
                    } else if (fieldProp.getClass() == IntegerProp.class) {
                        // Integer rows are only checked: if the first value does not parse as an
                        // int, a tip naming the field's caption is shown and the dialog stays open
                        // without returning data.
                        List<FilterValue> value = row.getValue();
                        FilterValue filterValue = value.get(0);
                        String valueOf = String.valueOf(filterValue.getValue());
                        try {
                            JavaTypeParseChecker.parseInt(valueOf);
                        } catch (KDBizException kex) {
                            getView().showTipNotification(String.format("%1$s：%2$s", filterField.getCaption(), kex.getMessage()));
                            return;
                        }
                    }
                }

                // A condition with rows is stored as JSON in value, and its filter text is cut to
                // at most 200 characters for text, so a 350-character filter keeps its first 200.
                // With no rows, both fields are cleared.
                if (!filterRow.isEmpty()) {
                    String conditionJson = SerializationUtils.toJsonString(filterCondition);
                    String desc = filterCondition.getFilter();

                    data.setText(desc.substring(0, Math.min(desc.length(), 200)));
                    data.setValue(conditionJson);
                } else {
                    data.setText("");
                    data.setValue("");
                }
            } catch (Exception ex) {
                // Any failure while building or checking the filter is logged and shown, and the
                // dialog stays open.
                logger.error("data-sync-schema-set-value", ex);
                this.getView().showTipNotification(ex.getMessage());
                return;
            }
        }

        // The object returned is the same cached instance from getTagTextFiledData, now holding
        // the new text and value.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    private QFilter getDimensionTypeQFilter(String fieldName) {
        // The part before the last dot names the dimension, so "a.b.name" gives "a.b". It is
        // compared with the number of each dimension in the model's dimension entry.
        String dimensionNumber = fieldName.substring(0, fieldName.lastIndexOf("."));
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModelPkValue());
        Optional<DynamicObject> any = dataSyncModel.getDimensionEntry().stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("dimension"))
                .filter(dynamicObject -> Objects.equals(dimensionNumber, dynamicObject.getString("number")))
                .findAny();
        // Yields null when no dimension matches, and the F7 listener then adds nothing.
        return any.map(FAFIndexBusinessHelper::getQFilterByDimension).orElse(null);
    }


    public Long getModelPkValue() {
        TagTextFiledData data = getTagTextFiledData();
        // The "model" param passed by the opener identifies the data-sync model, converted to a
        // Long primary key by FAFUtils.toLongPkvalue.
        Object object = data.getParams().get("model");
        return FAFUtils.toLongPkvalue(object);
    }

}
