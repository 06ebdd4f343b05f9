/*
 * Turns a child form's single entry grid into an editor for dimension mapping rows, whose columns
 * come at run time from the source and target dimension lists read out of the parent view's model.
 * getEntityType adds one entry property per dimension, initialize builds the matching field
 * controls, and afterCreateNewData sends the grid column layout to the client and loads rows from
 * the JSON text held in the parent's entry. The dimension lists are not cached: every helper
 * re-reads them from the parent model, so all hooks see the same columns only as long as the
 * parent data stays unchanged. Toolbar buttons copy selected rows or fill the focused cell's value
 * downward, and beforeF7Select narrows basedata pick lists using the parent's analysis system and
 * the dimension configuration.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.FAFMappingRelationShipDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.faf.util.M;

/**
 * Also listens for F7 selection on the basedata controls it creates itself, so beforeF7Select runs
 * for every basedata dimension column.
 */
public class FAFMappingRelationshipConfigSettingEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry shared by this form's model, its grid control, the dynamic columns and the
     * parent model's entry that rows are loaded from.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * The detail-view listener is attached only to database-type dimensions whose import source is
     * BCM; each such field's control is looked up by field number and cast to BasedataEdit, which
     * is the control type buildRunTimeFieldMeta creates for database dimensions.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = getView();
        // 处理合并类型维度字段属性-查看详情逻辑，不支持查看其详情
        getAllDimensionDTOs().stream()
                .filter(dimensionDto -> DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(dimensionDto.getType()))
                .filter(dimensionDto -> ImportSystemSourceTypeEnum.BCM == dimensionDto.getImportSystemSourceTypeEnum())
                .map(dimensionDto -> (BasedataEdit) view.getControl(dimensionDto.getFieldNumber()))
                .forEach(editControl ->
                        editControl.addBeforeF7ViewDetailListener(
                                beforeF7ViewDetailEvent -> {
                                    // Cancelling the event stops the detail form from opening, and
                                    // the tip tells the user why nothing happened.
                                    beforeF7ViewDetailEvent.setCancel(true);
                                    view.showTipNotification(ResManager.loadKDString("合并维度类型的基础资料不支持查看详情。",
                                            "FAFMappingRelationshipConfigSettingEdit_3", "macc-faf-formplugin"));
                                }
                        )
                );
        // Buttons on this toolbar arrive in itemClick, which handles the "copy" and "batchfill"
        // keys and ignores any other key.
        addItemClickListeners("advcontoolbarap");
    }

    /**
     * Copy errors are not caught here, while batch-fill errors are rethrown below as a business
     * exception.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("copy".equals(itemKey)) {
            copyRelationMappingRows();
        } else if ("batchfill".equals(itemKey)) {
            // The message shown is the wrapped cause's when there is one, so an exception that
            // wraps a lower-level failure reports the inner message rather than the wrapper's.
            try {
                batchFillFocusField();
            } catch (Exception e) {
                throw new KDBizException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
        }
    }

    /**
     * Copies the focused cell's value into the same column of every row below it; rows above and
     * the focused row itself stay as they are. Example: with 5 rows and focus on index 2, only
     * indexes 3 and 4 are overwritten, and focus on the last row changes nothing.
     */
    private void batchFillFocusField() {
        // 获取聚焦单元格数据
        AbstractGrid.GridState entryState = ((EntryGrid) getControl(ENTRY_ENTITY)).getEntryState();
        int focusRow = entryState.getFocusRow();
        String focusField = entryState.getFocusField();
        // A negative focus row means no cell has focus; a blank field or the value "0" is rejected
        // the same way, so only a real field column gets filled.
        if (focusRow < 0 || StringUtils.isBlank(focusField) || "0".equals(focusField)) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体的单元格，再点击批量填充。",
                    "FAFMappingRelationshipConfigSettingEdit_5", "macc-faf-formplugin"));
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // The property is resolved by name on the entry row type, which includes the dimension
        // properties added in getEntityType, so dynamic columns can be batch-filled too.
        DynamicProperty batchFillProperty = entryEntity.getDynamicObjectType().getProperty(focusField);
        Object batchFilledValue = entryEntity.get(focusRow).get(focusField);
        for (int i = focusRow + 1; i < entryEntity.size(); i++) {
            // Values are written straight onto the row objects rather than through
            // IDataModel.setValue, so the updateView call below is what pushes them to the client.
            batchFillProperty.setValueFast(entryEntity.get(i), batchFilledValue);
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Appends one new row for each selected row and copies that row's values into it property by
     * property; with nothing selected it only shows a tip.
     */
    private void copyRelationMappingRows() {
        EntryGrid control = getControl(ENTRY_ENTITY);
        int[] selectedRows = control.getEntryState().getSelectedRows();
        if(selectedRows.length <= 0){
            getView().showTipNotification(ResManager.loadKDString("请选择需要复制的行数据。",
                    "FAFMappingRelationshipConfigSettingEdit_0", "macc-faf-formplugin"));
            return;
        }

        IDataModel model = getModel();
        // Row creation and value copying are wrapped in a beginInit/endInit pair, and the view is
        // refreshed only after endInit.
        model.beginInit();
        // The returned indexes are paired with selectedRows by position. Example: selecting rows
        // {0, 2} copies row 0 into createRows[0] and row 2 into createRows[1].
        int[] createRows = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, selectedRows.length);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // Row 0 exists here because rows were selected and new ones created, and every row shares
        // one type, so its property list fits all rows.
        DataEntityPropertyCollection properties = entryEntity.get(0).getDynamicObjectType().getProperties();
        // 逐个属性复制选中行的值到新行, 跳过序号
        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject selectObj = entryEntity.get(selectedRows[i]);
            DynamicObject newObj = entryEntity.get(createRows[i]);
            for (IDataEntityProperty property : properties) {
                // The sequence number is not copied, so each copy keeps the value its own new row
                // was given.
                if ("seq".equals(property.getName())) {
                    continue;
                }
                property.setValueFast(newObj, property.getValue(selectObj));
            }
        }
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Builds the run-time dimension controls when the form initializes, before any data-bound
     * events of this plugin run.
     */
    @Override
    public void initialize() {
        super.initialize();
        initRunTimeColumnMeta();
    }

    /**
     * The column layout goes to the client first, then the rows are filled from the parent, so the
     * grid has its dimension columns when the data arrives.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildColumnUI();
        fillingColumnDataByParentInitialize();
    }

    /**
     * Besides the empty-state toggle, the grid is locked and the toolbar hidden whenever the
     * parent form was opened in view status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEmptyDimensionTips();
        // 父页面为查看状态时,子页面只能查看
        if (OperationStatus.VIEW.equals(getView().getParentView().getFormShowParameter().getStatus())) {
            getView().setEnable(Boolean.FALSE, ENTRY_ENTITY);
            getView().setVisible(Boolean.FALSE, "advcontoolbarap");
        }
    }

    /**
     * With neither source nor target dimensions the grid is hidden and the "emptyflex" panel is
     * shown; if either list has entries, the grid is shown and the panel hidden.
     */
    private void setEmptyDimensionTips() {
        if (CollectionUtils.isEmpty(getSourceDimensions()) && CollectionUtils.isEmpty(getTargetDimensions())) {
            getView().setVisible(Boolean.FALSE, ENTRY_ENTITY);
            getView().setVisible(Boolean.TRUE, "emptyflex");
        } else {
            getView().setVisible(Boolean.TRUE, ENTRY_ENTITY);
            getView().setVisible(Boolean.FALSE, "emptyflex");
        }
    }

    /**
     * Source dimensions come first, then target ones; buildColumnUI uses this order for the grid
     * columns.
     */
    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        List<FAFMappingDimensionDTO> dimensions = new ArrayList<>();
        dimensions.addAll(getSourceDimensions());
        dimensions.addAll(getTargetDimensions());
        return dimensions;
    }

    /**
     * Does nothing without a parent model, or when no parent row has both JSON texts, leaving the
     * entry as created.
     */
    private void fillingColumnDataByParentInitialize() {
        IDataModel parentModel = getParentModel();
        if(parentModel == null){
            return;
        }
        DynamicObjectCollection parentEntryEntity = parentModel.getEntryEntity(ENTRY_ENTITY);
        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = transferEntryJson2MappingDTO(parentEntryEntity);
        int rowCount = fAFMappingRelationShipDTO.getRowCount();
        if(rowCount == 0){
            return;
        }
        fillingColumnData(fAFMappingRelationShipDTO);
    }

    /**
     * Clears the entry, then rebuilds it with one row per mapping row. Each row array is the
     * source map's values followed by the target map's values, in dimension-list order. Example:
     * sources {a, b} and target {c} give [a, b, c]. The field names given to TableValueSetter come
     * from getAllDimNumbers and must line up position by position with these arrays.
     */
    private void fillingColumnData(FAFMappingRelationShipDTO fAFMappingRelationShipDTO) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData("entryentity");
        model.beginInit();

        List<Map<String, Object>> sourceDimensionDataMapList = fAFMappingRelationShipDTO.getSourceDimensionDataMapList();
        List<Map<String, Object>> targetDimensionDataMapList = fAFMappingRelationShipDTO.getTargetDimensionDataMapList();
        TableValueSetter tableValueSetter = new TableValueSetter(fAFMappingRelationShipDTO.getAllDimNumbers());
        for (int i = 0; i < fAFMappingRelationShipDTO.getRowCount(); i++) {
            // The source and target lists have the same length because
            // transferEntryJson2MappingDTO always adds to them in pairs, so index i is valid in
            // both.
            Object[] sourceDimArr = sourceDimensionDataMapList.get(i).values().toArray();
            Object[] targetDimArr = targetDimensionDataMapList.get(i).values().toArray();
            Object[] dimArr = new Object[sourceDimArr.length + targetDimArr.length];
            System.arraycopy(sourceDimArr, 0, dimArr, 0, sourceDimArr.length);
            System.arraycopy(targetDimArr, 0, dimArr, sourceDimArr.length, targetDimArr.length);
            tableValueSetter.addRow(dimArr);
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, tableValueSetter);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    // 将用户录入的维度数据转化落到MappingRelationShipDTO中
    private FAFMappingRelationShipDTO transferEntryJson2MappingDTO(DynamicObjectCollection dynamicObjectCollection) {
        List<Map<String, Object>> sourceDimensionDataMapList = new ArrayList<>(dynamicObjectCollection.size());
        List<Map<String, Object>> targetDimensionDataMapList = new ArrayList<>(dynamicObjectCollection.size());
        // 获取用户选择的维度
        List<FAFMappingDimensionDTO> sourceDimensions = getSourceDimensions();
        List<FAFMappingDimensionDTO> targetDimensions = getTargetDimensions();

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String sourceDimJson = dynamicObject.getString("sourcedimtext");
            String targetDimJson = dynamicObject.getString("targetdimtext");
            if(StringUtils.isBlank(sourceDimJson) || StringUtils.isBlank(targetDimJson)){
                continue;
            }
            // Parsing into LinkedHashMap keeps the JSON key order, although the rebuilt maps below
            // take their order from the current dimension lists.
            Map<String, Object> oldSourceDimDataMap = JSON.parseObject(sourceDimJson, new TypeReference<LinkedHashMap<String, Object>>() {});
            Map<String, Object> oldTargetDimDataMap = JSON.parseObject(targetDimJson, new TypeReference<LinkedHashMap<String, Object>>() {});

            // The stored maps are re-keyed against the current dimensions, so columns added or
            // removed on the parent since the text was saved are reconciled here.
            Map<String, Object> newSourceDimDataMap = transferOldDimMapToNewDimMap(oldSourceDimDataMap, sourceDimensions);
            Map<String, Object> newTargetDimDataMap = transferOldDimMapToNewDimMap(oldTargetDimDataMap, targetDimensions);
            sourceDimensionDataMapList.add(newSourceDimDataMap);
            targetDimensionDataMapList.add(newTargetDimDataMap);
        }

        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = new FAFMappingRelationShipDTO();
        fAFMappingRelationShipDTO.setRowCount(sourceDimensionDataMapList.size());
        fAFMappingRelationShipDTO.setSourceDimensionDTOs(getSourceDimensions());
        fAFMappingRelationShipDTO.setTargetDimensionDTOs(getTargetDimensions());
        fAFMappingRelationShipDTO.setSourceDimensionDataMapList(sourceDimensionDataMapList);
        fAFMappingRelationShipDTO.setTargetDimensionDataMapList(targetDimensionDataMapList);
        return fAFMappingRelationShipDTO;
    }

    /**
     * 将旧维度数据map对象转换到新维度数据map对象中,旧维度数据中多余的会被过滤掉
     * @param oldDimDataMap 旧维度数据Map对象，key=原维度number
     * @param newDimensions 新维度
     * @return 新维度数据Map对象，key=新维度number
     */
    private Map<String, Object> transferOldDimMapToNewDimMap(Map<String, Object> oldDimDataMap, List<FAFMappingDimensionDTO> newDimensions) {
        Map<String, Object> newDimDataMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO newDimension : newDimensions) {
            String number = newDimension.getNumber();
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(newDimension.getType());
            Object value = oldDimDataMap.get(number);
            // 旧的维度数据中多的数据字段过滤
            // 新维度存在,旧维度不存在:需要给定默认值
            if (value == null) {
                if (typeEnum == null) {
                    continue;
                }
                switch (typeEnum) {
                    case DENUMS:
                    case OTHER:
                        newDimDataMap.put(number, "");
                        break;
                    case DATABASE:
                        // The default follows the basedata entity's primary key type: a string key
                        // gets "", any other key type gets 0, matching the Varchar or Long id
                        // property that getEntityType adds.
                        Class<?> propertyType = EntityMetadataCache.getDataEntityType(newDimension.getBaseDataSourceNumber()).getPrimaryKey().getPropertyType();
                        newDimDataMap.put(number, String.class.isAssignableFrom(propertyType) ? "" : 0);
                        break;
                    case ASSISTANTDATA:
                        newDimDataMap.put(number, 0);
                        break;
                    default:
                        // Any enum constant other than the four handled above is rejected with a
                        // business exception.
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                                "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));

                }
                continue;
            }
            newDimDataMap.put(number, value);
        }
        return newDimDataMap;
    }

    // 向客户端下发分录的动态列
    private void buildColumnUI() {
        List<FAFMappingDimensionDTO> dimensions = getAllDimensionDTOs();
        Map<String, Object> entryEntityMap = new HashMap<>();
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq", "fseq");
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(genRKColumn());
        if (!dimensions.isEmpty()) {
            for (FAFMappingDimensionDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
                String name = dimension.getName();
                RelationShipMappingDimensionEnum dimensionType = dimension.getDimensionType();
                if (dimensionType == RelationShipMappingDimensionEnum.SOURCE) {
                    name = String.format(ResManager.loadKDString("%s (源)",
                            "FAFMappingRelationshipConfigSettingEdit_1", "macc-faf-formplugin"), name);
                } else if (dimensionType == RelationShipMappingDimensionEnum.TARGET) {
                    name = String.format(ResManager.loadKDString("%s (目标)",
                            "FAFMappingRelationshipConfigSettingEdit_2", "macc-faf-formplugin"), name);
                }
                // Each column's editor is chosen from the dimension type by
                // genEditorByDimensionType, which rejects types it does not know.
                Map<String, Object> cssMap = genColumn(fieldNumber, name, genEditorByDimensionType(type));
                list.add(cssMap);
            }
        }
        entryEntityMap.put("columns", list);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(ENTRY_ENTITY, "createGridColumns", new Object[]{entryEntityMap});
    }

    // 为源维度和目标维度创建运行时字段控件
    private void initRunTimeColumnMeta() {
        List<FAFMappingDimensionDTO> sourceDimensions = getSourceDimensions();
        List<FAFMappingDimensionDTO> targetDimensions = getTargetDimensions();
        if (CollectionUtils.isEmpty(sourceDimensions) && CollectionUtils.isEmpty(targetDimensions)) {
            return;
        }
        List<Control> controlList = new ArrayList<>(sourceDimensions.size() + targetDimensions.size());
        for (FAFMappingDimensionDTO sourceDimension : sourceDimensions) {
            controlList.add(buildRunTimeFieldMeta(sourceDimension));
        }
        for (FAFMappingDimensionDTO targetDimension : targetDimensions) {
            controlList.add(buildRunTimeFieldMeta(targetDimension));
        }
        if (!controlList.isEmpty()) {
            getView().createControlIndex(controlList);
        }
    }

    /**
     * Each call reads the form's run-time form and entity metadata again, adds a new field for the
     * dimension to the entity metadata, wraps it in an entry field built with the dimension's pkId
     * as id and field id, binds the resulting control to this model, view and entry, and adds it
     * to the entry container.
     */
    private Control buildRunTimeFieldMeta(FAFMappingDimensionDTO dimensionDTO) {
        Container entryContainer = getControl(ENTRY_ENTITY);
        MainEntityType mainType = getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(),
                MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
                MetaCategory.Entity);
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
        // Database and assistant-data dimensions share the basedata branch and differ only in the
        // base entity number the DTO supplies.
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA:
                BasedataField basedataField = new BasedataField();
                basedataField.setId(Uuid8.generateShortUuid());
                basedataField.setKey(dimensionDTO.getFieldNumber());
                basedataField.setName(new LocaleString(dimensionDTO.getName()));
                basedataField.setBaseEntityId(dimensionDTO.getBaseDataSourceNumber());
                basedataField.setMustInput(false);
                basedataField.setDisplayProp("name");
                basedataField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(basedataField);
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(basedataField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryFieldAp.setQuickAddNew(false);
                // The cast matches the field type just set on the entry field, a basedata field
                // here, a text field at 419 and a combo field at 440.
                BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                bsEdit.setKey(dimensionDTO.getFieldNumber());
                bsEdit.setFieldKey(dimensionDTO.getFieldNumber());
                bsEdit.setModel(getModel());
                bsEdit.setView(getView());
                bsEdit.setEntryKey(ENTRY_ENTITY);
                // Multi-select is enabled, and registering this plugin routes every F7 pick on the
                // column through beforeF7Select.
                bsEdit.setF7MultipleSelect(true);
                bsEdit.addBeforeF7SelectListener(this);
                entryContainer.getItems().add(bsEdit);
                return bsEdit;
            case OTHER:
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                textField.setKey(dimensionDTO.getFieldNumber());
                textField.setName(new LocaleString(dimensionDTO.getName()));
                textField.setMustInput(false);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                textEdit.setFieldKey(dimensionDTO.getFieldNumber());
                textEdit.setModel(getModel());
                textEdit.setView(getView());
                textEdit.setEntryKey(ENTRY_ENTITY);
                entryContainer.getItems().add(textEdit);
                return textEdit;
            case DENUMS:
                ComboField comboField = new ComboField();
                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(dimensionDTO.getFieldNumber());
                comboField.setName(new LocaleString(dimensionDTO.getName()));
                comboField.setMustInput(false);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(dimensionDTO.getFieldNumber());
                comboEdit.setModel(getModel());
                comboEdit.setView(getView());
                comboEdit.setEntryKey(ENTRY_ENTITY);
                // Each enum map entry becomes one combo item, with the entry key as the stored
                // value and the entry value as the caption.
                List<ComboItem> comboItemsEdit = dimensionDTO.getEnumMap().entrySet().stream()
                        .map(dy -> new ComboItem(new LocaleString(dy.getValue()), dy.getKey()))
                        .collect(Collectors.toList());
                comboEdit.setComboItems(comboItemsEdit);
                entryContainer.getItems().add(comboEdit);
                return comboEdit;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                        "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
        }
    }

    /**
     * Adds one property to the entry row type for each dimension: a combo for enum types, a
     * basedata property plus its id property for database and assistant-data types, and a text
     * property for other types. It works on a clone of the original entity type, rebuilds the
     * property index and sets the clone as the new type after each addition, and rethrows any
     * failure as a business exception using the cause's message when present.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        List<FAFMappingDimensionDTO> dimensions = getAllDimensionDTOs();
        if (CollectionUtils.isEmpty(dimensions)) {
            return;
        }
        try {
            MainEntityType originalEntityType = e.getOriginalEntityType();
            // Properties are added to the clone, not to the type object passed in by the event.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            EntryProp entry = (EntryProp) newEntityType.getProperty(ENTRY_ENTITY);
            DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

            for (FAFMappingDimensionDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
                String entityId = dimension.getBaseDataSourceNumber();

                switch (type) {
                    case DENUMS:
                        ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(fieldNumber);
                        newComboProperty.setDisplayName(new LocaleString(dimension.getName()));
                        // Combo values follow the same key-to-value, value-to-caption mapping as
                        // the combo control built in buildRunTimeFieldMeta.
                        List<ValueMapItem> comboItems = dimension.getEnumMap().entrySet().stream()
                                .map(dy -> new ValueMapItem(null, dy.getKey(), new LocaleString(dy.getValue())))
                                .collect(Collectors.toList());
                        newComboProperty.setComboItems(comboItems);
                        entryType.addProperty(newComboProperty);
                        break;
                    case DATABASE:
                    case ASSISTANTDATA:
                        BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(fieldNumber);
                        newBaseDataProperty.setBaseEntityId(entityId);
                        newBaseDataProperty.setDisplayName(new LocaleString(dimension.getName()));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                        // The id property's type follows the base entity's primary key type, a
                        // Varchar property for string keys and a Long property otherwise. Example:
                        // field "s_cost" gets an id property named "s_cost_id".
                        Class<?> propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();
                        // 字符串型使用VarcharProp设置
                        PKFieldProp pkFieldProp = String.class.isAssignableFrom(propertyType) ? new VarcharProp() : new LongProp();
                        pkFieldProp.setName(fieldNumber + "_id");
                        newBaseDataProperty.setRefIdProp((IDataEntityProperty) pkFieldProp);
                        // 设置对应ID字段属性
                        newBaseDataProperty.setRefIdPropName(pkFieldProp.getName());

                        // The basedata property and its id property are both added, and the
                        // basedata property refers to the id property by name.
                        entryType.addProperty(newBaseDataProperty);
                        entryType.addProperty((DynamicProperty) pkFieldProp);
                        break;
                    case OTHER:
                        TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(fieldNumber);
                        newTextProperty.setDisplayName(new LocaleString(dimension.getName()));
                        entryType.addProperty(newTextProperty);
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                                "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
                }

                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        String baseEntityId = prop.getBaseEntityId();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            List<FAFMappingDimensionDTO> dimensions = getAllDimensionDTOs();
            Long groupId = 0L;
            // 过滤出与当前f7同名的维度
            for (FAFMappingDimensionDTO dimension : dimensions) {
                if (key.equals(dimension.getFieldNumber())) {
                    groupId = dimension.getAssistantDataTypeId();
                }
            }
            ListFilterParameter listFilter = param.getListFilterParameter();
            listFilter.setFilter(new QFilter("group", "=", groupId));
        } else {
            IDataModel parentModel = getParentModel();
            if (parentModel == null) {
                return;
            }
            String name = prop.getName();
            // The analysis system id comes from the parent form, so the dimension lookup depends
            // on the parent's current selection.
            Long anaSystemId = (Long) parentModel.getValue("anasystem_id");
            QFilter systemFilter = new QFilter("system", "=", anaSystemId);
            // 从字段名中截取维度编码
            QFilter numberFilter = new QFilter("number", "=", name.substring(name.indexOf("_") + 1));
            DynamicObject dimension = QueryServiceHelper.queryOne("pa_dimension", "id,dimensionsource.number,typefield,group,systemsource", new QFilter[]{systemFilter, numberFilter});

            // 查出维度对应的系统来源
            ImportSystemSourceTypeEnum systemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            QFilter filter = null;
            switch (systemSourceTypeEnum) {
                case BCM:
                case EPM:
                    // 按维度映射的模型和维度过滤
                    DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);

                    // Only the first returned mapping is used, and without any mapping the filter
                    // stays null and the list is not narrowed.
                    if (!CollectionUtils.isEmpty(dimensionMappings)) {
                        filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))
                                .and(new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
                        // 排除存储类型为3的数据记录
                        if (ImportSystemSourceTypeEnum.BCM == systemSourceTypeEnum) {
                            filter.and(new QFilter("storagetype", "!=", "3"));
                        }
                        // For this dimension source the pick list is also flagged to open by
                        // filter.
                        if ("epm_audittrialmembertree".equals(dimension.getString("dimensionsource.number"))) {
                            param.setF7ClickByFilter(true);
                        }
                    }
                    break;
                case NEW:
                    // 新建维度 父维度类型字段不为空才会过滤
                    String typeField = dimension.getString("typefield");
                    long group = dimension.getLong("group");
                    // Both conditions must hold: a blank type field or a group of 0 or less leaves
                    // the list unfiltered.
                    if (StringUtils.isNotBlank(typeField) && group > 0) {
                        filter = new QFilter(typeField, "=", group);
                        // 设置级次父级过滤
                        String dimensionSourceNumber = dimension.getString("dimensionsource.number");
                        // When the type field on the dimension's source entity is a group
                        // property, the list's tree is also limited to the group node itself.
                        if(EntityMetadataCache.getDataEntityType(dimensionSourceNumber)
                                .getProperty(typeField) instanceof GroupProp){
                            TreeFilterParameter treeFilterParameter =
                                    new TreeFilterParameter(new QFilter("id", "=", group));
                            param.setTreeFilterParameter(treeFilterParameter);
                        }
                    }
                    break;
            }
            // System sources other than the three handled above leave the filter null, so the
            // list's existing filter is kept.
            ListFilterParameter listFilter = param.getListFilterParameter();
            if (filter != null){
                listFilter.setFilter(filter);
            }
        }
    }

    /**
     * Returns null when this form has no parent view; callers treat that as having no dimensions
     * and no parent data.
     */
    private IDataModel getParentModel() {
        IFormView parentView = getParentView();
        if (parentView != null) {
            return parentView.getModel();
        }
        return null;
    }

    private IFormView getParentView() {
        return getView().getParentView();
    }

    /**
     * Returns a new empty list when there is no parent model or reading the parent's data entity
     * throws; otherwise the helper builds the source dimension list from the parent model on every
     * call.
     */
    private List<FAFMappingDimensionDTO> getSourceDimensions() {
        IDataModel parentModel = getParentModel();
        if(parentModel == null){
            return new ArrayList<>();
        }
        try {
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>();
        }
        return FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.SOURCE);
    }

    /**
     * Same guards as getSourceDimensions, but asks the helper for target dimensions.
     */
    private List<FAFMappingDimensionDTO> getTargetDimensions() {
        IDataModel parentModel = getParentModel();
        if(parentModel == null){
            return new ArrayList<>();
        }
        try {
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>();
        }
        return FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.TARGET);
    }

    /**
     * Definition of the leading "#" column bound to seq: always visible, 50 wide, and neither
     * filterable nor sortable.
     */
    public Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    /**
     * One dimension column bound to the field key, 150px wide, filterable but not sortable,
     * carrying the editor that genEditorByDimensionType built.
     */
    public Map<String, Object> genColumn(String key, String name, Map<String, Object> editor) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("150px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        return map;
    }

    /**
     * Builds the client-side editor config for a column: a combo editor for enum types, a text
     * editor for other types, and a basedata editor for assistant-data and database types. Any
     * other constant is rejected the same way as in buildRunTimeFieldMeta and getEntityType.
     */
    private Map<String, Object> genEditorByDimensionType(DimensionTypeEnum type) {
        switch (type) {
            case DENUMS:
                Map<String, Object> editor = new HashMap<>();
                editor.put("mi", Boolean.FALSE);
                editor.put("eb", Boolean.TRUE);
                editor.put("st", new ArrayList<>(4));
                editor.put("type", "combo");
                editor.put("sd", Boolean.FALSE);
                editor.put("vas", "underline");
                return editor;
            case OTHER:
                Map<String, Object> textEditor = new HashMap<>();
                textEditor.put("mi", Boolean.FALSE);
                textEditor.put("type", "text");
                textEditor.put("eb", Boolean.TRUE);
                textEditor.put("showEditButton", Boolean.FALSE);
                textEditor.put("isshowtooltip", Boolean.TRUE);
                return textEditor;
            case ASSISTANTDATA:
            case DATABASE:
                Map<String, Object> basedataEditor = new HashMap<>();
                basedataEditor.put("con", "()");
                // Basedata cells use this editor config, which lists name and number as its
                // display properties.
                basedataEditor.put("dsp", "name,number");
                basedataEditor.put("dst", 0);
                basedataEditor.put("ep", 0);
                basedataEditor.put("mi", Boolean.FALSE);
                basedataEditor.put("type", "basedata");
                basedataEditor.put("qan", false);
                return basedataEditor;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                        "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
        }
    }
}
