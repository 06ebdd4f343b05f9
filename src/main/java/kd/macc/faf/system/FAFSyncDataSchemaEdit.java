/*
 * Edits a data sync scheme, in which the user picks an analysis system, then an analysis model,
 * then a data source. A data source that passes validation rebuilds the dimension and measure
 * mapping entries from the model and tries to match source fields to them automatically. Field
 * changes are handled in propertyChangedSafe, which clears dependent values in a cascade. Clicks
 * on entry text fields open dialogs, and each dialog's result comes back to closedCallBackSafe by
 * action id and is written to the current row of the matching entry. After load or copy, missing
 * rows are added first, then the combo items are rebuilt, then column visibility is refreshed. The
 * field tree used by the get-value rule dialog is cached in the page cache and dropped whenever
 * the entries are rebuilt for a data source.
 */
package kd.macc.faf.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.absplugin.SafeAbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.faf.designer.FAFNonBaseDataSelectFormPlugin;
import kd.macc.faf.designer.FAFSelectFieldDialogPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultText;
import kd.macc.faf.dialog.SyncDataConditionDialogPlugin;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.util.BaseDataUtil;
import kd.macc.faf.verification.GetValByConditionFormPlugin;

/**
 * 同步方案
 *
 */
public class FAFSyncDataSchemaEdit extends SafeAbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by validateAnaModelAndDataSource, which logs the exception when a model and data
     * source do not match and then shows its message.
     */
    private static final Log logger = LogFactory.getLog(FAFSyncDataSchemaEdit.class);
    /**
     * Page cache key for the field node JSON. showCondition fills it on first use and
     * resetDimensionAndMeasureEntry removes it, so a new data source gets a freshly built tree.
     */
    private static final String PAGE_FIELDNODE="fieldnode";
    private static final String FIELD_SYSTEM = "model";//系统
    private static final String FIELD_MODEL = "analysismodel";//模型
    private static final String FIELD_DATASOURCE="datasource";//数据源

    private static final String ENTRY_F_DIMENSIONFIELD_NAME = "dimensionfieldname";//对应数据源维度名称
    private static final String ENTRY_F_DIMENSIONFIELD = "dimensionfield";//对应数据源维度
    private static final String ENTRY_F_DIM_DEFAULT_VALUE_NAME = "dimdefaultvaluename"; // 默认值名称
    private static final String ENTRY_F_DIM_DEFAULT_VALUE = "dimdefaultvalue"; // 默认值
    private static final String ENTRY_DIMENSION = "dimensionmapentry";//维度映射关系分录


    //分录字段
    private static final String ENTRY_F_DIMCONDITIONDESC = "dimconditiondesc";//维度映射关系文本
    /**
     * Tag field holding the serialized dimension filter. It is always read and written together
     * with the dimconditiondesc text through TagTextFiledData.
     */
    private static final String ENTRY_F_DIMCONDITIONVAL = "dimconditionval_tag";//维度映射关系值

    //指标映射关系分录
    private static final String ENTRY_MEASURE = "measuremapentry";//指标映射关系分录
    private static final String ENTRY_F_DIMMEASURE_FIELDNAME = "dimmeasurefieldname";//对应数据源指标名称

    //对话框返回事件
    private static final String ACTION_SET_SOURCE_DIMENSIONFIELD = "setsourcedimensionfield";
    private static final String ACTION_SET_SOURCE_MEASUREFIELD = "setsourcemeasurefield";
    private static final String ACTION_SET_MEASURECONDITION = "measurecondition";
    private static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";

    /**
     * Click listeners on the entry text fields lead to clickSafe, the toolbar item listener leads
     * to itemClickSafe, and the F7 listeners on model, data source and mapping relationship lead
     * to beforeF7Select.
     */
    public void registerListener(EventObject e){
        //维度映射关系
        addClickListeners("dimensionfieldname","conditiondesc", "dimdefaultvaluename", "dimmeasurefieldname");
        addClickListeners("dimconditiondesc");
        addItemClickListeners("advcontoolbarap");//自动匹配
        BasedataEdit analysisModel = getControl(FIELD_MODEL);
        analysisModel.addBeforeF7SelectListener(this);//代码实现基础资料字段的多条件过滤
        BasedataEdit dataSource = getControl(FIELD_DATASOURCE);
        dataSource.addBeforeF7SelectListener(this);
        BasedataEdit mappingRelation = getControl("mappingrelationship");//映射关系
        mappingRelation.addBeforeF7SelectListener(this);
    }


    /**
     * 代码实现基础资料字段的多条件过滤
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event){
        // The source is one of the three BasedataEdit controls registered above, and its key picks
        // which list filter is built.
        String key = ((BasedataEdit)event.getSource()).getKey();
        if (FIELD_MODEL.equals(key)) {
            Object analysisSystem = this.getModel().getValue(FIELD_SYSTEM);
            if (analysisSystem == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFSyncDataSchemaEdit_1",
                        "macc-faf-formplugin",new Object[0]));
                event.setCancel(true);
                return;
            }
            // Only models of the chosen analysis system are listed, and among those only ones
            // whose tablenumber is not the single-space value.
            QFilter filter = new QFilter("analysis_system", "=", ((DynamicObject)analysisSystem).get("id")).and("tablenumber", "!=", " ");
            ListShowParameter lsp = (ListShowParameter)event.getFormShowParameter();
            lsp.getListFilterParameter().setFilter(filter);
        } else if (FIELD_DATASOURCE.equals(key)){
            DynamicObject analysisModel = (DynamicObject)this.getModel().getValue(FIELD_MODEL);
            if (analysisModel==null){
                getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "FAFSyncDataSchemaEdit_2",
                        "macc-faf-formplugin",new Object[0]));
                // Cancelling keeps the data source picker closed until a model is chosen.
                event.setCancel(true);
            }else {
                //创建模型实体
                DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(analysisModel.getPkValue());
                //创建同步方案业务实体
                EntitySyncSchema syncSchema = new EntitySyncSchema(getModel().getDataEntity(),dataSyncModel,null);
                //数据源过滤
                QFilter qFilter=syncSchema.matchDataSources();
                ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
                lsp.getListFilterParameter().setFilter(qFilter);

            }
        }else if ("mappingrelationship".equals(key)){
            //过滤映射字段
            int row = event.getRow();
            Long dimensionPkvalue = (Long) getModel().getValue("dimension_id", row);
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
            Set<Long> mappingIds = syncSchema.matchMapping(dimensionPkvalue);
            ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
            lsp.getListFilterParameter().setFilter(new QFilter("id", "in", mappingIds));
            // Each row holds a single mapping relationship, so multi-select is turned off.
            lsp.setMultiSelect(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        // This runs only when the form is opened with a positive anaSystemId custom parameter. A
        // missing or non-positive value leaves the system field empty and editable.
        if (anaSystemId != null && anaSystemId > 0) {
            // 从分析体系的编辑界面新增同步方案， 将分析体系赋值到分析体系字段上。同时，分析体系变为不可编辑。
            getModel().setValue(FIELD_SYSTEM, anaSystemId);
            getView().setEnable(Boolean.FALSE, FIELD_SYSTEM);
            // 默认同步方案归属应用程序赋值
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(anaSystemId);
            // The scheme's application defaults to the modulerange of the analysis system setting.
            // changeModel applies the same rule when the user changes the system.
            getModel().setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }

    /**
     * 数据加载完成后的回调，必须在此初始化这些页面数据:初始化维度，指标分录行，初始化选择方法的列表，刷新分录各字段的显示隐藏
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Rows must exist before combo items and visibility are computed from them. The dirty flag
        // is reset at the end so that rows and names generated while loading do not count as user
        // edits.
        initDimensinMeasureEntryRow();
        resetEntryMeasureSelectSetting();
        refreshEntrySetting();
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Same steps as afterLoadData, but the dirty flag is left as it is, so a copied scheme
        // stays marked as changed.
        initDimensinMeasureEntryRow();
        resetEntryMeasureSelectSetting();
        refreshEntrySetting();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey =  afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful save refreshes the parent page. Failed saves and other operations
        // leave it alone.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            //父级单据信息页刷新
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(getView());
        }
    }

    /**
     * 值变更
     * @param e
     */
    public void propertyChangedSafe(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change set entry is read, so the row index below is that entry's row.
        ChangeData changeData = e.getChangeSet()[0];
        switch (propertyName) {
            case FIELD_SYSTEM:
                DynamicObject model = (DynamicObject) changeData.getNewValue();
                // Changing the system clears the model, data source and both entries and resets
                // the application; see changeModel.
                changeModel(model);
                break;
            case FIELD_MODEL://改变了模型，则设置数据源为空
                // Clearing the data source goes back through the model's change handling. When
                // that raises a change event, the data source case below runs with an empty value
                // and empties both entries.
                getModel().setValue(FIELD_DATASOURCE,null);
                break;
            case FIELD_DATASOURCE:
                // On a mismatch the old data source is put back inside beginInit/endInit, so the
                // revert does not re-enter this handler. updateView is needed because values set
                // in init mode are not shown until the view is refreshed.
                if(validateAnaModelAndDataSource()){
                    resetDimensionAndMeasureEntry();//重新设置单据体的数据源维度、指标
                }
                else {
                    getModel().beginInit();
                    getModel().setValue(propertyName, changeData.getOldValue());
                    getModel().endInit();
                    this.getView().updateView(propertyName);
                }
                break;

            case ENTRY_F_DIMENSIONFIELD_NAME://对应数据源维度
                // When the displayed name is cleared to empty, the hidden field key and the row's
                // filter text and tag are cleared too, so no filter is left referring to a field
                // that is no longer chosen.
                boolean stringEmpty = StringUtils.isEmpty(String.valueOf(changeData.getNewValue()));
                if (stringEmpty) {
                    int rowIndex = changeData.getRowIndex();
                    getModel().setValue(ENTRY_F_DIMENSIONFIELD, null, rowIndex);
                    getModel().setValue(ENTRY_F_DIMCONDITIONDESC, null, rowIndex);
                    getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, rowIndex);
                }
                break;
            case ENTRY_F_DIMENSIONFIELD://对应数据源维度
            case "measurefield":  //对应数据源指标
                // The select type and measure field combo items depend on the chosen source
                // fields, so any change to them rebuilds both item lists.
                resetEntryMeasureSelectSetting();
                break;

            case "selecttype"://选择类型
                // A new select type invalidates the previous rule and source measure of the row.
                // The measure columns shown are then recomputed from the types still in use.
                getModel().setValue("condition_tag", null, changeData.getRowIndex());
                getModel().setValue("dimmeasurefield", null, changeData.getRowIndex());
                getModel().setValue(ENTRY_F_DIMMEASURE_FIELDNAME, null, changeData.getRowIndex());
                refreshMeasureEntryVisible();
                break;
            case ENTRY_F_DIM_DEFAULT_VALUE_NAME:
                // A name typed directly is copied into the default value. The dialog callbacks
                // write both fields in init mode to avoid this copy.
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, changeData.getNewValue(), changeData.getRowIndex());
                break;

            case "dimensionselecttype"://维度选择类型
                // Switching how a dimension is supplied wipes every value tied to the previous
                // choice: source field, filter, mapping and default. Columns are then re-shown for
                // the types still used.
                int rowIndex = changeData.getRowIndex();
                getModel().setValue(ENTRY_F_DIMENSIONFIELD, null, rowIndex);
                getModel().setValue(ENTRY_F_DIMENSIONFIELD_NAME, null, rowIndex);
                getModel().setValue(ENTRY_F_DIMCONDITIONDESC, null, rowIndex);
                getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, rowIndex);
                getModel().setValue("mappingrelationship", null, rowIndex);
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, null, rowIndex);
                getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, null, rowIndex);
                refreshDimensionEntryVisible();
                break;
            case ENTRY_F_DIMMEASURE_FIELDNAME://对应数据源指标
                // As with the dimension name, emptying the measure name also clears the hidden
                // measure field key.
                stringEmpty = StringUtils.isEmpty(String.valueOf(changeData.getNewValue()));
                if (stringEmpty) {
                    int mrowIndex = changeData.getRowIndex();
                    getModel().setValue("dimmeasurefield", null, mrowIndex);
                }
                break;
            case ENTRY_F_DIMCONDITIONDESC://维度过滤
                // This is the same entry as changeData. A blank filter description also clears the
                // stored filter tag for that row.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(newValue)) {
                    int r = changeData.getRowIndex();
                    getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, r);
                }
                break;
        }
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    public void clickSafe(EventObject evt){
        // The keys here are the click-registered controls. "conditiondesc" opens the measure
        // get-value rule and the others open dimension or measure dialogs.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case "dimensionfieldname"://对应数据源维度
                showSelectSourceDimensionDialog();
                break;
            case ENTRY_F_DIMCONDITIONDESC:
                showDimensionConditionDialog();
                break;
            case ENTRY_F_DIMMEASURE_FIELDNAME://对应数据源指标
                showSelectSourceMeasureDialog();
                break;
            case "conditiondesc"://取数规则
                showCondition();
                break;
            case ENTRY_F_DIM_DEFAULT_VALUE_NAME: //默认值
                showDefaultValueSelectPage();
                break;
        }

    }

    /**
     * 高级按钮
     *
     * @param evt
     */
    @Override
    public void itemClickSafe(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Auto-match fills only rows that use select type "1" and have no source field yet.
        // Visibility is then refreshed and the dimension entry redrawn so the new values appear.
        if ("automatch".equals(itemKey)) {
            matchDimensionEntry("autoMatch");
            refreshEntrySetting();
            this.getView().updateView(ENTRY_DIMENSION);
        }
    }

    /**
     * CloseCallBack
     *
     * @param event
     */
    @SuppressWarnings ("unchecked")
    public void closedCallBackSafe(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The field dialog returns a map from field key to display name. Only its first entry is
        // used, and it is written to the row that is current when the dialog closes.
        if (ACTION_SET_SOURCE_DIMENSIONFIELD.equals(actionId)) {//对应数据源的维度名称
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> selectFields = FAFUtils.cast(returnData);
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = getModel();
                    int indexRow = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, next.getValue(), indexRow);
                    model.setValue(ENTRY_F_DIMENSIONFIELD, next.getKey(), indexRow);
                }
            }

        }else if (ACTION_SET_MEASURECONDITION.equals(actionId)) {//取数规则
            // The rule dialog returns CRValByConditions as JSON. The raw JSON goes into
            // condition_tag and its description into the visible conditiondesc text of the current
            // measure row.
            String returnData = (String) event.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                CRValByConditions valByConditions = SerializationUtils.fromJsonString(returnData, CRValByConditions.class);
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
                //取数过滤数据
                getModel().setValue("condition_tag", returnData, currentRowIndex);
                //描述,文本（取数规则）
                getModel().setValue("conditiondesc", valByConditions.getDescription(), currentRowIndex);
            }
        }else if ("DatabaseOrAssistantDimension".equals(actionId)) { // 引用取值弹框回调函数
            // TagTextFiledData turns the F7 return into a name/value pair and writes it into
            // dimdefaultvaluename and dimdefaultvalue.
            TagTextFiledData filedData = new TagTextFiledData(ENTRY_F_DIM_DEFAULT_VALUE_NAME, ENTRY_F_DIM_DEFAULT_VALUE);
            filedData.callBackValue(event.getReturnData());
            filedData.fillValue(getModel());
        }else if ("NonBaseDataDimension".equals(actionId)) { // 默认值填值页回调事件
            // 获取默认值填值默认值
            DefaultField returnData = (DefaultField) event.getReturnData();
            // A null result, for example from a dialog closed without confirming, changes nothing.
            if (returnData == null) {
                return;
            }
            String value = null;
            String name = null;
            switch (returnData.getType()) {
                case TEXT:
                    value = ((DefaultText) returnData).getValue();
                    name = value;
                    break;
                case DATE:
                    Date date = ((DefaultDate) returnData).getDate();
                    if (date != null) {
                        // Dates are stored as yyyy-MM-dd text, the same pattern
                        // showDefaultValueSelectPage parses when the page is reopened.
                        value = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        name = value;
                    }
                    break;
                case COMBO:
                    DefaultCombo combo = (DefaultCombo) returnData;
                    Map<String, String> comboEnumMap = combo.getComboEnumMap();
                    value = combo.getValue();
                    // The display name is the title whose enum value equals the chosen value. A
                    // value with no entry in the map gives a null name.
                    name = comboEnumMap.entrySet().stream().filter(entry ->
                            entry.getKey().equals(combo.getValue())).map(Map.Entry::getValue).findFirst().orElse(null);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的字段类型", "FAFSyncDataSchemaEdit_9",
                            "macc-faf-formplugin", new Object[0]));
            }
            int dimensionEntryIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Both fields are written in init mode. Otherwise the name change would fire the
            // handler that copies the name into the value, and for a combo this would replace the
            // stored enum value with its title.
            getModel().beginInit();
            getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, value, dimensionEntryIndex);
            getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, name, dimensionEntryIndex);
            getModel().endInit();
            refreshEntrySetting();
            this.getView().updateView(ENTRY_DIMENSION);
        }
        else if (ACTION_SET_SOURCE_MEASUREFIELD.equals(actionId)) {//对应数据源的指标名称
            Object returnData = event.getReturnData();
            if(returnData instanceof Map) {
                Map<String, String> selectFields = FAFUtils.cast(returnData);
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = getModel();
                    int indexRow = model.getEntryCurrentRowIndex(ENTRY_MEASURE);
                    model.setValue(ENTRY_F_DIMMEASURE_FIELDNAME, next.getValue(), indexRow);
                    model.setValue("dimmeasurefield", next.getKey(), indexRow);
                }
            }
        } else if (ACTIONID_SET_VALUE_BYDIALOG.equals(actionId)) {
            if(event.getReturnData() != null) {
                // The returned data was created for the dimconditiondesc/dimconditionval_tag pair
                // in showDimensionConditionDialog, so it fills those two fields.
                TagTextFiledData data = FAFUtils.cast(event.getReturnData());
                if(data != null) {
                    data.fillValue(this.getModel());
                }
            }
        }
    }

    /**
     * Both entries are always emptied. They are rebuilt only when a model and a data source are
     * both set, so clearing either one leaves the entries empty.
     */
    private void resetDimensionAndMeasureEntry() {
        getModel().deleteEntryData(ENTRY_DIMENSION);
        getModel().deleteEntryData(ENTRY_MEASURE);
        DynamicObject analysisModel = (DynamicObject)this.getModel().getValue(FIELD_MODEL);
        DynamicObject dataSource = (DynamicObject)this.getModel().getValue(FIELD_DATASOURCE);
        if (analysisModel!=null && dataSource!=null){
            initDimensinMeasureEntryRow();//重新初始化分析模型的维度、指标分录
            resetEntryMeasureSelectSetting();
            // Dimension matching runs in matchImport mode and only fills rows whose source field
            // is still blank. Measure matching runs after it, on the rows just created.
            matchDimensionEntry("matchImport");//重新设置维度映射
            matchImportMeasureEntry();//重新设置指标映射
            refreshEntrySetting();//显示设置
            // The cached field tree belonged to the previous data source, so it is dropped and
            // showCondition rebuilds it on next use.
            getPageCache().remove(PAGE_FIELDNODE);
        }
        this.getView().updateView(ENTRY_DIMENSION);
        this.getView().updateView(ENTRY_MEASURE);
    }

    /**
     * 维度、指标分录行可见性
     */
    private void refreshEntrySetting(){
        refreshDimensionEntryVisible();
        refreshMeasureEntryVisible();
    }

    //选择类型下拉框的可见性
    private void refreshDimensionEntryVisible() {
        // Both the mandatory-dimension check and the period number come from the model built from
        // analysismodel_id.
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModel().getValue("analysismodel_id"));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_DIMENSION);
        Set<String> dimensionselecttypeSet = new HashSet<>();
        boolean showDimconditiondesc = false;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Object object = dynamicObject.get("dimension_id");
            boolean necessity = dataSyncModel.isNecessity(object);
            if (necessity) {
                // A dimension the model marks as mandatory gets its filter cell locked on that
                // row.
                this.getView().setEnable(Boolean.FALSE, i, ENTRY_F_DIMCONDITIONDESC);
            }
            String dimensionselecttype = dynamicObject.getString("dimensionselecttype");
            if (StringUtils.isNotEmpty(dimensionselecttype)) {
                if (!necessity) {
                    // The filter column is shown only if at least one non-mandatory row takes its
                    // value from a source dimension.
                    if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionselecttype)) {
                        showDimconditiondesc =true;
                    }
                }
                dimensionselecttypeSet.add(dimensionselecttype);
            }
        }
        // 必须由系统默认带出的维度，不显示维度取数规则列
        this.getView().setVisible(showDimconditiondesc, ENTRY_F_DIMCONDITIONDESC);
        //显示隐藏维度分录字段:默认值、默认值名称、引用取值
        for (DimensionSelectTypeEnum value : DimensionSelectTypeEnum.values()) {
            if (!dimensionselecttypeSet.contains(value.getCode())) {
                this.getView().setVisible(Boolean.FALSE, value.getShowControlKey());
            }else {
                this.getView().setVisible(Boolean.TRUE, value.getShowControlKey());
            }
        }
        // 根据数据源的类型来设置 对应数据源维度是否可以编辑
        Object value = getModel().getValue(FIELD_DATASOURCE);
        if(value instanceof DynamicObject) {
             DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(((DynamicObject) value).getPkValue());
             DataSourceTypeEnum type = dataSource.getType();
             // For a period balance source, the row whose dimension number equals the model's
             // period number gets a blank select type and has both the select type and source
             // field cells locked.
             if(DataSourceTypeEnum.INV_PERIODBALANCE == type) { // 期间余额数据源：期间维度的选择类型清空且不可编辑
                 Object modelPkvalue = getModel().getValue("analysismodel_id");
                 DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelPkvalue);
                 String periodNumber = syncModel.getPeriodNumber();
                 DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity(ENTRY_DIMENSION);
                 for(int i = 0; i < dimensionEntry.size(); i++){
                     DynamicObject entry = dimensionEntry.get(i);
                     String dimNum = entry.getDynamicObject("dimension").getString("number");
                     if(Objects.equals(periodNumber, dimNum)) {
                         this.getModel().setValue("dimensionselecttype", " ", i);
                         this.getView().setEnable(Boolean.FALSE, i, "dimensionselecttype");
                         this.getView().setEnable(Boolean.FALSE, i, ENTRY_F_DIMENSIONFIELD_NAME);
                     }
                 }
             } else if(DataSourceTypeEnum.BCM == type || DataSourceTypeEnum.EPM == type) {
                 // For BCM and EPM sources the filter column is hidden whatever was decided above.
                 this.getView().setVisible(Boolean.FALSE, ENTRY_F_DIMCONDITIONDESC);
             }
             // The dimension entry is redrawn here only when a data source is set. Without one,
             // only the visibility changes above apply.
             this.getView().updateView(ENTRY_DIMENSION);
        }
    }

    //取数方式下拉框的可见性
    private void refreshMeasureEntryVisible() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_MEASURE);
        // Collects the select type codes used by the measure rows, ignoring empty ones, so that
        // each type's column can be shown or hidden below.
        Set<String> dimensionselecttypeSet = entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getString("selecttype"))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

        for (SelectTypeEnum value : SelectTypeEnum.values()) {
            if (!dimensionselecttypeSet.contains(value.getCode())) {
                this.getView().setVisible(Boolean.FALSE, value.getShowControlKey());
            }else {
                this.getView().setVisible(Boolean.TRUE, value.getShowControlKey());
            }
        }
        this.getView().updateView(ENTRY_MEASURE);
    }

    /**
     * 维度映射自动匹配：仅处理对应数据源维度为空的行，匹配到唯一字段才赋值
     * matchModel  匹配模式，如 autoMatch、matchImport
     */
    private void matchDimensionEntry(String matchModel) {
        // The schema is built from the form entity with its rows, so matching sees the values
        // already on screen. The mode string is passed on to the schema's matching.
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
        syncSchema.setMatchModel(matchModel);

        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(ENTRY_DIMENSION);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            // Rows with select type "1" whose source field is blank are the only ones touched.
            // Rows the user has already mapped keep their values.
            if (Objects.equals(model.getValue("dimensionselecttype", rowIndex), "1") &&
                    StringUtils.isBlank(model.getValue(ENTRY_F_DIMENSIONFIELD, rowIndex))) {
                Long dimensionId = (Long) model.getValue("dimension_id", rowIndex);
                Map<String, String> matchFields = syncSchema.matchFields(dimensionId);
                //映射转换关系
                model.setValue("mappingrelationship", null, rowIndex);
                //默认值
                model.setValue(ENTRY_F_DIM_DEFAULT_VALUE, null, rowIndex);
                model.setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, null, rowIndex);
                //匹配到唯一字段才赋值
                if (matchFields.size() == 1) {
                    for (Map.Entry<String, String> entry : matchFields.entrySet()) {
                        model.setValue(ENTRY_F_DIMENSIONFIELD, entry.getKey(), rowIndex);
                        model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, entry.getValue(), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 指标映射自动匹配
     */
    private void matchImportMeasureEntry() {
        // Rows for which the schema finds a measure field get select type MEASUREFIELD and that
        // field. Rows without a match are left unchanged.
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));

        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(ENTRY_MEASURE);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Long measureId = (Long) model.getValue("measure_id", rowIndex);
            Object measurefield = syncSchema.matchMeasureField(measureId);
            if (measurefield!=null) {
                getModel().setValue("selecttype", SelectTypeEnum.MEASUREFIELD.getCode(), rowIndex);
                getModel().setValue("measurefield", measurefield, rowIndex);
            }
        }
    }

    /**
     * 弹出对话框：选择数据源的维度字段（对应分析模型维度）
     */
    private void showSelectSourceDimensionDialog() {
        // Read without a row index, so the value comes from the current dimension row. The dialog
        // lists only source fields that match that dimension.
        Object dimensionPkvalue = getModel().getValue("dimension_id");
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
        Map<String, String> availableField = syncSchema.matchFields(dimensionPkvalue);//需要数据源的维度
        // The current field key is passed along so the dialog can show the present choice.
        FAFSelectFieldDialogPlugin.openBy(this, availableField, (String) getModel().getValue(ENTRY_F_DIMENSIONFIELD), ACTION_SET_SOURCE_DIMENSIONFIELD);
    }

    /**
     * 弹出对话框：维度过滤
     */
    private void showDimensionConditionDialog() {
        Object value = getModel().getValue(ENTRY_F_DIMENSIONFIELD_NAME);
        // A filter can only be built once a source dimension is chosen.
        if (StringUtils.isBlank(value)) {
            getView().showTipNotification(ResManager.loadKDString("请输入数据源维度。", "FAFSyncDataSchemaEdit_18",
                    "macc-faf-formplugin",new Object[0]));
            return;
        }

        TagTextFiledData data = new TagTextFiledData(ENTRY_F_DIMCONDITIONDESC, ENTRY_F_DIMCONDITIONVAL)
                .pickValue(getModel(), ENTRY_DIMENSION);
        // The model id travels in the dialog parameters because the filter dialog needs the
        // analysis model.
        data.getParams().put("model", getModel().getValue("analysismodel_id"));//维度过滤的时候，需要及时知道模型的id
        //采用取数规则条件过滤的对话框
        SyncDataConditionDialogPlugin.openBy(this, data, ACTIONID_SET_VALUE_BYDIALOG);
    }

    /**
     * 弹出对话框：选择数据源的指标字段
     */
    private void showSelectSourceMeasureDialog() {
        // With no data source nothing opens. A list is offered only for BIZVOUCHER sources, and
        // other source types open nothing here.
        Object datasourcePkvalue =  getModel().getValue("datasource_id");
        if (datasourcePkvalue==null){
            return;
        }
        DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(datasourcePkvalue);
        if (DataSourceTypeEnum.BIZVOUCHER==dataSource.getType()) {
            FAFSelectFieldDialogPlugin.openBy(this, DataSyncBusinessHelper.getAIasstacttypeMeasureFields() ,
                    (String) getModel().getValue("dimmeasurefield"), ACTION_SET_SOURCE_MEASUREFIELD);
        }
    }


    /**
     * 校验 分析模型、数据源 是否匹配，不匹配时提示并返回false
     */
    private boolean validateAnaModelAndDataSource() {
        DynamicObject dataSource = (DynamicObject)this.getModel().getValue(FIELD_DATASOURCE);
        DynamicObject analysisModel = (DynamicObject)this.getModel().getValue(FIELD_MODEL);
        if (dataSource!=null && analysisModel!=null){
            // With either value missing there is nothing to check and the method returns true. Any
            // exception from the check counts as a mismatch.
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(false));
            try {
                syncSchema.validModelMatchDataSource();
            } catch (Exception ex) {
                logger.info("faf-sync-data: schema_edit", ex);
                getView().showTipNotification(ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 动态更新 维度、指标单据体分录中的comboField
     */
    private void resetEntryMeasureSelectSetting() {
        // Combo items are set on the controls, not stored with the data, so they have to be set
        // again after each load, copy and data source change.
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(getModel().getDataEntity(true));
        ComboEdit selectTypeCombo = this.getControl("selecttype");
        selectTypeCombo.setComboItems(syncSchema.getSelectTypeComboItems());
        ComboEdit measureFieldCombo = this.getControl("measurefield");
        measureFieldCombo.setComboItems(syncSchema.matchMeasureFields());
    }

    /**
     * 根据分析模型的纬度、指标 初始化维度、指标分录行
     * 1.补齐缺少的维度、指标分录行
     * 2.设置维度分录的默认值名称（dimdefaultvaluename)、数据源维度名称（dimensionfieldname)
     * 3.设置指标分录的数据源指标名称（dimmeasurefieldname)
     */
    private void initDimensinMeasureEntryRow() {
        Object modelObj = getModel().getValue(FIELD_MODEL);
        Object datasourceObj = getModel().getValue(FIELD_DATASOURCE);

        // Rows are completed only when a model and a data source are both set.
        if (modelObj!=null && datasourceObj!=null){
            IDataModel model = getModel();
            // Init mode keeps the row creation and name writes below from firing the entry field
            // change handlers.
            model.beginInit();
            DynamicObject dataEntity=getModel().getDataEntity(true);
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(dataEntity);
            DataSyncModel syncModel = syncSchema.getSyncModel();
            //初始化维度分录行
            DynamicObjectCollection dimensionEntry = syncModel.getDimensionEntry();
            // Only model dimensions not already mapped get a new row. For example, a model with 5
            // dimensions and a scheme holding 3 of them gains 2 rows at the end.
            Set<Long> dimensionId = syncSchema.getDimensionMapEntry().stream()
                    .map(dimensionMapRow -> dimensionMapRow.getLong("dimension_id"))
                    .collect(Collectors.toSet());
            for (DynamicObject object : dimensionEntry) {
                DynamicObject dimension = object.getDynamicObject("dimension");
                if (dimensionId.contains(dimension.getLong("id"))){
                    continue;
                }
                int row = model.createNewEntryRow(ENTRY_DIMENSION);
                model.setValue("dimension", dimension, row);
            }
            //初始化指标分录行
            DynamicObjectCollection measureEntry = syncModel.getMeasureEntry();
            Set<Long> measureSet = syncSchema.getMeasureMapEntry().stream()
                    .map(measureMapRow -> measureMapRow.getLong("measure_id"))
                    .collect(Collectors.toSet());
            for (DynamicObject dynamicObject : measureEntry){
                DynamicObject measure =dynamicObject.getDynamicObject("measure");
                if (measureSet.contains(measure.getLong("id"))){
                    continue;
                }
                int row = model.createNewEntryRow(ENTRY_MEASURE);
                model.setValue("measure", measure, row);
            }

            //对应数据源维度 设置名称
            Map<String, String> allAvailableField = syncSchema.matchFields(null);//需要数据源的维度
            //初始化维度分录的默认值
            List<DataSyncDimension> dimensionList = syncSchema.getSettingSyncDimensionList();
            // Index i of the setting dimension list is used as the dimension entry row index, so
            // that list is expected to follow the entry row order.
            for (int i = 0; i < dimensionList.size(); i++) {
                DataSyncDimension syncDimension = dimensionList.get(i);
                String defaultValueText = syncDimension.getDefaultValueText();
                if (StringUtils.isNotEmpty(defaultValueText)) {
                    getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, defaultValueText, i);
                }
                String numberKey = (String) model.getValue(ENTRY_F_DIMENSIONFIELD, i);
                //未匹配到名称时使用字段标识作为名称
                model.setValue(ENTRY_F_DIMENSIONFIELD_NAME,
                        allAvailableField.getOrDefault(numberKey, numberKey), i);
            }
            //指标分录的数据源维度名称
            Map<String, String> measureDimensionFields = DataSyncBusinessHelper.getAIasstacttypeMeasureFields();
            if (!measureDimensionFields.isEmpty()) {
                int mRowCount = model.getEntryRowCount(ENTRY_MEASURE);
                for (int i = 0; i < mRowCount; i++) {
                    String value = (String) model.getValue("dimmeasurefield", i);
                    if (StringUtils.isNotBlank(value)) {
                        model.setValue(ENTRY_F_DIMMEASURE_FIELDNAME,
                                measureDimensionFields.getOrDefault(value, value), i);
                    }
                }
            }
            model.endInit();
        }
    }

    /**
     * Everything downstream of the analysis system is cleared, because the model, data source and
     * mappings all belong to the old system.
     */
    private void changeModel(DynamicObject model){
        IDataModel dataModel = getModel();
        dataModel.setValue(FIELD_MODEL, null);
        dataModel.setValue(FIELD_DATASOURCE, null);
        dataModel.deleteEntryData(ENTRY_DIMENSION);
        dataModel.deleteEntryData(ENTRY_MEASURE);
        if (model == null) {
            dataModel.setValue("bizapp", null);
        } else {
            // The application is reset to the modulerange of the new system's setting, or to null
            // when the system is cleared.
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(model.getPkValue());
            dataModel.setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }

    /**
     * 取数规则条件过滤
     */
    private void showCondition() {
        DynamicObject dataSource = (DynamicObject) getModel().getValue(FIELD_DATASOURCE);
        if (dataSource == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "FAFSyncDataSchemaEdit_3",
                    "macc-faf-formplugin",new Object[0]));
            return;
        }
        int rowCount = getModel().getEntryRowCount(ENTRY_MEASURE);
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
        // A current row is required. With no rows, or no focused row, nothing opens.
        if (rowCount > 0 && currentRowIndex > -1) {
            String conditionJson = (String) getModel().getValue("condition_tag", currentRowIndex);
            String entityNumber = FAFDataSourceConfigHelper.queryEntityById(dataSource.getPkValue());
            //取数规则中字段节点
            String fieldNodeJson = this.getPageCache().get(PAGE_FIELDNODE);
            if (StringUtils.isBlank(fieldNodeJson)){
                fieldNodeJson = GetValByConditionFormPlugin.fieldNode(entityNumber,true);
                this.getPageCache().put(PAGE_FIELDNODE,fieldNodeJson);
            }
            GetValByConditionFormPlugin.openForm(conditionJson, entityNumber,fieldNodeJson, this, ACTION_SET_MEASURECONDITION);
        }
    }


    /**
     * 弹出对话框：默认值填值
     */
    private void showDefaultValueSelectPage() {
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(getModel().getValue("analysismodel_id"));
        DataSyncDimension syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(
                getModel().getValue("dimension_id", rowIndex));
        Object defaultVal = getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, rowIndex);
        // The dimension type chooses the editor. Basedata-like types open an F7 list, while other,
        // date and enum types open the default value filling page, whose result comes back as
        // "NonBaseDataDimension".
        switch (syncDimension.getDimensiontype()) {
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD:
                // The current default value is passed as the preselected primary key, together
                // with the dimension's own filter.
                openF7setDefaultValue(syncModel.getEntitynumber(), syncDimension.getNumber(), defaultVal, syncDimension.getQFilter());
                break;
            case OTHER:
                String text = (String) getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE,
                        getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultText(text));
                break;
            case DATE:
                Date date = null;
                try {
                    String dateStr = (String) getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE,
                            getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                    if (StringUtils.isNotBlank(dateStr)) {
                        // The stored text must match yyyy-MM-dd. Anything else raises a business
                        // exception instead of opening the page, while blank text opens it with no
                        // date.
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                    }
                } catch (ParseException e) {
                    throw new KDBizException(
                            ResManager.loadKDString("时间格式解析错误", "FAFSyncDataSchemaEdit_10",
                                    "macc-faf-formplugin",new Object[0]));
                }
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultDate(date));
                break;
            case DENUMS:
                String comboValue = (String) getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE,
                        getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                DynamicObject comboDimension =  (DynamicObject) getModel().getValue("dimension",
                        getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                // Enum values map to titles in entry order. If a value occurs twice, the first
                // title wins.
                LinkedHashMap<String, String> comboEnumMap = comboDimension.getDynamicObjectCollection("entryentityenums")
                        .stream().collect(Collectors.toMap(dy -> dy.getString("value"),
                                dy -> dy.getString("title"), (o1, o2) -> o1, LinkedHashMap::new));
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultCombo(comboValue, comboEnumMap));
                break;
            default: // 其他类型的维度暂时不能设置默认值
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFSyncDataSchemaEdit_11",
                        "macc-faf-formplugin",new Object[0]));
        }
    }

    private void openF7setDefaultValue(String entitynumber, String propName, Object pkId, QFilter qFilter) {
        // The primary key is passed as a String, which matches how dimdefaultvalue is stored.
        ListShowParameter lsp = BaseDataUtil.createFieldF7ShowParameter(entitynumber, propName, false, (String) pkId);
        // 基础资料参照添加维度过滤条件
        if(qFilter != null) {
            // The dimension's filter is added to the list's existing filters rather than replacing
            // them.
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        // This callback id routes the chosen record to the DatabaseOrAssistantDimension branch of
        // closedCallBackSafe.
        lsp.setCloseCallBack(new CloseCallBack(this, "DatabaseOrAssistantDimension"));
        this.getView().showForm(lsp);
    }
}
