/*
 * Form plugin for editing a data source configuration record. It keeps a filter grid in step with
 * the chosen data source type and entity. When either changes while the grid already has rows, it
 * asks for confirmation before clearing the parameter settings. On save, it writes the grid's
 * condition as JSON into entityfilter_tag, and it locks the base fields while the record is
 * referenced. Data flows in this order: afterBindData restores the grid from that JSON,
 * propertyChangedSafe hands a serialized ChangeDataDTO to the confirm dialog, and confirmCallBack
 * either applies the change or puts the old value back.
 */
package kd.macc.faf.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.absplugin.SafeAbstractFormPlugin;
import kd.macc.faf.common.ChangeDataDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.helper.EntityMetaHelper;

public class FAFDatasourceConfigEdit extends SafeAbstractFormPlugin {

    /**
     * Field keys that the model and controls share. Data source type values are compared as
     * strings such as "1" to "7".
     */
    private static final String FIELD_DATASOURCE_TYPE = "datasource_type";
    private static final String FIELD_ENTITY_NUMBER = "entity_number";
    private static final String FIELD_ACCOUNTBOOKSTYPE = "accountbookstype";

    /**
     * Model field that stores the filter grid's FilterCondition as JSON. It is read in
     * afterBindData and written in prepareFields.
     */
    private static final String FIELD_ENTITYFILTER_TAG = "entityfilter_tag";
    private static final String CTRL_FILTERGRIDAP = "filtergridap";
    /**
     * A single callback id serves both confirm dialogs. The serialized DTO's property name tells
     * confirmCallBack which change to apply.
     */
    private static final String CALLBACKID_changedata = "callbackid_changedata";
    //锁定的锁签
    private final String[] baseinfo = {"number", "datasource_type", "entity_number", "accountbookstype",
                                                "paramsrcname", "paramsrc"};

