/*
 * Edits one analysis dimension record. It fills in the owning system from the show parameters and
 * keeps the source, assistant-source and group fields required or visible to match the dimension
 * type. It also rebuilds the field grid from the metadata of the chosen source entity. Changing
 * the type clears old values and seeds default rows, while changing the source reloads the rows
 * and derives the type field and group type from the source's basedata properties. A "nameChanged"
 * page-cache flag makes a successful save push the new name into the generated tables of enabled
 * analysis models that use this dimension. Controls are locked after binding and unlocked after
 * save-and-new.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.designer.FAFEntityMetadata;
import kd.macc.faf.designer.FAFRefPropsEdit;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

/**
 * Implements BeforeF7SelectListener so the lookups registered in registerListener pass through
 * beforeF7Select before their selection lists open.
 */
public class FAFDimensionEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Written to only by resetEntryEntity, when a requested property is not found on the source
     * entity.
     */
    private static final Log logger = LogFactory.getLog(FAFDimensionEdit.class);

    /**
     * Keys of header fields on the dimension model; the entry keys further down name the field
     * grid, the enum grid and the grid's columns.
     */
    private static final String FIELD_SYSTEM = "system";
    private static final String FIELD_DIMENSIONTYPE = "dimensiontype";
    private static final String FIELD_DIMENSIONSOURCE = "dimensionsource";
    private static final String IS_DEFAULT_PRESET = "isdefault";
    private static final String FIELD_ASSISTANTSOURCE = "assistantsource";
    private static final String FIELD_TYPEFIELD = "typefield";
    private static final String FIELD_GROUP_TYPE = "grouptype";
    private static final String FIELD_GROUP = "group";
    private static final String ENTRY_ENTITY = "dimensionentryentity";
    private static final String ENTRY_ENTITYENUMS = "entryentityenums";
    private static final String E_FIELD_FIELDNAME = "fieldname";
    private static final String E_FIELD_FIELDNUMBER = "fieldnumber";
    private static final String E_FIELD_DATATYPE = "datatype";

    @Override
    public void registerListener(EventObject evt) {
        // The source and group lookups both route through beforeF7Select, but that method adds a
        // filter only for the source field.
        BasedataEdit fieldDimensionsourceEdit = this.getView().getControl(FIELD_DIMENSIONSOURCE);
        fieldDimensionsourceEdit.addBeforeF7SelectListener(this);

        //属性组对应的下拉
        BasedataEdit fieldgroupEdit = this.getView().getControl(FIELD_GROUP);
        fieldgroupEdit.addBeforeF7SelectListener(this);

        // Clicks on this toolbar reach itemClick, where only the "newentry" item is handled.
        addItemClickListeners("advcontoolbarap");

    }

    /**
     * @apiNote 读取参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A non-null, non-zero system id from the caller is set and then disabled, so the new
        // dimension stays bound to that system.
        Long systemId = this.getView().getFormShowParameter().getCustomParam(FIELD_SYSTEM);
        if (systemId != null && systemId != 0) {
            this.getModel().setValue(FIELD_SYSTEM, systemId);
            this.getView().setEnable(Boolean.FALSE, FIELD_SYSTEM);
        }
        // 设置维度类型默认为【数据库】
        this.getModel().setValue(FIELD_DIMENSIONTYPE, FAFDimensionTypeEnum.DATABASE.getCode());

        //新建时，初始化维度来源的必录状态
        FieldEdit dimensionSourceEdit = getControl(FIELD_DIMENSIONSOURCE);
        // Matches the DATABASE branch of setCtrlMustInput, because the type was just defaulted to
        // DATABASE above.
        dimensionSourceEdit.setMustInput(true);

        FieldEdit assistantSourceEdit = getControl(FIELD_ASSISTANTSOURCE);
        assistantSourceEdit.setMustInput(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Marks the copied data as unmodified, so the form treats it as unchanged until the user
        // edits a field.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only DATABASE and ASSISTANTDATA dimensions have a source to derive the group caption
        // from. When the stored type field still matches, setTypefieldBySource only refreshes the
        // caption and keeps the chosen group.
        String code = (String) getModel().getValue(FIELD_DIMENSIONTYPE);
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code) || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)) {
            DynamicObject dimensionsource = (DynamicObject) getModel().getValue(FIELD_DIMENSIONSOURCE);
            setTypefieldBySource(dimensionsource);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Required flags are set first and locking runs next. The dirty flag is cleared last
        // because values written while binding, such as in setNewTypefield, would otherwise count
        // as user edits.
        setCtrlMustInput();
        lockCtrls();
        getModel().setDataChanged(false);
    }

    /**
     * @apiNote 保存后同步模型中的维度名称并刷新父页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 取回操作结果
        OperationResult operationResult = args.getOperationResult();

        // The flag comes from propertyChanged. It is reset only after the model update succeeds,
        // so a failed update leaves it "true" and the next save tries again. Any failure is
        // rethrown as a business exception with an empty error code and the original message.
        if (args.getSource() instanceof Save && operationResult.isSuccess()) {
            String nameChanged = getPageCache().get("nameChanged");
            if ("true".equals(nameChanged)) {
                try {
                    updateReferDimensionNameOfModel();
                    getPageCache().put("nameChanged", "false");
                } catch (Exception exception) {
                    throw new KDBizException(new ErrorCode("", exception.getMessage()), exception.getMessage(), exception);
                }
            }
            //刷新父页面
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }

        // After a successful save-and-new, the controls that lockCtrls disabled for the saved
        // record are enabled again.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            unlockCtrls();
        }

    }

    /**
     * Loads the enabled analysis models of this dimension's system and skips each one whose
     * dimension entries do not contain this dimension's number. For each remaining model with a
     * table number, it renames the column in the generated table. New-version models also get
     * their detail table renamed, which carries the suffix "_d" on both number and name: table
     * number "t1" named "Sales" also updates "t1_d" named "Sales_d".
     */
    private void updateReferDimensionNameOfModel() {
        QFilter systemFilter = new QFilter("analysis_system", "=", ((DynamicObject) getModel().getValue("system")).getLong("id"));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_analysismodel", new QFilter[]{systemFilter, enableFilter});
        Object dimensionNumber = getModel().getValue("number");
        //更新模型
        if (!CollectionUtils.isEmpty(dynamicObjectMap)) {
            for (DynamicObject model : dynamicObjectMap.values()) {
                Optional<DynamicObject> first = model.getDynamicObjectCollection("dimension_entry")
                        .stream().filter(entry -> dimensionNumber.equals(entry.getDynamicObject("dimension").getString("number")))
                        .findFirst();
                //如果此模型没使用这个维度，则忽略
                if (!first.isPresent()) {
                    continue;
                }
                String tableNumber = model.getString("tablenumber");
                String tableName = model.getString("tablename");
                if (StringUtils.isNotBlank(tableNumber)) {
                    updateModelTableName(tableNumber, tableName, model);
                    boolean isNewVersion = FAFAnalysisModelHelper.isModelNewVersion(model);
                    if (isNewVersion) {
                        String tableNumber_dtl = tableNumber + "_d";
                        String inputTableName_dtl = tableName + "_d";
                        updateModelTableName(tableNumber_dtl, inputTableName_dtl, model);
                    }
                }
            }
        }
    }


    /**
     * Builds designer info for the entity derived from the table number and renames the metadata
     * item whose key equals this dimension's number to the current name. It then rebuilds the
     * metadata list from the model and saves the page, with the save result checked. If no item
     * matches, the metadata is still rebuilt and saved, just without a rename.
     */
    private void updateModelTableName(String tableNumber, String tableName, DynamicObject model) {
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil
                .createCustomizedFormBuilderInfo(AnalysisModelUtil.buildEntityNumber(tableNumber),
                        tableName,
                        "2UK0B8T0A=WJ",
                        "BaseFormModel");

        Object dimensionNumber = getModel().getValue("number");
        String dimensionName = getModel().getValue("name").toString();
        builderInfo.getEntityMeta().getItems().stream()
                .filter(item -> dimensionNumber.equals(item.getKey()))
                .findFirst().ifPresent(entityItem -> entityItem.setName(new LocaleString(dimensionName)))
        ;
        EntityMetaHelper.constructMetadataList(builderInfo, model);
        CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo,
                CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, Boolean.FALSE),
                true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change row is read; each case below uses it as the single edited value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case FIELD_DIMENSIONSOURCE:
                dimensionSourceChanged((DynamicObject) newValue);
                break;
            case FIELD_DIMENSIONTYPE:
                dimensionTypeChange(e.getChangeSet()[0]);
                break;
            case "number":
                // Writes the number back in lower case, so "Region" is stored as "region".
                String number = (String) this.getModel().getValue("number");
                number = StringUtils.lowerCase(number);
                this.getModel().setValue("number", number);
                break;
            case "name":
                Object oldValue = e.getChangeSet()[0].getOldValue();
                // A change that leaves the name equal to its old value, nulls included, does not
                // raise the flag.
                if (!ObjectUtils.nullSafeEquals(oldValue, newValue)) {
                    getPageCache().put("nameChanged", "true");
                }
                break;

        }
    }

    /**
     * @apiNote 新增属性的属性编辑面板
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("newentry")) {
            // PERIOD and DENUMS types return an empty source number here, so the picker opens only
            // for DATABASE with a chosen source, or for ASSISTANTDATA.
            String entityNumber = getDimensionSourceNumber();
            if (StringUtils.isEmpty(entityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“维度来源”。", "FAFDimensionEdit_5", "macc-faf-formplugin", new Object[0]));
                return;
            }
            List<String> list = getSelectValue();
            List<String> lockFieldNumbers = getLockFieldNumbers();
            // The current grid field numbers are passed as preselected and the referenced ones as
            // locked. The result comes back in closedCallBack under action id "propertyEdit".
            FAFRefPropsEdit.openF7(this
                    , ResManager.loadKDString("分析模型显示字段", "FAFDimensionEdit_0", "macc-faf-formplugin", new Object[0])
                    , entityNumber
                    , list
                    , lockFieldNumbers
                    , "propertyEdit");
        }
    }

    /**
     * Reads the field numbers stored in the database for this id, not the rows currently in the
     * grid. They are returned only when the dimension is referenced elsewhere; otherwise the list
     * stays empty and the picker locks nothing.
     */
    private List<String> getLockFieldNumbers() {
        Long pkId = (Long) this.getModel().getValue("id");
        List<String> fieldNumbers = new ArrayList<>(4);
        DynamicObjectCollection fieldDys = QueryServiceHelper.query("pa_dimension", "dimensionentryentity.fieldnumber", new QFilter("id", "=", pkId).toArray());
        if (!CollectionUtils.isEmpty(fieldDys)) {
            boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntityType().getName(), pkId);
            if (isRefrenced) {
                fieldNumbers = fieldDys.stream().map(dy -> dy.getString("dimensionentryentity.fieldnumber")).collect(Collectors.toList());
            }
        }
        return fieldNumbers;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        //过滤基础资料类型
        if (key.equals("dimensionsource")) {
            // Limits the source lookup to entities whose model type is "BaseFormModel". The group
            // lookup gets no filter here.
            evt.addCustomQFilter(new QFilter("modeltype", "=", "BaseFormModel"));
        }
    }

    /**
     * @see #itemClick(ItemClickEvent)
     * @apiNote 回调-更新表格字段
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        if ("propertyEdit".equalsIgnoreCase(e.getActionId())) {
            if (e.getReturnData() != null) {
                // The picker returns the selected property names under "RefProps". They replace
                // every grid row, and a null list just empties the grid.
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                List<String> refProps = (List<String>) returnData.get("RefProps");
                resetEntryEntity(getDimensionSourceNumber(), refProps);
                // The rows are built between beginInit and endInit in resetEntryEntity, so the
                // change is flagged here explicitly.
                getModel().setDataChanged(true);
            }
        }
    }

    private void dimensionTypeChange(ChangeData changeData) {
        // Old values are cleared first, so the DENUMS and DATABASE types end with an empty grid
        // and no source, while the cases below seed their own rows.
        clearOldValue();
        switch (FAFDimensionTypeEnum.getEnum((String) changeData.getNewValue())) {
            case ASSISTANTDATA:
                // Assistant-data dimensions show number and name from the fixed assistant-data
                // detail entity.
                resetEntryEntity("bos_assistantdata_detail", getDefaultRefProps());
                break;
            case PERIOD:
                // Period dimensions get the full period column set and one blank enum row, and
                // their source is fixed to the period entity.
                resetEntryEntity("pa_analysisperiod", getPeriodRefProps());
                resetEntryEntityEnums();
                getModel().setValue(FIELD_DIMENSIONSOURCE, "pa_analysisperiod");
                break;
            case DENUMS:
            case DATABASE:
            default:
                break;
        }
        // Runs for every type, so the required flags follow the newly chosen type.
        setCtrlMustInput();
    }

    private void clearOldValue() {
        // A null entity number makes resetEntryEntity only delete the rows, so the default props
        // are not used here.
        resetEntryEntity(null, getDefaultRefProps());
        resetEntryEntityEnums();
        getModel().setValue(FIELD_DIMENSIONSOURCE, null);
        getModel().setValue(FIELD_ASSISTANTSOURCE, null);
    }

    private String getDimensionSourceNumber() {
        String code = (String) getModel().getValue(FIELD_DIMENSIONTYPE);
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code)) {
            // For DATABASE, the source's primary key is itself the entity number;
            // dimensionSourceChanged reads it as a String in the same way.
            return (String) getModel().getValue("dimensionsource_id");
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)) {
            return "bos_assistantdata_detail";
        } else {
            return "";
        }
    }

    private void dimensionSourceChanged(DynamicObject newValue) {
        String code = (String) getModel().getValue(FIELD_DIMENSIONTYPE);
        if (FAFDimensionTypeEnum.DATABASE.eq(code)) {
            // Only DATABASE dimensions rebuild the grid from the source, with number and name;
            // clearing the source leaves the grid empty.
            resetEntryEntity(newValue == null ? null : (String) newValue.getPkValue(), getDefaultRefProps());
        }
        setTypefieldBySource(newValue);
        setCtrlMustInput();
    }

    /**
     * Takes the first basedata property of the source entity that matches a group-type combo item.
     * If it equals the stored type field, only the group caption is refreshed, so the chosen group
     * survives. A different match replaces the type field and group type and clears the group; no
     * match or a null source clears all three.
     */
    private void setTypefieldBySource(DynamicObject newValue) {
        if (newValue != null) {
            ItemClassTypeEdit ctrlGroupType = getControl(FIELD_GROUP_TYPE);
            ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp) ctrlGroupType.getProperty();
            List<ValueMapItem> comboItems = itemClassTypeProp.getComboItems();
            Optional<BasedataProp> op = getBasedataProps((String) newValue.getPkValue(), new HashSet<>(comboItems));
            if (op.isPresent()) {
                String saveFieldName = (String) getModel().getValue(FIELD_TYPEFIELD);
                String selectFieldName = op.get().getName();
                if (StringUtils.equals(saveFieldName, selectFieldName)) {
                    ItemClassEdit edit = getControl(FIELD_GROUP);
                    edit.setCaption(op.get().getDisplayName());
                } else {
                    setNewTypefield(op.get());
                }
            } else {
                setNewTypefield(null);
            }
        } else {
            setNewTypefield(null);
        }
    }

    private void setNewTypefield(BasedataProp basedataProp) {
        if (basedataProp != null) {
            ItemClassEdit edit = getControl(FIELD_GROUP);
            edit.setCaption(basedataProp.getDisplayName());
            getModel().setValue(FIELD_TYPEFIELD, basedataProp.getName());
            getModel().setValue(FIELD_GROUP_TYPE, basedataProp.getBaseEntityId());

        } else {
            getModel().setValue(FIELD_TYPEFIELD, null);
            getModel().setValue(FIELD_GROUP_TYPE, null);
        }
        // The group is cleared in both branches, since a value picked under the old group type may
        // not belong to the new one.
        getModel().setValue(FIELD_GROUP, null);
    }

    private Optional<BasedataProp> getBasedataProps(String number, HashSet<ValueMapItem> set) {
        // The number is an entity number; properties are scanned in the entity's own order, so the
        // first match wins.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        return dataEntityType.getProperties().stream()
                .filter(property -> property instanceof BasedataProp && contains(set, (BasedataProp) property))
                .map(property -> (BasedataProp) property)
                .findFirst();
    }

    /**
     * An item matches only when its value equals the property's base entity id and its name text
     * equals the property's name. For example, an item with value "e1" and name "f1" matches only
     * a property named "f1" whose base entity id is "e1".
     */
    private boolean contains(HashSet<ValueMapItem> set, BasedataProp prop) {
        for (ValueMapItem item : set) {
            if (item.getValue().equals(prop.getBaseEntityId())) {
                if (item.getName().toString().equals(prop.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setCtrlMustInput() {
        // The group field is both required and visible only while a group type is set.
        String value = (String) getModel().getValue(FIELD_GROUP_TYPE);
        boolean notEmptyType = StringUtils.isNotEmpty(value);
        setMustInput("group", notEmptyType);
        getView().setVisible(notEmptyType, new String[]{"group"});


        String code = (String) getModel().getValue(FIELD_DIMENSIONTYPE);
        // DATABASE requires the source, ASSISTANTDATA requires the assistant source, and every
        // other type requires neither.
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code)) {
            setMustInput(FIELD_DIMENSIONSOURCE, true);
            setMustInput(FIELD_ASSISTANTSOURCE, false);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)) {
            setMustInput(FIELD_DIMENSIONSOURCE, false);
            setMustInput(FIELD_ASSISTANTSOURCE, true);
        } else {
            setMustInput(FIELD_DIMENSIONSOURCE, false);
            setMustInput(FIELD_ASSISTANTSOURCE, false);
        }
    }

    private void setMustInput(String key, boolean mustInput) {
        FieldEdit edit = getControl(key);
        edit.setMustInput(mustInput);
    }

    /**
     * 锁定控件
     * 1.修改时，系统字段不能修改
     * 2.引用锁定
     */
    private void lockCtrls() {
        // Runs only for saved records, those with an id greater than zero. Default presets lock
        // number, system and type; other records lock only the system.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue > 0L) {
            Boolean isDefault = (Boolean) getModel().getValue(IS_DEFAULT_PRESET);
            if (Boolean.TRUE.equals(isDefault)) {
                getView().setEnable(Boolean.FALSE, new String[]{"number", "system", "dimensiontype"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"system"});
            }

            // A dimension referenced by other data also locks its source fields. A DENUMS
            // dimension that already has modeling created also locks the enum panel.
            if (BaseDataRefrenceHelper.isRefrenced("pa_dimension", pkValue)) {
                getView().setEnable(Boolean.FALSE, new String[]{"number", "system", "dimensiontype", "dimensionsource", "assistantsource"});
                if (FAFDimensionTypeEnum.DENUMS.eq(getModel().getValue(FIELD_DIMENSIONTYPE))
                        && FAFDimensionHelper.dimensionAlreadyCreateModeling(pkValue)) {
                    getView().setEnable(Boolean.FALSE, new String[]{"advconapenums"});
                }
            }

            String systemSource = (String) getModel().getValue("systemsource");
            if (ImportSystemSourceTypeEnum.BCM.getCode().equals(systemSource) || ImportSystemSourceTypeEnum.EPM.getCode().equals(systemSource)) {
                // Dimensions whose system source is BCM or EPM cannot change number, type or
                // source.
                getView().setEnable(Boolean.FALSE, "number","dimensiontype","dimensionsource");
            }
        }
    }

    private void unlockCtrls() {
        // Re-enables every control that lockCtrls can disable, plus the name field.
        getView().setEnable(Boolean.TRUE, new String[]{"number", "name", "system", "dimensiontype", "dimensionsource", "assistantsource", "advconapenums"});
    }

    private void resetEntryEntity(String entityNumber, List<String> refProps) {
        // Rows are always deleted first, so a null entity or null list leaves the grid empty.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (entityNumber == null || refProps == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are added in one batch inside init mode; the grid view is refreshed explicitly
        // after endInit.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(E_FIELD_FIELDNAME);
        vs.addField(E_FIELD_FIELDNUMBER);
        vs.addField(E_FIELD_DATATYPE);

        FAFEntityMetadata metadata = new FAFEntityMetadata(entityNumber);
        for (String refProp : refProps) {
            FAFEntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(refProp);
            // A property missing on the entity is logged and skipped, so the grid can hold fewer
            // rows than the names passed in.
            if (fprop != null) {
                vs.addRow(new Object[]{fprop.getDisplayName(), fprop.getName(), fprop.getType()});
            } else {
                logger.info(entityNumber + " not get RefFieldProp" + refProp);
            }
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    private void resetEntryEntityEnums() {
        // Leaves exactly one blank enum row.
        getModel().deleteEntryData(ENTRY_ENTITYENUMS);
        getModel().createNewEntryRow(ENTRY_ENTITYENUMS);
    }

    /**
     * 默认显示编码和名称
     */
    private List<String> getDefaultRefProps() {
        return Arrays.asList("number", "name");
    }

    /**
     * 期间维度显示的字段
     */
    private List<String> getPeriodRefProps() {
        // Used only for the PERIOD type; resetEntryEntity logs and skips any of these names that
        // the period entity does not have.
        return Arrays.asList("number", "name", "year", "semiannual", "quarter", "month", "yquarter", "ymonth", "isadjust", "hierarchical");
    }

    private List<String> getSelectValue() {
        // The current grid's field numbers, in row order, are passed to the picker as its
        // preselected values.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        return entryEntity.stream().map(field -> field.getString(E_FIELD_FIELDNUMBER)).collect(Collectors.toList());

    }
}
