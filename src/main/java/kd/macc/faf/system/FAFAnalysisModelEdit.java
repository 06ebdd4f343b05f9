/*
 * Backs the edit form of an analysis model, where a user picks dimensions and measures into two
 * entry grids and the plugin keeps the model's summary table and its "_d" detail table metadata in
 * step with them. Picking runs itemClick, then beforeF7Select (which filters the list and
 * registers the close callback), then closedCallBack (which validates row count and source system
 * before adding rows). After a successful save, addTableField uses getCustomizedFormBuilderInfo
 * and isMetaNeedRebuild to save the rebuilt entity pages. The page cache carries "reference" from
 * afterBindData to beforeDoOperation, "addmeasure" from getCustomizedFormBuilderInfo to
 * addTableField, and "importPageId" for beforeClosed. setPeriodTypeAndAccountTable derives
 * periodtype and accounttable from the necessity column, and several handlers re-run it after
 * changing dimension rows.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.faf.datareview.FAFDataReview2Plugin;
import kd.macc.faf.engine.task.impl.FAFDataEntityCreateTask;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;
import kd.macc.faf.util.ValidatorTipsUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 分析模型-编辑 FAFAnalysisModelEdit
 */
public class FAFAnalysisModelEdit extends FAFAnalysisModelOperationPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(FAFAnalysisModelEdit.class);
    // 重构元数据按钮
    private static final String ACTION_REBUILD = "rebuild";
    /**
     * Hidden header field that receives the base entity id of the account dimension
     * ("bd_accounttable" or "pa_accounttype") in setPeriodTypeAndAccountTable. afterBindData also
     * locks it when the model is referenced.
     */
    private static final String ITEMCLASS_TYPEFIELD = "itemclasstypefield";
    /**
     * Keys that a summary table entity must contain. If any of them is missing,
     * rebuildMetaAndFields reports the summary table as needing a rebuild. The static block adds
     * nine keys, which fits the initial capacity of 10.
     */
    private static final Set<String> COLLECTEXTRAFIELDS = new HashSet<>(10);
    /**
     * Keys a detail table entity must contain. The static block builds this as a copy of
     * COLLECTEXTRAFIELDS and then adds seven more, giving sixteen keys, so adding detail keys
     * never changes the summary set.
     */
    private static final Set<String> DETAILEXTRAFIELDS;

    static {
        // 增量汇总额外字段
        COLLECTEXTRAFIELDS.add("del");
        COLLECTEXTRAFIELDS.add("collectstatus");
        COLLECTEXTRAFIELDS.add("createtime");
        COLLECTEXTRAFIELDS.add("operationstatus");
        COLLECTEXTRAFIELDS.add("offstatus");
        COLLECTEXTRAFIELDS.add("datastatus");
        COLLECTEXTRAFIELDS.add("importbatch");
        COLLECTEXTRAFIELDS.add("situationtype");
        COLLECTEXTRAFIELDS.add("dimhash");

        // 增量明细额外字段(在COLLECTEXTRAFIELDS基础上增加)
        DETAILEXTRAFIELDS = new HashSet<>(COLLECTEXTRAFIELDS);
        DETAILEXTRAFIELDS.add("createstamp");
        DETAILEXTRAFIELDS.add("summaryid");
        DETAILEXTRAFIELDS.add("sourceformid");
        DETAILEXTRAFIELDS.add("sourcebillid");
        DETAILEXTRAFIELDS.add("execlogid");
        DETAILEXTRAFIELDS.add("subexeclogid");
        DETAILEXTRAFIELDS.add("execparentbillid");
    }

    /**
     * 注册监听
     *
     * @param evt 监听对象
     */
    @Override
    public void registerListener(EventObject evt) {
        // Item clicks from the two advanced entry toolbars and the main toolbar go to itemClick.
        // Clicks on the two field-name cells go to click, although click acts only on
        // "field_name".
        super.registerListener(evt);
        addItemClickListeners(new String[]{"dim_advcontool", "measure_advcontool", "tbmain"});
        addClickListeners("field_name", "measure_fieldname");
    }

    /**
     * Runs once data is bound. It sets button and field visibility, then locks identity and header
     * fields when a saved model is referenced elsewhere. It recomputes the derived period type and
     * account table, then reapplies the per-row locks that depend on dimension type. The
     * data-changed flag is cleared last so these derived writes do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        setVisible();

        // An id of 0 is an unsaved record, so the reference lookup runs only for saved models.
        Long id = (Long) model.getValue("id");
        if (id != 0 && BaseDataRefrenceHelper.isRefrenced("pa_analysismodel", id)) {
            view.setEnable(Boolean.FALSE, new String[]{"number", "analysis_system", "periodtype",
                    "accounttable", "tablenumber", "tablename", "description", ITEMCLASS_TYPEFIELD});
            // Row index -1 disables the necessity column on every dimension row, not on one row.
            view.setEnable(Boolean.FALSE, -1, new String[]{"necessity_dim"});
            // beforeDoOperation reads this flag to decide whether saved entry rows may be deleted.
            getPageCache().put("reference", "true");
        }

        // The derived periodtype and accounttable values are written in init mode, so the two
        // updateView calls below refresh the grid and the base-info panel by hand.
        model.beginInit();
        setPeriodTypeAndAccountTable();
        model.endInit();

        view.updateView("dimension_entry");
        view.updateView("fs_baseinfo");
        // Per-row enable state is set from each dimension's type, so the rules in
        // setEntryRowDisable are reapplied after the rows are refreshed.
        setEntryRowDisable();

        //绑定时，重置数据变更点
        model.setDataChanged(Boolean.FALSE);
    }

    /**
     * Toggles form elements from the table state. When tablenumber has text, the create-table
     * button is hidden. Otherwise the table number and name fields are hidden. The rebuild button
     * is shown only when a table exists and its metadata fails the check in rebuildMetaAndFields.
     */
    private void setVisible() {
        IFormView view = this.getView();

        if (StringUtils.isNotEmpty(this.getModel().getValue("tablenumber").toString())) {
            view.setVisible(Boolean.FALSE, new String[]{"create_table"});
        } else {
            view.setVisible(Boolean.FALSE, "tablename", "tablenumber");
        }
        view.setVisible(Boolean.FALSE, new String[]{"dim_mulbase", "measure_mulbase"});
        view.setVisible(Boolean.FALSE, new String[]{ITEMCLASS_TYPEFIELD});

        // 有对应的模型表才显示重构元数据
        Object tableNumber = this.getModel().getValue("tablenumber");
        if (tableNumber == null || "".equals(tableNumber.toString())) {
            // 如果模型表不存在，则隐藏重构按钮
            view.setVisible(Boolean.FALSE, ACTION_REBUILD);
        } else {
            // Passing false makes rebuildMetaAndFields only check, never rebuild. A true result
            // (both entities present with all required keys) hides the rebuild button, and a false
            // result shows it.
            boolean exist = rebuildMetaAndFields(false);
            // 如果模型表的增量汇总表或增量明细表的元数据不符合新版本的要求，则不隐藏重构按钮
            view.setVisible(!exist, ACTION_REBUILD);
        }
    }

    /**
     * @param rebuild 是否在需要时重构元数据
     * @return true代表存在元数据，且满足新版本字段要求；false代表元数据不存在，或者元数据不满足新版本字段要求
     * <p>
     * <p>
     * 需要重构元数据的场景：
     * 1.元数据不存在,实体不存在，或者主实体内置字段不存在
     */
    public boolean rebuildMetaAndFields(boolean rebuild) {
        // Starts as true and is set to false by any failing check. Both the summary check and the
        // detail check always run, so a single call with rebuild=true can rebuild both tables.
        // Each table takes one of three outcomes: metadata missing, fields missing, or passing.
        boolean result = true;
        IDataModel model = this.getModel();
        Object tableNumber = this.getModel().getValue("tablenumber");
        // With no table number there is nothing to check, so this returns true and the rebuild
        // button stays hidden.
        if (tableNumber == null || StringUtils.isEmpty(tableNumber.toString())) {
            return result;
        }
        // 汇总表
        String inputTableNumber = tableNumber.toString();
        String inputTableName = model.getValue("tablename").toString();
        // Loaded from the database by the form's id, so the rebuild works from the saved model
        // rather than from unsaved edits on the page.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(model.getValue("id"), "pa_analysismodel");

        // When checkNumber finds the built entity number, the branch inspects its fields.
        // Otherwise the branch logs that the metadata is missing.
        if (MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(inputTableNumber))) {
            // Building the info also adds fields for dimensions and measures that the entity
            // lacks. It may store "addmeasure" in the page cache, even when this method is only
            // checking.
            CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(model, inputTableNumber, inputTableName);
            List<EntityItem<?>> items = builderInfo.getEntityMeta().getItems();
            // When the entity has no item list, the field check is skipped and the summary table
            // counts as passing.
            if (items != null) {
                Set<String> infoKeys = items.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
                //不满足新版本字段要求
                if (!infoKeys.containsAll(COLLECTEXTRAFIELDS)) {
                    // Reached when any required key is missing. For example, an entity whose keys
                    // include everything except "dimhash" fails containsAll and lands here.
                    logger.info("MACC-FAF:summary sheet need rebuild, field missing!");
                    if (rebuild) {
                        // For the summary table the flag after the name is false (the detail calls
                        // pass true). The last flag is FALSE when the entity exists and TRUE in
                        // the metadata-missing branch below.
                        IDataMapEntry<FAFSyncLogStatusEnum, String> ans = FAFDataEntityCreateTask.rebuildMeta(analysisModel, inputTableNumber, inputTableName, false, Boolean.FALSE);
                        showRebuildMessage(ans.getKey(), inputTableNumber);
                    }
                    result = false;
                }
            }
        } else {
            logger.info("MACC-FAF:summary sheet need rebuild, Meta missing!");
            if (rebuild) {
                IDataMapEntry<FAFSyncLogStatusEnum, String> ans = FAFDataEntityCreateTask.rebuildMeta(analysisModel, inputTableNumber, inputTableName, false, Boolean.TRUE);
                showRebuildMessage(ans.getKey(), inputTableNumber);
            }
            result = false;
        }

        // 明细表
        String tableNumber_dtl = inputTableNumber + "_d";
        // 明细表名称：汇总表名称_明细表
        String inputTableName_dtl = String.format(ResManager.loadKDString("%s_明细表", "FAFDataEntityCreateTask_15", "macc-faf-common"), inputTableName);
        // The detail table number is the summary number plus "_d" (for example "t01" gives
        // "t01_d"). Its name comes from the localized template with the summary name inserted.
        if (MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber_dtl))) {
            CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(model, tableNumber_dtl, inputTableName_dtl);
            List<EntityItem<?>> items = builderInfo.getEntityMeta().getItems();
            if (items != null) {
                Set<String> infoKeys = items.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
                //不满足新版本字段要求
                if (!infoKeys.containsAll(DETAILEXTRAFIELDS)) {
                    // The check uses the larger detail key set, so a detail entity that lacks only
                    // "createstamp" still counts as outdated.
                    logger.info("MACC-FAF:detail sheet need rebuild, field missing!");
                    if (rebuild) {
                        IDataMapEntry<FAFSyncLogStatusEnum, String> ans = FAFDataEntityCreateTask.rebuildMeta(analysisModel, tableNumber_dtl, inputTableName_dtl, true, Boolean.FALSE);
                        showRebuildMessage(ans.getKey(), tableNumber_dtl);
                    }
                    result = false;
                }
            }
        } else {
            logger.info("MACC-FAF:detail sheet need rebuild, Meta missing!");
            if (rebuild) {
                IDataMapEntry<FAFSyncLogStatusEnum, String> ans = FAFDataEntityCreateTask.rebuildMeta(analysisModel, tableNumber_dtl, inputTableName_dtl, true, Boolean.TRUE);
                showRebuildMessage(ans.getKey(), tableNumber_dtl);
            }
            result = false;
        }
        // True only when both tables exist with all of their required keys, or when there is no
        // table number.
        return result;
    }

    /**
     * Only SUCCESS and FAILURE show a notification, naming the built entity number. Any other
     * status shows nothing.
     */
    private void showRebuildMessage(FAFSyncLogStatusEnum statusEnum, String tableNumber) {
        switch (statusEnum) {
            case SUCCESS:
                getView().showSuccessNotification(String.format(ResManager.loadKDString("模型：%s重构元数据成功。"
                        , "FAFAnalysisModelEdit_31", "macc-faf-formplugin"), AnalysisModelUtil.buildEntityNumber(tableNumber)));

                break;
            case FAILURE:
                getView().showErrorNotification(String.format(ResManager.loadKDString("模型：%s重构元数据失败。"
                        , "FAFAnalysisModelEdit_32", "macc-faf-formplugin"), AnalysisModelUtil.buildEntityNumber(tableNumber)));
            default:
                break;
        }
    }

    /**
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // For a new record opened with a non-null, non-zero "analysis_system" custom parameter,
        // this presets that system, turns on the new list filter and sets the default marks.
        // Otherwise the record stays blank.
        IFormView view = this.getView();
        // The custom parameter is cast to Long, so the opener must pass the id as a Long.
        Long anaSystemId = (Long) view.getFormShowParameter().getCustomParam("analysis_system");
        if (anaSystemId != null && anaSystemId != 0) {
            this.getModel().setValue("analysis_system", anaSystemId);
            this.getModel().setValue("isnewlistfilter", Boolean.TRUE);
            this.getModel().setValue("marks", ModelMarks.defaultMarks());
        }
    }

    /**
     * Dispatches toolbar items by key. "add_dim" and "add_measure" both need an analysis system
     * first. They register this plugin as the F7 listener on the hidden multi-select field and
     * click it programmatically, so beforeF7Select filters the list and closedCallBack receives
     * the picks.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKy = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object analysisSystem = model.getValue("analysis_system");

        switch (operationKy) {
            case "add_dim":
                if (analysisSystem == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFAnalysisModelEdit_0", "macc-faf-formplugin"));
                    return;
                }
                BasedataEdit edit = this.getControl("dim_mulbase");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                break;
            case "add_measure":
                if (analysisSystem == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFAnalysisModelEdit_0", "macc-faf-formplugin"));
                    return;
                }
                edit = this.getControl("measure_mulbase");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                break;
            // Opens a modal preview with one label per chosen column. For example, a dimension
            // named "Org" with field_name "编号,名称" gives the labels "Org编号" and "Org名称".
            case "preview_model":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("pa_preview_model");

                int dimEntryCount = model.getEntryRowCount("dimension_entry");
                int measureEntryCount = model.getEntryRowCount("measure_entry");
                // The capacity is only a starting size; rows with several fields add more labels.
                List<String> hadSelectFields = new ArrayList<>(dimEntryCount + measureEntryCount);
                for (int i = 0; i < dimEntryCount; i++) {
                    String fieldNames = model.getValue("field_name", i).toString();
                    // 维度名称
                    String dimName = ((DynamicObject) model.getValue("dimension", i)).getString("name");
                    // A dimension row with no chosen field falls back to the localized "<name>编号"
                    // and "<name>名称" labels.
                    if (StringUtils.isEmpty(fieldNames)) {
                        hadSelectFields.add(String.format(ResManager.loadKDString("%s编号", "FAFAnalysisModelEdit_1", "macc-faf-formplugin"), dimName));
                        hadSelectFields.add(String.format(ResManager.loadKDString("%s名称", "FAFAnalysisModelEdit_2", "macc-faf-formplugin"), dimName));
                    } else {
                        String[] fieldNameArray = fieldNames.split(",");
                        for (String fieldName : fieldNameArray) {
                            hadSelectFields.add(dimName + fieldName);
                        }
                    }

                }
                for (int i = 0; i < measureEntryCount; i++) {
                    String fieldNames = model.getValue("measure_fieldname", i).toString();
                    String measureName = ((DynamicObject) model.getValue("measure", i)).getString("name");
                    // Measure rows have no fallback. Splitting an empty string yields one empty
                    // element, so such a row adds just the measure name.
                    String[] fieldNameArray = fieldNames.split(",");
                    for (String fieldName : fieldNameArray) {
                        hadSelectFields.add(measureName + fieldName);
                    }
                }
                parameter.setCustomParam("had_selectField", hadSelectFields);
                parameter.setShowTitle(false);
                view.showForm(parameter);
                break;
            case "create_table":
                showCreateTable();
                break;
            case "viewdata":
                showViewData();
                break;
            // Rebuilds whatever failed the check, then re-evaluates visibility so the button hides
            // once both tables pass.
            case ACTION_REBUILD:
                rebuildMetaAndFields(true);
                setVisible();
                break;
            default:
                break;
        }
    }

    /**
     * The two row-delete operations go to the else-branch only when the model has a table number
     * or is flagged as referenced. Every other operation, and deletes on an unreferenced model
     * without a table, takes the first branch. Within the first branch only "save" is checked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        String key = ((FormOperate) args.getSource()).getOperateKey();

        if (!("deleteentry_dim".equals(key) || "deleteentry_measure".equals(key)) ||
                (!StringUtils.isNotEmpty(this.getModel().getValue("tablenumber").toString())) && !"true".equals(this.getPageCache().get("reference"))) {
            // Save is blocked at the first dimension row that has no field_number_tag and whose
            // dimension type is DATABASE, ASSISTANTDATA or PERIOD. The message uses a 1-based row
            // number, so the third row reads "第3行".
            if ("save".equals(key)) {
                int entryRowCount = model.getEntryRowCount("dimension_entry");
                for (int i = 0; i < entryRowCount; i++) {
                    String fieldNumber = (String) model.getValue("field_number_tag", i);
                    if (StringUtils.isEmpty(fieldNumber)) {
                        DynamicObject dimension = (DynamicObject) model.getValue("dimension", i);
                        if (dimension != null) {
                            String dimensionType = dimension.getString("dimensiontype");
                            if (DimensionTypeEnum.DATABASE.getCodeString().equals(dimensionType)
                                    || DimensionTypeEnum.ASSISTANTDATA.getCodeString().equals(dimensionType)
                                    || DimensionTypeEnum.PERIOD.getCodeString().equals(dimensionType)) {
                                this.getView().showTipNotification(String.format(
                                        ResManager.loadKDString("第%d行请选择字段。", "FAFAnalysisModelEdit_24", "macc-faf-formplugin"), i + 1));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            // Restricts the delete to rows not yet saved, and lists the saved rows in a message.
            String controlKey;
            String rowIdKey;
            String messageEntry;

            if ("deleteentry_dim".equals(key)) {
                controlKey = "dimension_entry";
                rowIdKey = "dimension_entry.id";
                messageEntry = ResManager.loadKDString("维度", "FAFAnalysisModelEdit_4", "macc-faf-formplugin");
            } else {
                controlKey = "measure_entry";
                rowIdKey = "measure_entry.id";
                messageEntry = ResManager.loadKDString("度量", "FAFAnalysisModelEdit_5", "macc-faf-formplugin");
            }
            EntryGrid entryGrid = this.getControl(controlKey);
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> canCancelRow = new ArrayList<>(selectRows.length);
            StringBuilder messageStringBuilder = new StringBuilder();
            for (int selectRow : selectRows) {
                // An entry id of 0L marks a row that has not been saved, so it stays deletable.
                // Saved rows are collected as 1-based numbers joined by "、".
                if (model.getValue(rowIdKey, selectRow).equals(0L)) {
                    canCancelRow.add(selectRow);
                } else {
                    messageStringBuilder.append(selectRow + 1).append("、");
                }
            }
            // If every selected row is saved, the delete is cancelled. Otherwise only the unsaved
            // rows are reselected so the delete removes just those, with focus on the first. For
            // example, a selection of 0, 2 and 5 with row 2 saved becomes a selection of 0 and 5,
            // and the message lists "3".
            if (canCancelRow.isEmpty()) {
                args.setCancel(true);
            } else {
                // Converts the boxed row list into the int[] that selectRows takes.
                int[] integers = Arrays.stream(canCancelRow.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
                entryGrid.selectRows(integers, integers[0]);
            }
            // The trailing "、" is dropped. An empty tablenumber picks the message about the model
            // being referenced; otherwise the message says table fields already exist.
            if (messageStringBuilder.length() > 0) {
                if (StringUtils.isEmpty(this.getModel().getValue("tablenumber").toString())) {
                    this.getView().showMessage(String.format(
                            ResManager.loadKDString("由于分析模型存在引用，已保存的第%1$s行%2$s不可删除。", "FAFAnalysisModelEdit_6", "macc-faf-formplugin"),
                            messageStringBuilder.substring(0, messageStringBuilder.length() - 1), messageEntry));
                } else {
                    this.getView().showMessage(String.format(
                            ResManager.loadKDString("第%1$s行%2$s已创建对应的模型表字段，不可删除。", "FAFAnalysisModelEdit_7", "macc-faf-formplugin"),
                            messageStringBuilder.substring(0, messageStringBuilder.length() - 1), messageEntry));
                }
            }
        }

    }

    /**
     * After a successful save, this refreshes the parent page and then syncs the table metadata
     * through addTableField. After a dimension row delete, it recomputes periodtype and
     * accounttable, since the removed row may have held the period or account necessity.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            //触发刷新父页面
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
            addTableField();
        } else if ("deleteentry_dim".equals(operateKey)) {
            setPeriodTypeAndAccountTable();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String changeName = e.getProperty().getName();
        switch (changeName) {
            // Each necessity value may sit on only one dimension row. Giving a row a value clears
            // the same value on every other row, then the derived header fields are recomputed in
            // init mode. Clearing a row's value clears the header field tied to its old value.
            case "necessity_dim":
                // Only the first entry of the change set is read.
                ChangeData changeSet = e.getChangeSet()[0];
                if (changeSet.getNewValue() != null && !"".equals(changeSet.getNewValue())) {
                    model.beginInit();
                    int rowIndex = changeSet.getRowIndex();
                    String newValue = changeSet.getNewValue().toString();
                    int entryRowCount = model.getEntryRowCount("dimension_entry");
                    for (int i = 0; i < entryRowCount; i++) {
                        if (rowIndex != i) {
                            Object value = model.getValue("necessity_dim", i);
                            // The comparison uses String.equals, so only stored values that are
                            // the same string as the new value are cleared.
                            if (newValue.equals(value)) {
                                model.setValue("necessity_dim", null, i);
                            }
                        }
                    }
                    setPeriodTypeAndAccountTable();
                    model.endInit();

                    this.getView().updateView("dimension_entry");
                    this.getView().updateView("fs_baseinfo");
                    setEntryRowDisable();
                } else {
                    // When the account necessity is removed, accounttable is cleared. When the
                    // period necessity is removed, periodtype is cleared. Other old values change
                    // nothing.
                    if (DimensionNecessityEnum.ACCOUNT.getCode().equals(changeSet.getOldValue())) {
                        model.setValue("accounttable", null);
                    } else if (DimensionNecessityEnum.PERIOD.getCode().equals(changeSet.getOldValue())) {
                        model.setValue("periodtype", null);
                    }
                }
                break;
            // Clearing field_name also clears the paired field_number_tag on the same row. The
            // save check in beforeDoOperation then sees that row as having no field.
            case "field_name":
                if (e.getChangeSet() != null && StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                    model.setValue("field_number_tag", null, e.getChangeSet()[0].getRowIndex());
                }
                break;
            // The F7 lists are filtered by analysis system, so changing the system discards every
            // chosen dimension and measure and the hidden multi-select values.
            case "analysis_system":
                model.deleteEntryData("dimension_entry");
                model.deleteEntryData("measure_entry");
                model.setValue("dim_mulbase", null);
                model.setValue("measure_mulbase", null);
                break;
            default:
                break;
        }
    }

    /**
     * Clicking a dimension's field cell opens a field picker for the current row. The available
     * fields map fieldnumber to fieldname from the dimension's own field entries, and the map is
     * null when that list is empty. The row's current tags are sent as the preselection, and the
     * result returns to "dim_fieldselect_popup_callback".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "field_name":

                int dimensionEntryIndex = model.getEntryCurrentRowIndex("dimension_entry");
                DynamicObjectCollection dynamicObjects = ((DynamicObject) model
                        .getValue("dimension", dimensionEntryIndex)).getDynamicObjectCollection("dimensionentryentity");
                Map<String, String> availableField = null;
                if (!dynamicObjects.isEmpty()) {
                    availableField = new HashMap<>(dynamicObjects.size());
                    for (DynamicObject dynObject : dynamicObjects) {
                        availableField.put(dynObject.getString("fieldnumber"), dynObject.getString("fieldname"));
                    }
                }

                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("pa_fieldselectpopup");
                parameter.setCaption(ResManager.loadKDString("请选择字段", "FAFAnalysisModelEdit_8", "macc-faf-formplugin"));
                parameter.setCustomParam("had_selectField", model.getValue("field_number_tag", dimensionEntryIndex));
                parameter.setCustomParam("param_available_field", availableField);
                parameter.setCloseCallBack(new CloseCallBack(this, "dim_fieldselect_popup_callback"));
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    /**
     * A null return (for example, a popup closed without confirming) ends the callback early. Each
     * action id matches either a multi-select property name set as the F7 close callback, or one
     * of the named popup callbacks.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = this.getModel();
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        IFormView view = this.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {
            // Turns the selected list rows into dimension ids and loads those dimensions in one
            // call. The row count limit ("0" = dimension) is checked first, then the source
            // system. A failure shows a tip and adds nothing.
            case "dim_mulbase": {
                Collection<Object> returnCollection = (Collection<Object>) returnData;
                List<Object> primaryKeys = new ArrayList<>(returnCollection.size());
                for (Object selectedRow : returnCollection) {
                    Object primaryKeyValue = ((ListSelectedRow) selectedRow).getPrimaryKeyValue();
                    primaryKeys.add(primaryKeyValue);
                }

                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper
                        .loadFromCache("pa_dimension", "id,number,isdefault,dimensiontype,systemsource",
                                new QFilter("id", "in", primaryKeys).toArray(), "isdefault, id DESC ");

                // Type "0" selects the dimension rules and type "1" the measure rules, in both
                // validators.
                Tuple<Boolean, String> entryCountCheck = validateCountOfEntryBySystemParam(dimensionMap.values(), "0");
                if (!entryCountCheck.item1) {
                    getView().showTipNotification(entryCountCheck.item2);
                    return;
                }

                Tuple<Boolean, String> systemSourceCheck = validateSystemSource(dimensionMap.values(), "0");
                if (!systemSourceCheck.item1) {
                    getView().showTipNotification(systemSourceCheck.item2);
                    return;
                }

                model.beginInit();
                // Default dimensions go to the top and take free necessity values. Every row then
                // gets its locks and a default field, and the header fields are recomputed before
                // the explicit view refresh.
                addDimensionEntryBySelect(dimensionMap);
                setPeriodTypeAndAccountTable();
                model.endInit();

                view.updateView("dimension_entry");
                view.updateView("fs_baseinfo");
                break;
            }
            // Measures pass the same two checks with type "1". Rows are then created in one batch
            // from the selected ids, in selection order, each with the localized "名称" as field
            // name and "name" as field number.
            case "measure_mulbase": {
                Collection<Object> returnCollection = (Collection<Object>) returnData;
                List<Object> primaryKeys = new ArrayList<>(returnCollection.size());
                for (Object selectedRow : returnCollection) {
                    Object primaryKeyValue = ((ListSelectedRow) selectedRow).getPrimaryKeyValue();
                    primaryKeys.add(primaryKeyValue);
                }
                Map<Object, DynamicObject> measureMap = BusinessDataServiceHelper.loadFromCache("pa_measure",
                        "id,systemsource", new QFilter("id", "in", primaryKeys).toArray(), null);

                Tuple<Boolean, String> entryCountCheck = validateCountOfEntryBySystemParam(measureMap.values(), "1");
                if (!entryCountCheck.item1) {
                    getView().showTipNotification(entryCountCheck.item2);
                    return;
                }

                Tuple<Boolean, String> systemSourceCheck = validateSystemSource(measureMap.values(), "1");
                if (!systemSourceCheck.item1) {
                    getView().showTipNotification(systemSourceCheck.item2);
                    return;
                }

                formModel.beginInit();
                TableValueSetter tvs = new TableValueSetter();
                tvs.addField("measure");
                tvs.addField("measure_fieldname");
                tvs.addField("measure_fieldnumber");

                for (Object primaryKey : primaryKeys) {
                    tvs.addRow(new Object[]{primaryKey, ResManager.loadKDString("名称",
                            "FAFAnalysisModelEdit_9", "macc-faf-formplugin"), "name"});
                }
                formModel.batchCreateNewEntryRow("measure_entry", tvs);
                formModel.endInit();
                view.updateView("measure_entry");
                break;
            }
            // The popup returns a map from field number to field name. Both joins iterate that
            // same map, so the n-th name and the n-th number belong together. The values are
            // written straight onto the current row's entry object rather than through setValue,
            // which is why the grid is refreshed by hand.
            case "dim_fieldselect_popup_callback":
                if (closedCallBackEvent.getReturnData() != null) {
                    Map<String, String> selectFields = (Map) closedCallBackEvent.getReturnData();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex("dimension_entry");
                    DynamicObjectCollection dimEntry = model.getEntryEntity("dimension_entry");
                    DynamicObject entry = dimEntry.get(dimensionEntryIndex);
                    entry.set("field_name", StringUtils.join(selectFields.values().toArray(new String[0]), ','));
                    entry.set("field_number_tag", StringUtils.join(selectFields.keySet().toArray(new String[0]), ','));
                    view.updateView("dimension_entry");
                }
                break;
            case "callback_create_table":
                setTableFromReturnData(returnData);
                break;
            default:
                break;
        }
    }


    /**
     * Checks whether the current rows plus the new selection fit the limit taken from the app
     * parameter "dimension_numb" or "measure_numb". A parsed value in 1..max is used as is, a
     * larger value is capped at max, and zero, negatives, null or non-numeric text fall back to
     * the default. Dimensions use a default of 40 and a cap of 80; measures use 10 and 50.
     */
    private Tuple<Boolean, String> validateCountOfEntryBySystemParam(Collection<DynamicObject> entryMap, String type) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
        AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Stream.of("dimension_numb", "measure_numb").collect(Collectors.toSet()));
        Map<String, String> customParameterMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        int currentRowCount;
        String settingValueStr;
        int defaultCount;
        int maxCount;
        String notification;
        switch (type) {
            case "0":
                currentRowCount = this.getModel().getEntryRowCount("dimension_entry");
                settingValueStr = customParameterMap.get("dimension_numb");
                defaultCount = 40;
                maxCount = 80;
                notification = ResManager.loadKDString("分析模型只允许添加%s个维度。", "FAFAnalysisModelEdit_29", "macc-faf-formplugin");
                break;
            case "1":
                currentRowCount = this.getModel().getEntryRowCount("measure_entry");
                settingValueStr = customParameterMap.get("measure_numb");
                defaultCount = 10;
                maxCount = 50;
                notification = ResManager.loadKDString("分析模型只允许添加%s个度量。", "FAFAnalysisModelEdit_30", "macc-faf-formplugin");
                break;
            default:
                throw new KDBizException("Illegal Entry Type In Model");
        }
        // Integer.parseInt(null) also throws NumberFormatException, so a missing parameter takes
        // the default through the catch.
        int entryCount;
        try {
            int settingValue = Integer.parseInt(settingValueStr);
            if (0 < settingValue && settingValue <= maxCount) {
                entryCount = settingValue;
            } else {
                if (settingValue > maxCount) {
                    entryCount = maxCount;
                } else {
                    entryCount = defaultCount;
                }
            }
        } catch (NumberFormatException numberFormatException) {
            entryCount = defaultCount;
        }

        // Example: with 3 measure rows, 8 new picks and the parameter "10", 11 exceeds 10 and the
        // tip reads "only 10". With the dimension parameter "120", the cap of 80 applies.
        if (currentRowCount + entryMap.size() > entryCount) {
            return new Tuple<>(Boolean.FALSE, String.format(notification, entryCount));
        }
        return new Tuple<>(Boolean.TRUE, null);
    }

    /**
     * Accepts a selection whose non-NEW items all come from one import source. When there is none,
     * the selection passes. For BCM and EPM the items must also share a single import model, and
     * measures must additionally map to the same dimension numbers. Other single sources pass.
     */
    private Tuple<Boolean, String> validateSystemSource(Collection<DynamicObject> dynamicObjects, String type) {
        Set<ImportSystemSourceTypeEnum> importSystemSourceTypeEnumSet = new HashSet<>(2);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ImportSystemSourceTypeEnum dynamicObjectSystemSource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
            if (dynamicObjectSystemSource != ImportSystemSourceTypeEnum.NEW) {
                importSystemSourceTypeEnumSet.add(dynamicObjectSystemSource);
            }
        }
        // More than one non-NEW source among the picks is rejected outright.
        if (importSystemSourceTypeEnumSet.size() > 1) {
            return new Tuple<>(Boolean.FALSE, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                    "FAFAnalysisModelEdit_21", "macc-faf-formplugin"));
        } else if (importSystemSourceTypeEnumSet.size() == 0) {
            return new Tuple<>(Boolean.TRUE, "");
        }

        // The set holds exactly one element here, so findFirst always yields it.
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = importSystemSourceTypeEnumSet.stream().findFirst().orElseGet(() -> null);

        // Ids of the selected items that come from an import source; NEW items are left out of the
        // mapping checks.
        List<Object> importPkIds = dynamicObjects.stream().filter((dynamicObject) ->
                        (ImportSystemSourceTypeEnum.NEW != ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"))))
                .map((dynamicObject) -> dynamicObject.get("id"))
                .collect(Collectors.toList());

        switch (importSystemSourceTypeEnum) {
            case BCM:
            case EPM:
                switch (type) {
                    case "0":
                        // Dimensions from BCM or EPM need mappings, and all of their mappings must
                        // name one import model. Having no mappings returns false with an empty
                        // message.
                        DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(importPkIds, importSystemSourceTypeEnum);
                        if (CollectionUtils.isEmpty(dimensionMappings)) {
                            return new Tuple<>(Boolean.FALSE, "");
                        } else {
                            // An example of the rule: mappings naming immodel 7 for every pick
                            // pass, while mappings naming 7 and 8 give the multi-source message.
                            Set<Long> dimensionModelIdSet = dimensionMappings.stream().map((mapping) -> mapping.getLong("immodel")).collect(Collectors.toSet());
                            if (dimensionModelIdSet.size() == 1) {
                                return new Tuple<>(Boolean.TRUE, "");
                            }
                            return new Tuple<>(Boolean.FALSE, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                                    "FAFAnalysisModelEdit_21", "macc-faf-formplugin"));
                        }

                    case "1":
                        // Measures need one import model, as dimensions do, and every measure must
                        // also map to the same list of source dimension numbers. The first measure
                        // group becomes the reference and each later group is compared against it.
                        DynamicObjectCollection measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(importPkIds, importSystemSourceTypeEnum);
                        if (CollectionUtils.isEmpty(measureMappings)) {
                            return new Tuple<>(Boolean.FALSE, "");
                        } else {
                            Set<Long> measureModelIdSet = measureMappings.stream().map((mapping) -> mapping.getLong("immodel")).collect(Collectors.toSet());
                            if (measureModelIdSet.size() != 1) {
                                return new Tuple<>(Boolean.FALSE, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                                        "FAFAnalysisModelEdit_21", "macc-faf-formplugin"));
                            }

                            boolean isConsistent = Boolean.TRUE;
                            // Groups the mappings per measure id, so each list holds one measure's
                            // source dimension numbers.
                            Map<Long, List<DynamicObject>> importMeasureMappingsGroupByMeasureId = measureMappings
                                    .stream()
                                    .collect(Collectors
                                            .groupingBy((mapping) -> mapping.getLong("measure")));

                            List<String> dimNumberOfMeasure = new ArrayList<>();

                            for (Map.Entry<Long, List<DynamicObject>> measureIdMappingsEntry : importMeasureMappingsGroupByMeasureId.entrySet()) {
                                List<DynamicObject> mappingsOfCurrentMeasureId = measureIdMappingsEntry.getValue();
                                List<String> mappingDimNumbersGroupByMeasureId = mappingsOfCurrentMeasureId
                                        .stream()
                                        .map(dy -> dy.getString("entryimdimnumber"))
                                        .collect(Collectors.toList());

                                // The first group seen becomes the reference list. Groups from
                                // groupingBy are never empty, so later groups always reach the
                                // comparison.
                                if(CollectionUtils.isEmpty(dimNumberOfMeasure)){
                                    dimNumberOfMeasure = mappingDimNumbersGroupByMeasureId;
                                } else {
                                    if(mappingDimNumbersGroupByMeasureId.size() != dimNumberOfMeasure.size()){
                                        isConsistent = false;
                                        break;
                                    }
                                    // 比较维度a和维度b是否完全相同

                                    // 首先将传入的两个List拷贝一份，要不然会修改原List，增加出错的概率
                                    List<String> dimNumberOfMeasureCopy = new ArrayList<>(dimNumberOfMeasure);
                                    // 获取两个维度列表的交集，交集如果等于维度列表a，则证明维度列表a内的维度字段在维度列表b内都存在。
                                    dimNumberOfMeasureCopy.retainAll(mappingDimNumbersGroupByMeasureId);
                                    // Same size plus an unchanged size after retainAll means the
                                    // lists hold the same numbers. For example, reference [A,B]
                                    // against [B,A] keeps [A,B] (size 2 = 2, consistent), while
                                    // [A,C] keeps only [A] (1 ≠ 2, inconsistent).
                                    if(dimNumberOfMeasureCopy.size() != mappingDimNumbersGroupByMeasureId.size()){
                                        isConsistent = false;
                                        break;
                                    }
                                }
                            }

                            if(isConsistent){
                                return new Tuple<>(Boolean.TRUE, "");
                            }

                            String message;
                            // The message names either the consolidation system (BCM) or the
                            // budget system (EPM).
                            switch (importSystemSourceTypeEnum) {
                                case BCM:
                                    message = ResManager.loadKDString("同一合并体系下，所选度量的来源维度必须相同，请重新选择。",
                                            "FAFAnalysisModelEdit_22", "macc-faf-formplugin");
                                    break;
                                case EPM:
                                    message = ResManager.loadKDString("同一预算体系下，所选度量的来源维度必须相同，请重新选择。",
                                            "FAFAnalysisModelEdit_23", "macc-faf-formplugin");
                                    break;
                                default:
                                    throw new KDBizException(ResManager.loadKDString("不支持的系统来源类型",
                                            "FAFAnalysisModelEdit_27", "macc-faf-formplugin"));
                            }
                            return new Tuple<>(Boolean.FALSE, message);
                        }
                    // Any type other than "0" or "1" fails for BCM and EPM sources.
                    default:
                        return new Tuple<>(Boolean.FALSE, "");
                }


            default:
                return new Tuple<>(Boolean.TRUE, "");
        }
    }

    /**
     * Adds one dimension row per selected dimension. Default dimensions get a necessity code ("0"
     * for number "org", "1" for "period", "2" otherwise). The code is set only if no existing row
     * already holds it, which keeps one row per necessity. A second pass over all rows sets field
     * locks and fills an empty field with the name field.
     */
    private void addDimensionEntryBySelect(Map<Object, DynamicObject> dynamicObjectMap) {
        Map<Object, String> defaultDimensionPrimaryKeyMap = new HashMap<>(3);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            if (entry.getValue().getBoolean("isdefault")) {
                String number = entry.getValue().getString("number");
                // 默认维度的必要性：组织为0，期间为1，其他为2
                if ("org".equals(number)) {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "0");
                } else if ("period".equals(number)) {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "1");
                } else {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "2");
                }
            }
        }

        // Filled once from the rows present before the insert, and not updated while new rows are
        // added.
        Set<String> existNecessity = new HashSet<>(3);

        int rowCount = this.getModel().getEntryRowCount("dimension_entry");
        for (int i = 0; i < rowCount; i++) {
            Object value = this.getModel().getValue("necessity_dim", i);
            if (value != null) {
                existNecessity.add(value.toString());
            }
        }

        this.getModel().beginInit();
        for (Object primaryKey : dynamicObjectMap.keySet()) {
            String necessity;
            int entryRow;
            // Each default dimension is inserted at index 0, so defaults end up above all existing
            // rows, each new default above the previous one. Other dimensions are appended at the
            // end.
            if ((necessity = defaultDimensionPrimaryKeyMap.get(primaryKey)) != null) {
                entryRow = this.getModel().insertEntryRow("dimension_entry", 0);
            } else {
                entryRow = this.getModel().createNewEntryRow("dimension_entry");
            }
            this.getModel().setValue("dimension", primaryKey, entryRow);
            if (necessity != null && !existNecessity.contains(necessity)) {
                this.getModel().setValue("necessity_dim", necessity, entryRow);
            }
        }


        // Covers every row, old and new, because inserts at index 0 shift existing row indexes.
        rowCount = this.getModel().getEntryRowCount("dimension_entry");
        String fieldName = ResManager.loadKDString("名称", "FAFAnalysisModelEdit_9", "macc-faf-formplugin");

        for (int i = 0; i < rowCount; i++) {
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(((DynamicObject) this.getModel()
                    .getValue("dimension", i)).get("dimensiontype").toString());

            // Lock rules match setEntryRowDisable: OTHER and DENUMS lock both the field and the
            // necessity, ASSISTANTDATA locks only the necessity, and DATE locks only the field.
            if (DimensionTypeEnum.OTHER == dimensionType || DimensionTypeEnum.DENUMS == dimensionType) {
                // 文本和枚举类型的，字段不能填写值
                this.getView().setEnable(Boolean.FALSE, i, "field_name", "necessity_dim");
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
            } else if (DimensionTypeEnum.DATE == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "field_name");
            }

            // The default is set only when the dimension's own field list has an entry whose
            // fieldnumber is "name" and whose fieldname equals the localized "名称". Otherwise the
            // field stays empty.
            if (this.getModel().getValue("field_name", i) == null
                    || StringUtils.isEmpty(this.getModel().getValue("field_name", i).toString())) {
                // 未选择底表字段，默认选中名称
                DynamicObjectCollection dimensions = ((DynamicObject) this.getModel().getValue("dimension", i))
                        .getDynamicObjectCollection("dimensionentryentity");
                for (DynamicObject dim : dimensions) {
                    if ("name".equals(dim.getString("fieldnumber")) && fieldName.equals(dim.getString("fieldname"))) {
                        this.getModel().setValue("field_name", fieldName, i);
                        this.getModel().setValue("field_number_tag", "name", i);
                    }
                }
            }
        }
        this.getModel().endInit();
    }

    /**
     * Only disables cells per row from the dimension type and never re-enables them, so a row's
     * lock lasts until the view is rebuilt.
     */
    private void setEntryRowDisable() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("dimension_entry");
        for (int i = 0; i < rowCount; i++) {
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(((DynamicObject) model
                    .getValue("dimension", i)).get("dimensiontype").toString());

            if (DimensionTypeEnum.OTHER == dimensionType || DimensionTypeEnum.DENUMS == dimensionType) {
                // 文本和枚举类型的，字段不能填写值
                this.getView().setEnable(Boolean.FALSE, i, "field_name", "necessity_dim");
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
            } else if (DimensionTypeEnum.DATE == dimensionType) {
                this.getView().setEnable(Boolean.FALSE, i, "field_name");
            }
        }
    }


    /**
     * Derives the header fields from the necessity column. For a period row, it queries the
     * dimension and sets periodtype to the dimension's group id when its base entity is
     * "bd_period_type", otherwise null. For an account row, it does the same for "bd_accounttable"
     * or "pa_accounttype" and also stores that entity id in the hidden type field. A necessity
     * with no row clears its field.
     */
    private void setPeriodTypeAndAccountTable() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("dimension_entry");
        String selectFields = "group.id, typefield, dimensionsource, dimensiontype, assistantsource";
        boolean existPeriod = false;
        boolean existAccount = false;
        for (int i = 0; i < rowCount; i++) {
            Object necessity = model.getValue("necessity_dim", i);
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                existPeriod = true;
                Object pkValue = ((DynamicObject) model.getValue("dimension", i)).getPkValue();
                // The query reads saved dimension data by the row's primary key, not values held
                // on the form.
                DynamicObject periodDim = QueryServiceHelper.queryOne("pa_dimension",
                        selectFields, new QFilter[]{new QFilter("id", "=", pkValue)});

                long group = periodDim.getLong("group.id");

                // 判断该维度是否是期间维度, 只有是期间维度更新选项组
                Optional<String> optional = EntityMetaHelper.getBaseEntityId(periodDim.getString("dimensionsource"),
                        periodDim.getString("typefield"));
                // The base entity id is resolved from the dimension's source and type field; an
                // empty Optional counts as "not a period dimension".
                if (optional.isPresent() && "bd_period_type".equals(optional.get())) {
                    model.setValue("periodtype", group);
                } else {
                    model.setValue("periodtype", null);
                }

            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                existAccount = true;
                Object pkValue = ((DynamicObject) model.getValue("dimension", i)).getPkValue();
                DynamicObject accountDim = QueryServiceHelper.queryOne("pa_dimension",
                        selectFields, new QFilter[]{new QFilter("id", "=", pkValue)});

                long group = accountDim.getLong("group.id");

                // 判断该维度是科目表还是科目类别, 只有为科目表或者科目类别才是科目维度
                Optional<String> optional = EntityMetaHelper.getBaseEntityId(accountDim.getString("dimensionsource"),
                        accountDim.getString("typefield"));
                if (optional.isPresent() && ("bd_accounttable".equals(optional.get()) ||
                        "pa_accounttype".equals(optional.get()))) {
                    // The hidden type field is not cleared when the account dimension is absent or
                    // of another kind; only accounttable is.
                    model.setValue(ITEMCLASS_TYPEFIELD, optional.get());
                    model.setValue("accounttable", group);
                } else {
                    model.setValue("accounttable", null);
                }
            }
        }
        if (!existPeriod) {
            model.setValue("periodtype", null);
        }
        if (!existAccount) {
            model.setValue("accounttable", null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    /**
     * Routes the F7 opening by property name to the filter builder for dimensions or for measures.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (key.equals("dim_mulbase")) {
            openCurrentDimensionSelectList(e, model);
        }
        if (key.equals("measure_mulbase")) {
            openCurrentMeasureSelectList(e, model);
        }
    }

    private void openCurrentMeasureSelectList(BeforeF7SelectEvent e, IDataModel model) {
        //需过滤度量(已选,系统来源)
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            // Filters apply only when the F7 opens as a list. The measure list is limited to the
            // current analysis system, to measures not yet in the grid, and to the source filter.
            // The close callback is keyed by the property name, which closedCallBack matches.
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("system", "=", this.getModel().getValue("analysis_system_id")));
            qFilterList.add(getSelectedMeasureFilter());
            qFilterList.add(getSystemImportMeasureFilter());

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setCaption(ResManager.loadKDString("请选择度量",
                    "FAFAnalysisModelEdit_11",
                    "macc-faf-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
            e.getFormShowParameter().setCloseCallBack(closeCallBack);
        }
    }

    /**
     * Builds the source restriction for the measure list from the first measure row whose source
     * is not NEW. With no such row, or no mappings for that source in the analysis system, it
     * returns null.
     */
    private QFilter getSystemImportMeasureFilter() {
        ImportSystemSourceTypeEnum existImportMeasureSystemSourceType = null;
        Long existImportMeasureId = null;
        DynamicObjectCollection measureEntry = this.getModel().getEntryEntity("measure_entry");
        for (DynamicObject dynamicObject : measureEntry) {
            DynamicObject measure = dynamicObject.getDynamicObject("measure");
            ImportSystemSourceTypeEnum measureSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
            // Only the first imported measure found is kept as the reference; later imported rows
            // are skipped.
            if (measureSystemSourceTypeEnum != ImportSystemSourceTypeEnum.NEW && existImportMeasureSystemSourceType == null) {
                existImportMeasureSystemSourceType = measureSystemSourceTypeEnum;
                existImportMeasureId = (Long) measure.getPkValue();
            }
        }

        if (Objects.nonNull(existImportMeasureSystemSourceType)) {
            long anaSystemId = (long) (this.getModel().getValue("analysis_system_id"));
            DynamicObjectCollection importMeasureMappings = FAFMeasureHelper
                    .queryMeasureMappingByAnaSystem(anaSystemId, existImportMeasureSystemSourceType);

            if (!CollectionUtils.isEmpty(importMeasureMappings)) {
                List<Long> validatedImportMeasureIds = new ArrayList<>();

                Map<Long, List<DynamicObject>> importMeasureMappingsGroupByMeasureId = importMeasureMappings
                        .stream()
                        .collect(Collectors
                                .groupingBy((mapping) -> mapping
                                        .getLong("measure")
                                ));

                // The reference measure's mappings set the import model (taken from the first
                // mapping) and the dimension number list that every other candidate must match.
                List<DynamicObject> existImportMeasureMappings = importMeasureMappingsGroupByMeasureId.get(existImportMeasureId);

                long importModelId = existImportMeasureMappings.get(0).getLong("immodel");


                List<String> dimNumberOfMeasure = existImportMeasureMappings
                        .stream()
                        .map(dy -> dy.getString("entryimdimnumber"))
                        .collect(Collectors.toList());

                for (Map.Entry<Long, List<DynamicObject>> measureIdMappingsEntry : importMeasureMappingsGroupByMeasureId.entrySet()) {
                    Long measureId = measureIdMappingsEntry.getKey();
                    List<DynamicObject> mappingsOfCurrentMeasureId = measureIdMappingsEntry.getValue();
                    long importModelIdOfCurrentMeasure = mappingsOfCurrentMeasureId.get(0).getLong("immodel");
                    List<String> mappingDimNumbersGroupByMeasureId = mappingsOfCurrentMeasureId
                            .stream()
                            .map(dy -> dy.getString("entryimdimnumber"))
                            .collect(Collectors.toList());

                    // A candidate passes with the same import model, the same list size, and every
                    // reference number present. For example, with reference [A,B] under immodel 7,
                    // [B,A] under 7 passes, [A,B,C] fails on size, and [A,B] under 8 fails on the
                    // model.
                    if(importModelIdOfCurrentMeasure == importModelId
                            && mappingDimNumbersGroupByMeasureId.size() == dimNumberOfMeasure.size()
                            && mappingDimNumbersGroupByMeasureId.containsAll(dimNumberOfMeasure)){
                        validatedImportMeasureIds.add(measureId);
                    }
                }

                // The list then offers NEW measures, plus measures of the same source type whose
                // ids passed the check.
                return new QFilter("systemsource", "=", ImportSystemSourceTypeEnum.NEW.getCode())
                        .or(new QFilter("systemsource", "=", existImportMeasureSystemSourceType.getCode())
                                .and(new QFilter("id", "in", validatedImportMeasureIds))
                        );
            }
        }
        return null;
    }

    /**
     * Excludes measures already in the grid. An empty grid gives a "not in" over an empty array.
     */
    private QFilter getSelectedMeasureFilter() {
        List<Long> selectedPKList = new ArrayList<>();
        DynamicObjectCollection measureEntry = this.getModel().getEntryEntity("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            selectedPKList.add((Long) measure.getPkValue());
        }
        return new QFilter("id", "not in", selectedPKList.toArray(new Long[0]));
    }

    /**
     * Limits the dimension list to the current analysis system, excludes dimensions already
     * chosen, and adds the source filter built from the first imported dimension row. The analysis
     * system is cast to DynamicObject here; itemClick has already refused to open the list while
     * it is null.
     */
    private void openCurrentDimensionSelectList(BeforeF7SelectEvent e, IDataModel model) {
        Object analysisSystem = model.getValue("analysis_system");
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            //需过滤已存在的维度，限制重复添加
            List<Long> selectedPKList = new ArrayList<>();
            ImportSystemSourceTypeEnum existImportDimensionSystemSourceType = null;
            Long existImportDimensionId = null;

            DynamicObjectCollection value = model.getEntryEntity("dimension_entry");
            for (DynamicObject dynamicObject : value) {
                DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
                selectedPKList.add((Long) dimension.getPkValue());

                ImportSystemSourceTypeEnum dimensionSystemSourceTypeEnum = ImportSystemSourceTypeEnum
                        .getEnumByCode(dimension.getString("systemsource"));
                // The type and the id are set together, so a non-null type always comes with a
                // non-null id.
                if (dimensionSystemSourceTypeEnum != ImportSystemSourceTypeEnum.NEW
                        && existImportDimensionSystemSourceType == null) {
                    existImportDimensionSystemSourceType = dimensionSystemSourceTypeEnum;
                    existImportDimensionId = (Long) dimension.getPkValue();
                }
            }

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            long anaSystemId = ((DynamicObject) analysisSystem).getLong("id");

            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("system", "=", anaSystemId));
            qFilterList.add(new QFilter("id", "not in", selectedPKList.toArray(new Long[0])));
            qFilterList.add(getSystemSourceFilter(anaSystemId, existImportDimensionId,
                    existImportDimensionSystemSourceType));

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setCaption(ResManager.loadKDString("请选择维度",
                    "FAFAnalysisModelEdit_10",
                    "macc-faf-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
            e.getFormShowParameter().setCloseCallBack(closeCallBack);
        }
    }

    /**
     * Returns null (no extra restriction) when no imported dimension is chosen, and also for
     * source types other than BCM, EPM and ASSTACT. BCM and EPM allow NEW dimensions plus
     * same-source dimensions of the chosen dimension's import model. ASSTACT allows NEW plus any
     * ASSTACT dimension.
     */
    private QFilter getSystemSourceFilter(long anaSystemId, Long existImportDimensionId,
            ImportSystemSourceTypeEnum existImportDimensionSystemSourceType) {
        QFilter systemSourceFilter = null;
        if (Objects.nonNull(existImportDimensionSystemSourceType)) {
            switch (existImportDimensionSystemSourceType) {
                case BCM:
                case EPM:
                    DynamicObjectCollection importDimensionMapping = FAFDimensionHelper
                            .queryDimensionMappingByAnaSystem(anaSystemId,
                                    existImportDimensionSystemSourceType);


                    if (!CollectionUtils.isEmpty(importDimensionMapping)) {
                        // 找到已选导入维度所属的导入模型id
                        long importModelId = 0L;
                        // Finds the import model of the already chosen dimension. If no mapping
                        // names it, importModelId stays 0 and only mappings with immodel 0 are
                        // offered.
                        for (DynamicObject mapping : importDimensionMapping) {
                            if (mapping.getLong("dimension") == existImportDimensionId) {
                                importModelId = mapping.getLong("immodel");
                                break;
                            }
                        }

                        // Copied into an effectively final local so the stream lambda can read it.
                        long finalImportModelId = importModelId;
                        List<Long> importDimensionIds = importDimensionMapping
                                .stream()
                                .filter(mapping -> mapping.getLong("immodel") == finalImportModelId)
                                .map(mapping -> mapping
                                        .getLong("dimension"))
                                .collect(Collectors.toList());

                        systemSourceFilter = new QFilter("systemsource", "=",
                                ImportSystemSourceTypeEnum.NEW.getCode())
                                .or(
                                        new QFilter("systemsource", "=",
                                                existImportDimensionSystemSourceType.getCode())
                                                .and(
                                                        new QFilter("id", "in", importDimensionIds)
                                                )
                                );
                    }
                    break;
                // Auxiliary-account dimensions are not grouped by import model, so any of them may
                // join NEW ones.
                case ASSTACT:
                    systemSourceFilter = new QFilter("systemsource", "=",
                            ImportSystemSourceTypeEnum.NEW.getCode())
                            .or(
                                    new QFilter("systemsource", "=",
                                            existImportDimensionSystemSourceType.getCode())
                            );
                    break;
                default:
                    break;
            }
        }

        return systemSourceFilter;
    }

    /**
     * Table creation requires a saved record with no pending changes. The popup receives the model
     * number as the table number, the zh_CN part of the name as the table name, and the model id.
     * Its result returns to "callback_create_table".
     */
    private void showCreateTable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        if (id == 0) {
            view.showTipNotification(
                    ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "macc-faf-formplugin"));
            return;
        }
        if (model.getDataChanged()) {
            view.showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存分析模型。",
                    "FAFAnalysisModelEdit_13",
                    "macc-faf-formplugin"));
            return;
        }
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("pa_tableconfig");
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // 表编码
        formShow.setCustomParam("tablenumber", model.getValue("number"));
        // tablename
        formShow.setCustomParam("tablename", ((OrmLocaleValue) model.getValue("name")).get("zh_CN"));
        formShow.setCustomParam("analysisModel_id", id);
        formShow.setCloseCallBack(new CloseCallBack(this, "callback_create_table"));
        view.showForm(formShow);
    }

    /**
     * Handles the table-config result map. Boolean.parseBoolean accepts only "true"
     * (case-insensitive), so any other value is ignored. On success, it upgrades the model
     * version, writes the table number, name and new-version code onto the form, and swaps which
     * elements are visible.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    private void setTableFromReturnData(Object obj) {
        if (obj instanceof Map) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            Map<String, String> result = (Map) obj;
            boolean success = Boolean.parseBoolean(result.get("result"));
            if (success) {
                FAFAnalysisModelHelper.upgradeModelVersion((Long) this.getModel().getValue("id"));
                model.setValue("tablenumber", result.get("tablenumber"));
                model.setValue("tablename", result.get("tablename"));
                model.setValue("version", ModelVersionEnum.new_version.getCodeStr());
                view.setVisible(Boolean.TRUE, new String[]{"tablename", "tablenumber"});
                view.setVisible(Boolean.FALSE, new String[]{"create_table"});
                // Clears the changed flag after the table values are written onto the form.
                model.setDataChanged(Boolean.FALSE);
                view.showSuccessNotification(String.format(ResManager.loadKDString("数据表[%s]创建成功。",
                        "FAFAnalysisModelEdit_18",
                        "macc-faf-formplugin"), result.get("tablename"))
                );
            }
        }
    }


    /**
     * After save, syncs metadata for an existing table. The summary entity is saved when the
     * builder reports changes or isMetaNeedRebuild finds gaps. The detail entity gets the same
     * treatment only for a model already on the new version. The "addmeasure" cache entry is then
     * removed.
     */
    private void addTableField() {
        IDataModel model = this.getModel();
        String tableNumber = model.getValue("tablenumber").toString();
        String inputTableName = model.getValue("tablename").toString();
        if (StringUtils.isNotEmpty(tableNumber)) {
            CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(model, tableNumber, inputTableName);
            // The saved model, including all columns, is loaded from cache and used to build the
            // metadata lists and to test the model version.
            DynamicObject allColumnAnalysisModel = BusinessDataServiceHelper
                    .loadSingleFromCache(model.getValue("id"), "pa_analysismodel");
            //需要更新汇总表元数据
            if (builderInfo.isChanged()
                    || isMetaNeedRebuild(builderInfo, AnalysisModelUtil.buildEntityNumber(tableNumber), Boolean.FALSE)) {

                EntityMetaHelper.constructMetadataList(builderInfo, allColumnAnalysisModel);

                CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo,
                        CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, Boolean.FALSE), true);
                // The measure list read here is whatever the most recent
                // getCustomizedFormBuilderInfo call stored under "addmeasure".
                CustomizedDynamicFormBuilderUtil.updateDefaultValue(AnalysisModelUtil
                        .buildEntityNumber(tableNumber), this.getPageCache().get("addmeasure"), builderInfo.getDbRoute());
            }
            boolean isNewVersion = FAFAnalysisModelHelper.isModelNewVersion(allColumnAnalysisModel);
            if (isNewVersion) {
                // 如果该分析模型已经升级为新版本,则创建明细表
                String tableNumber_dtl = tableNumber + "_d"; // 明细表编码=汇总表编码+_d
                String inputTableName_dtl = String.format(ResManager.loadKDString("%s_明细表", "FAFDataEntityCreateTask_15", "macc-faf-common"), inputTableName);

                // Building the detail info may overwrite "addmeasure" with the measures missing
                // from the detail entity. If nothing is missing there, the summary's list remains.
                CustomizedFormBuilderInfo builderDetailInfo = getCustomizedFormBuilderInfo(model, tableNumber_dtl, inputTableName_dtl);
                //需要更新明细表元数据
                if (builderDetailInfo.isChanged()
                        || isMetaNeedRebuild(builderDetailInfo, AnalysisModelUtil.buildEntityNumber(tableNumber_dtl), Boolean.TRUE)) {

                    EntityMetaHelper.constructMetadataList(builderDetailInfo, allColumnAnalysisModel);

                    CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderDetailInfo,
                            CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderDetailInfo, Boolean.FALSE), true);
                    // The route is taken from the summary builder; both builders are given "fias"
                    // in getCustomizedFormBuilderInfo.
                    CustomizedDynamicFormBuilderUtil.updateDefaultValue(AnalysisModelUtil
                            .buildEntityNumber(tableNumber_dtl), this.getPageCache().get("addmeasure"), builderInfo.getDbRoute());
                }
            }
            this.getPageCache().remove("addmeasure");
        }
    }

    /**
     * Builds a customized form for the given entity, starting from its existing items. For each
     * dimension row, it refreshes the reference properties of an existing basedata field or adds a
     * field by dimension type. Missing measures are added as decimals and listed in "addmeasure".
     * Display properties of basedata fields follow the base entity's name property. Any change, or
     * a model without the new list filter, marks the builder as changed.
     */
    @NotNull
    private CustomizedFormBuilderInfo getCustomizedFormBuilderInfo(IDataModel model, String tableNumber, String inputTableName) {
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil
                .createCustomizedFormBuilderInfo(AnalysisModelUtil.buildEntityNumber(tableNumber),
                        inputTableName, "2UK0B8T0A=WJ", "BaseFormModel");
        builderInfo.setBizUnitId("2XF5B1YXIBCY");

        builderInfo.setDbRoute("fias");
        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        List<EntityItem<?>> items = entityMeta.getItems();

        List<String> fieldNumberList = new ArrayList<>(items.size());
        for (EntityItem<?> item : items) {
            fieldNumberList.add(item.getKey());
        }

        DynamicObjectCollection dimEntrys = model.getEntryEntity("dimension_entry");
        for (DynamicObject dimEntry : dimEntrys) {
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            String fieldNumber = dimension.getString("number");
            //如果字段编号已经存在的话，还需要判断refProps是否有变化
            int index = fieldNumberList.indexOf(fieldNumber.toLowerCase());
            // Item keys are compared with the lower-cased dimension number, so "OrgX" matches the
            // key "orgx".
            if (index != -1) {
                EntityItem<?> existingItem = items.get(index);
                if (existingItem instanceof BasedataField) {
                    BasedataField entityItem = (BasedataField) existingItem;
                    Set<String> refPropSet = entityItem.getRefProps().stream().map(RefProp::getName)
                        .collect(Collectors.toSet());
                    String fieldNumberTag = dimEntry.getString("field_number_tag");
                    Set<String> nowRefPropSet = Arrays.stream(fieldNumberTag.split(",")).collect(Collectors.toSet());
                    // Treated as equal sets only when containsAll holds and the sizes match. For
                    // example, existing {number, name} against the tag "name" differs in size, so
                    // the properties are replaced by [name].
                    if (!(refPropSet.containsAll(nowRefPropSet) && refPropSet.size() == nowRefPropSet.size())) {
                        List<RefProp> refPropList = nowRefPropSet.stream().map(RefProp::new).collect(Collectors.toList());
                        entityItem.getRefProps().clear();
                        entityItem.getRefProps().addAll(refPropList);
                        builderInfo.setChanged(true);
                    }
                }
            }
            // A field that already exists is not added again, even after its reference properties
            // were refreshed above.
            if (fieldNumberList.contains(fieldNumber.toLowerCase())) {
                continue;
            }

            builderInfo.setChanged(true);
            String fieldName = dimension.getString("name");
            FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                    // Basedata and period dimensions reference the entity numbered by
                    // "dimensionsource.number", carrying one reference property per
                    // comma-separated tag.
                    List<RefProp> refProps = Arrays.stream(dimEntry.getString("field_number_tag").split(","))
                            .map(RefProp::new).collect(Collectors.toList());
                    String baseNumber = dimension.getString("dimensionsource.number");
                    builderInfo.addField(BasedataField.class, fieldNumber, fieldName, baseNumber, null, refProps);
                    break;
                case ASSISTANTDATA:
                    refProps = Arrays.stream(dimEntry.getString("field_number_tag").split(","))
                            .map(RefProp::new).collect(Collectors.toList());
                    // Assistant dimensions reference "assistantsource" by number and also pass its
                    // id as the assistant type.
                    baseNumber = dimension.getString("assistantsource.number");
                    String assistTypeId = dimension.getString("assistantsource.id");
                    builderInfo.addField(AssistantField.class, fieldNumber, fieldName, baseNumber, assistTypeId, refProps);
                    break;
                case OTHER:
                    // Text dimensions become text fields of length 255.
                    builderInfo.addTextField(fieldNumber, fieldName, 255, "");
                    break;
                case DATE:
                    builderInfo.addField(DateTimeField.class, fieldNumber, fieldName, "");
                    break;
                case DENUMS:
                    // The dimension is reloaded from cache by id to read its enum entries.
                    Long dimensionId = dimension.getLong("id");
                    // 重新加载维度以读取枚举项
                    dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");

                    // The combo items map title to value, so two enum entries with the same title
                    // keep the later value.
                    Map<String, String> comItemMap = new HashMap<>(10);
                    DynamicObjectCollection enums = dimension.getDynamicObjectCollection("entryentityenums");
                    for (DynamicObject anEnum : enums) {
                        comItemMap.put(anEnum.getString("title"), anEnum.getString("value"));
                    }
                    builderInfo.addComboField(fieldNumber, fieldName, "", comItemMap);
                    break;
                default:
                    break;
            }
        }

        Set<String> addMeasures = new HashSet<>(10);
        DynamicObjectCollection measureEntrys = model.getEntryEntity("measure_entry");
        for (DynamicObject measureEntry : measureEntrys) {
            DynamicObject measure = measureEntry.getDynamicObject("measure");
            String fieldName = measure.getString("name");
            String fieldNumber = measure.getString("number");
            if (fieldNumberList.contains(fieldNumber.toLowerCase())) {
                continue;
            }
            builderInfo.setChanged(true);
            // 小数
            builderInfo.addDecimalField(fieldNumber, fieldName, null);
            addMeasures.add(fieldNumber);
        }
        if (!addMeasures.isEmpty()) {
            // Records the measure numbers added in this build, joined by commas, for the
            // default-value update in addTableField.
            this.getPageCache().put("addmeasure", String.join(",", addMeasures));
        }
        // 判断基础维度字段清单是否有变化(会存在名称字段变化的情况，显示属性字段要一起变化)
        for (EntityItem<?> item : builderInfo.getEntityMeta().getItems()) {
            // Runs over every item, including those just added, and realigns the display property
            // with the base entity's current name property.
            if (item instanceof BasedataField) {
                BasedataField field = (BasedataField) item;
                try {
                    String oldDisplayProp = field.getDisplayProp();
                    // Any exception while resolving the base entity type is swallowed, and that
                    // field keeps its display property.
                    String newDisplayProp = ((BasedataEntityType) EntityMetadataCache.getDataEntityTypeById(field.getBaseEntityId()))
                            .getNameProperty();
                    if (!StringUtils.equals(oldDisplayProp, newDisplayProp)) {
                        field.setDisplayProp(newDisplayProp);
                        builderInfo.setChanged(true);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // 未启用新版列表过滤时，标记元数据变动，执行重构
        if (!(Boolean) this.getModel().getValue("isnewlistfilter")) {
            builderInfo.setChanged(true);
        }

        return builderInfo;
    }

    /**
     * Viewing data needs a saved model (pk > 0). When the version validator returns a message, it
     * is shown as a tip instead of opening the data review F7.
     */
    private void showViewData() {
        Long analysisModelId = (Long) this.getModel().getDataEntity().getPkValue();
        if (analysisModelId > 0) {
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                getView().showTipNotification(modelNewVersionMsg);
            } else {
                Object analysisSystemId = this.getModel().getValue("analysis_system_id");
                FAFDataReview2Plugin.openF7(this, null, analysisSystemId, analysisModelId, null, null);
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "macc-faf-formplugin"));
        }
    }

    /**
     * Decides whether an entity's metadata must be rebuilt and adds what is missing to builderInfo
     * along the way. It checks that the form belongs to the same app id string used when the
     * builder is created. It checks that the runtime entity has importbatch, createtime and
     * dimhash (plus createstamp for detail tables), and that createtime is a create-date field.
     * Only when all of these pass is the form plugin checked.
     */
    public static boolean isMetaNeedRebuild(CustomizedFormBuilderInfo builderInfo, String entityNumber, Boolean isDetail) {
        //基础字段是否存在
        boolean needRebuild = false;
        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        DynamicObject bizAppObj = BizAppServiceHelp.getBizAppByFormID(entityMeta.getId());
        if (bizAppObj == null || !"2UK0B8T0A=WJ".equals(bizAppObj.getPkValue())) {
            needRebuild = true;
        }
        // Properties are looked up on the runtime entity type by number, not on the builder's item
        // list.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 批次号
        DynamicProperty importBatchProperty = dataEntityType.getProperty("importbatch");
        if (importBatchProperty == null) {
            builderInfo.addTextField("importbatch", ResManager.loadKDString("导入批次号", "FAFAnalysisModelEdit_19", "macc-faf-formplugin"), 255, "0");
            needRebuild = true;
        }
        // 创建时间
        DynamicProperty createTimeProperty = dataEntityType.getProperty("createtime");
        if (createTimeProperty == null) {
            builderInfo.addField(CreateDateField.class, "createtime", ResManager.loadKDString("创建时间", "FAFAnalysisModelEdit_20", "macc-faf-formplugin"), "");
            needRebuild = true;
        }
        // 多维度哈希值
        DynamicProperty dimHashProperty = dataEntityType.getProperty("dimhash");
        if (dimHashProperty == null) {
            builderInfo.addTextField("dimhash", ResManager.loadKDString("多维度哈希值", "FAFAnalysisModelEdit_28", "macc-faf-formplugin"), 16, "");
            // 为哈希值字段设置索引
            Map<String, String> tableIndexMap = new HashMap<>(4);
            // The index is named "idx_" + entity number + "dimhash" on column "fdimhash". This
            // call replaces any index map the builder had.
            tableIndexMap.put("idx_" + entityNumber + "dimhash", "fdimhash");
            builderInfo.setTableIndexMap(tableIndexMap);
            needRebuild = true;
        }
        if(Boolean.TRUE.equals(isDetail)){
            // 明细表增加创建时间戳字段
            DynamicProperty createStampProperty = dataEntityType.getProperty("createstamp");
            if (createStampProperty == null) {
                builderInfo.addBigIntField("createstamp", ResManager.loadKDString("创建时间戳", "FAFAnalysisModelEdit_26", "macc-faf-formplugin"), "0");
                needRebuild = true;
            }
        }


        // 判断创建时间字段类型是否不匹配
        List<EntityItem<?>> items = entityMeta.getItems();
        if (items != null && !items.isEmpty()) {
            for (EntityItem<?> next : items) {
                // A createtime item of another field type is swapped for a create-date field. The
                // loop breaks right after the removal, so the list is not iterated again after it
                // changes.
                if ("createtime".equals(next.getKey()) && !(next instanceof CreateDateField)) {
                    items.remove(next);
                    builderInfo.addField(CreateDateField.class, "createtime", ResManager.loadKDString("创建时间", "FAFAnalysisModelEdit_20", "macc-faf-formplugin"), "");
                    needRebuild = true;
                    break;
                }
            }
        }

        //非动态表单或者动态表单但未引入动态表单导入插件，均需要重构，这里判断当前插件的实现类完全名称
        if(!needRebuild){
            FormAp rootAp = builderInfo.getFormMeta().getRootAp();
            // Checked only for a basedata root form with at least one plugin, and only the first
            // plugin's class is compared with FAFDynamicMetaImportPlugin. Otherwise the result
            // stays false.
            if (rootAp instanceof BasedataFormAp) {
                BasedataFormAp basedataFormAp = (BasedataFormAp) rootAp;
                List<Plugin> formPlugins = basedataFormAp.getPlugins();
                if (formPlugins != null && !formPlugins.isEmpty()) {
                    String className = formPlugins.get(0).getClassName();
                    needRebuild = !FAFDynamicMetaImportPlugin.class.getName().equals(className);
                }
            }
        }

        return needRebuild;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // While an import page id is cached, closing is cancelled with a tip. Otherwise closing
        // proceeds through the parent handler.
        String importPageId = this.getPageCache().get("importPageId");
        if(StringUtils.isNotEmpty(importPageId)){
            getView().showTipNotification(ResManager.loadKDString("退出分析模型前，请先关闭已打开的明细导入页面。",
                    "FAFAnalysisModelEdit_25", "macc-faf-formplugin"));
            e.setCancel(true);
            return;
        }

        super.beforeClosed(e);
    }
}