    /**
     * A copied record always gets issystem reset to "0", but only when the event source is a
     * BaseModel.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Object eSource = e.getSource();
        if (eSource instanceof BaseModel) {
            ((BaseModel)eSource).getDataEntity().set("issystem", "0");
        }
    }

    /**
     * Points the filter grid at an entity before data is bound. Type "4" always uses the
     * bd_accountview columns, whatever entity is chosen. With no entity chosen, the grid is left
     * untouched.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        DynamicObject dataEntity = (DynamicObject) this.getModel().getValue(FIELD_ENTITY_NUMBER);
        String dataType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        if (dataEntity != null) {
            if("4".equals(dataType)){
                setInitFilterGridCondition();
            }else{
                filterGrid.setEntityNumber(dataEntity.getString("number"));
            }
        }
    }

    /**
     * Locks the fields first, then restores any saved condition into the grid. Must-input flags
     * are set last because they read the bound type and entity.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        lockCtrls();
        String filterJson = this.getModel().getDataEntity().getString(FIELD_ENTITYFILTER_TAG);
        if (StringUtils.isNotBlank(filterJson)) {
            FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        setCtrlMustInput();
    }

    /**
     * The check runs only on save, and only for types other than BCM and EPM. If prepareFields
     * rejects the filter, the save is cancelled; otherwise the filter JSON is written into the
     * model before saving.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String datasourceType = (String)this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        DataSourceTypeEnum anEnum = DataSourceTypeEnum.getEnum(datasourceType);
        if ("save".equals(operateKey) && anEnum != DataSourceTypeEnum.BCM && anEnum != DataSourceTypeEnum.EPM){
            boolean success = prepareFields();
            args.setCancel(!success);
        }
    }

    /**
     * After a successful save-and-new, the base fields are enabled again so that a lock applied
     * for a referenced record does not carry over to the next entry.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if(args.getSource() instanceof SaveAndNew){
            if(operationResult.isSuccess()){
                unlockCtrls();
            }
        }
    }

    /**
     * When the grid has no filter rows, there is nothing to lose, so the reset runs at once.
     * Otherwise a Yes/No confirm is shown, with the change serialized as its custom value, and
     * confirmCallBack finishes the work.
     */
    @Override
    public void propertyChangedSafe(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeDataDTO dto = new ChangeDataDTO(e.getProperty().getName(), e.getChangeSet());
        // A type change clears the parameter source fields, the tag and all rows of entryentity.
        // ctrlField then picks a default entity for the new type before the grid is reset against
        // it.
        if(FIELD_DATASOURCE_TYPE.equals(propName)){
            FilterGrid filterGrid = this.getView().getControl(CTRL_FILTERGRIDAP);
            List<SimpleFilterRow> filterRow = filterGrid.getFilterGridState().getFilterCondition().getFilterRow();
            if(CollectionUtils.isEmpty(filterRow)){
                this.getModel().setValue("paramsrcname",null);
                this.getModel().setValue("paramsrc",null);
                this.getModel().setValue("paramsrc_tag",null);
                this.getModel().deleteEntryData("entryentity");
                this.setCtrlMustInput();
                ctrlField((String)dto.getNewValue());
                resetCommonFilterControl();
                return;
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
            this.getView().showConfirm(ResManager.loadKDString("更改数据来源将清空已填的参数配置，是否确认？", "FAFDatasourceConfigEdit_0", "macc-faf-formplugin"), null,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, listener, null, SerializationUtils.toJsonString(dto));
        }else if(FIELD_ENTITY_NUMBER.equals(dto.getPropName())){
            FilterGrid filterGrid = this.getView().getControl(CTRL_FILTERGRIDAP);
            List<SimpleFilterRow> filterRow = filterGrid.getFilterGridState().getFilterCondition().getFilterRow();
            if(CollectionUtils.isEmpty(filterRow)){
                this.setCtrlMustInput();
                resetCommonFilterControl();
                return;
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
            this.getView().showConfirm(ResManager.loadKDString("更改实体对象将清空已填的参数配置，是否确认？", "FAFDatasourceConfigEdit_1", "macc-faf-formplugin"), null,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, listener, null, SerializationUtils.toJsonString(new ChangeDataDTO(propName, e.getChangeSet())));
        }
    }

    /**
     * Reached when either confirm dialog closes. The JSON custom value is turned back into the
     * ChangeDataDTO that was built in propertyChangedSafe.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if(CALLBACKID_changedata.equals(callBackId)){
            String customVaule = event.getCustomVaule();
            ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
            MessageBoxResult result = event.getResult();
            if(MessageBoxResult.Yes.equals(result)){
                // The changes are wrapped in beginInit/endInit so that the setValue calls here do
                // not raise property-changed events again and reopen the confirmation.
                this.getModel().beginInit();
                //change field
                if(FIELD_DATASOURCE_TYPE.equals(dto.getPropName())){
                    this.getModel().setValue("paramsrcname",null);
                    this.getModel().setValue("paramsrc",null);
                    this.getModel().setValue("paramsrc_tag",null);
                    this.getModel().deleteEntryData("entryentity");
                    this.setCtrlMustInput();
                    ctrlField((String)dto.getNewValue());
                    resetCommonFilterControl();
                }else if(FIELD_ENTITY_NUMBER.equals(dto.getPropName())){
                    this.setCtrlMustInput();
                    resetCommonFilterControl();
                }
                this.getModel().endInit();
            }else if(MessageBoxResult.No.equals(result)){
                this.getModel().beginInit();
                Object oldValue = dto.getOldValue();
                // The old value of a reference field comes back from the JSON as a map, so only
                // its "id" is set back. For example, an old entity {id: 123, …} restores the
                // entity with id 123.
                if(oldValue instanceof Map){
                    this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"));
                }else {
                    this.getModel().setValue(dto.getPropName(), oldValue);
                }
                this.getModel().endInit();
            }
            // Refreshes the whole view whether the user answered Yes or No.
            this.getView().updateView();
        }
    }

    /**
     * Empties the grid and the stored condition JSON, then re-targets the grid at the current
     * entity, or at bd_accountview for type "4". The flexpanelap panel is shown only while an
     * entity is chosen.
     */
    private void resetCommonFilterControl(){
        FilterGrid filterGrid = this.getView().getControl(CTRL_FILTERGRIDAP);
        //重置filtergrid控件
        filterGrid.SetValue(new FilterCondition());
        this.getModel().setValue(FIELD_ENTITYFILTER_TAG, null);
        Object entityObject = this.getModel().getValue(FIELD_ENTITY_NUMBER);
        String dataType = (String)this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        if(entityObject instanceof DynamicObject){
            if("4".equals(dataType)){
                setInitFilterGridCondition();
            }else{
                filterGrid.setEntityNumber(((DynamicObject)entityObject).getString("number"));
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        }
        this.getView().updateView(CTRL_FILTERGRIDAP);
    }

    /**
     * Returns false, with an error notification, as soon as any filter row uses a flex property of
     * the selected entity. The caption comes from the grid's columns; if no column matches, the
     * caption shown is null. Otherwise the condition is serialized into entityfilter_tag and the
     * method returns true. The selected entity is read without a null check.
     */
    private boolean prepareFields(){
        FilterGrid filterGrid = this.getView().getControl(CTRL_FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();

        DynamicObject entityObject = (DynamicObject) this.getModel().getValue(FIELD_ENTITY_NUMBER);
        String number = entityObject.getString("number");
        //所选字段过滤弹性域字段
        Set<String> flexProperties = EntityMetaHelper.matchFlexPropertyWithoutParent(number);
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        //是否筛选弹性域类型的字段
        for (SimpleFilterRow simpleFilterRow : filterRows) {
            String fieldName = simpleFilterRow.getFieldName();
            if(flexProperties.contains(fieldName)){
                Map<String, Object> filterColumn = filterGrid.getFilterColumns().stream()
                        .filter(column -> column.get("fieldName").equals(fieldName))
                        .collect(Collectors.toList())
                        .stream().findFirst().orElseGet(Collections::emptyMap);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("参数配置不支持弹性域类型的字段：%s。", "FAFDatasourceConfigEdit_2", "macc-faf-formplugin"), filterColumn.get("fieldCaption")));
                return false;
            }
        }
        // The flex check above uses the selected entity's number. Only after it does type "4"
        // switch to bd_accountview, because that entity is where the grid's columns came from.
        String dataType = (String)this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        if("4".equals(dataType)){
            number = "bd_accountview";
        }
        // Builds the filter against the metadata of the entity the grid uses before the condition
        // is serialized.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(number);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.buildFilter(false);
        String conditionJson = SerializationUtils.toJsonString(filterCondition);
        this.getModel().setValue(FIELD_ENTITYFILTER_TAG, conditionJson);
        return true;
    }

    /**
     * Does nothing while no type is chosen. If no entity is chosen, a blank placeholder number
     * makes the gl_balance test false.
     */
    private void setCtrlMustInput(){
        Object value = this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        if(value == null){
            return;
        }
        Object vEntity = this.getModel().getValue(FIELD_ENTITY_NUMBER);
        String entityNumber;
        if(vEntity instanceof DynamicObject){
            entityNumber = ((DynamicObject)vEntity).getString("number");
        }else {
            entityNumber = " ";
        }
        // The entity is required for types "1" to "4". The account book type is required for "1",
        // "2" and "4", or whenever the entity is gl_balance. For example, type "3" with gl_balance
        // requires both fields.
        this.<FieldEdit>getControl(FIELD_ENTITY_NUMBER).setMustInput("1".equals(value) || "2".equals(value) || "3".equals(value) || "4".equals(value));
        this.<FieldEdit>getControl(FIELD_ACCOUNTBOOKSTYPE).setMustInput("1".equals(value) || "2".equals(value) || "4".equals(value) || "gl_balance".equals(entityNumber));
        DataSourceTypeEnum anEnum = DataSourceTypeEnum.getEnum((String) value);
        // For BCM and EPM, the parameter source name becomes required. This overrides the entity
        // requirement set above, so the entity is never required for these two types.
        if(anEnum == DataSourceTypeEnum.BCM || anEnum == DataSourceTypeEnum.EPM){
            this.<FieldEdit>getControl("paramsrcname").setMustInput(true);
            this.<FieldEdit>getControl(FIELD_ENTITY_NUMBER).setMustInput(false);
        }else {
            this.<FieldEdit>getControl("paramsrcname").setMustInput(false);
        }
    }

    /**
     * Every listed type clears the account book type. Types "3", "5" and "6" also clear the
     * entity, and the other listed types set a fixed default entity. A null type is matched as an
     * empty string, and any unlisted value leaves both fields unchanged.
     */
    private void ctrlField(String entityType){
        switch (entityType == null ? "" : entityType){
            case "1":
                this.getModel().setValue(FIELD_ENTITY_NUMBER, "ai_bizvoucher");
                this.getModel().setValue(FIELD_ACCOUNTBOOKSTYPE, null);
                break;
            case "2":
                this.getModel().setValue(FIELD_ENTITY_NUMBER, "gl_voucher");
                this.getModel().setValue(FIELD_ACCOUNTBOOKSTYPE, null);
                break;
            case "3":
            case "5":
            case "6":
                this.getModel().setValue(FIELD_ENTITY_NUMBER, null);
                this.getModel().setValue(FIELD_ACCOUNTBOOKSTYPE, null);
                break;
            case "4":
                this.getModel().setValue(FIELD_ENTITY_NUMBER, "gl_balance");
                this.getModel().setValue(FIELD_ACCOUNTBOOKSTYPE, null);
                break;
            case "7":
                this.getModel().setValue(FIELD_ENTITY_NUMBER, "im_inv_periodbalance");
                this.getModel().setValue(FIELD_ACCOUNTBOOKSTYPE, null);
                break;
        }
    }

    /**
     * An id of 0 skips the reference lookup. Otherwise all baseinfo controls are disabled once
     * pa_datasourceconfig reports that this id is referenced.
     */
    private void lockCtrls(){
        Long id = (Long)this.getModel().getValue("id");
        if(id != 0L){
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced("pa_datasourceconfig", id);
            if(refrenced){
                this.getView().setEnable(Boolean.FALSE, baseinfo);
            }
        }
    }

    /**
     * Re-enables the same controls that lockCtrls disables.
     */
    private void unlockCtrls(){
        this.getView().setEnable(Boolean.TRUE, baseinfo);
    }

    /**
     * Loads the bd_accountview filter columns and prefixes each caption through a localized format
     * string. The columns are then handed to the grid, and a condition passed in the form's
     * conditionJson custom parameter is applied if one is present.
     */
    private void setInitFilterGridCondition() {
        FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
        filterGrid.setEntityNumber("bd_accountview");
        // The LinkedHashMap keeps the metadata's column order. For a repeated field name, it keeps
        // the column that comes last.
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>(10);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_accountview");
        List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        for(Map<String, Object> fc : allFilterColumns){
            String fieldName = String.valueOf(fc.get("fieldName"));
            String fieldCaption = (String)fc.get("fieldCaption");
            // Writes the prefixed caption back into the same column map that is stored in colMap.
            fc.put("fieldCaption", String.format(ResManager.loadKDString("会计科目.%s", "FAFDatasourceConfigEdit_3", "macc-faf-formplugin"), fieldCaption));
            colMap.put(fieldName, fc);
        }
        filterGrid.setFilterColumns(new ArrayList<>(colMap.values()));
        String conditionJson = this.getView().getFormShowParameter().getCustomParam("conditionJson");
        if(StringUtils.isNotBlank(conditionJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        this.getView().updateView(CTRL_FILTERGRIDAP);
    }
}
