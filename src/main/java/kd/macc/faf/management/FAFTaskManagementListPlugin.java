/*
 * Runs the list page of analysis task runs. It fills the filter panel as a cascade, where the
 * enabled analysis systems decide the model choices and the chosen model's period type decides the
 * period choices. It clears the lower filters when an upper one changes, and it narrows F7 lookups
 * the same way. The "mark_failed" operation is gated by a status check done through the
 * TaskManagementService. A confirm dialog carries the task ids to confirmCallBack, which marks
 * them failed and refreshes. preOpenForm runs a license check before the list opens.
 */
package kd.macc.faf.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.util.LicenseUtil;

/**
 * 分析任务执行列表页面的插件
 */
public class FAFTaskManagementListPlugin extends AbstractListPlugin {

    /**
     * Runs when the user changes a common filter. Changing the system clears both the model and
     * period custom filters, and changing the model clears only the period, so no stale lower
     * choice stays behind. The code expects "customfilter" to be present in the filter values and
     * each entry to hold a "FieldName" list. Any exception is rethrown as a KDBizException.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        try {
            // This map describes only the filter the user just changed, and the first element of
            // its "FieldName" list names that field.
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            if (!CollectionUtils.isEmpty(currentCommonFilter)) {
                String currentFieldName = currentCommonFilter.get("FieldName").get(0).toString();
                if ("anamodel.analysis_system.id".equals(currentFieldName)) { // 切换分析体系需要清空模型、期间高级过滤器
                    ((List<?>) args.getFilterValues().get("customfilter")).removeIf(t -> ((List<?>) ((Map<?, ?>) t).get("FieldName")).get(0).equals("anamodel.id"));
                    ((List<?>) args.getFilterValues().get("customfilter")).removeIf(t -> ((List<?>) ((Map<?, ?>) t).get("FieldName")).get(0).equals("period.id"));
                } else if ("anamodel.id".equals(currentFieldName)) { // 切换模型需要清空期间高级过滤器
                    ((List<?>) args.getFilterValues().get("customfilter")).removeIf(t -> ((List<?>) ((Map<?, ?>) t).get("FieldName")).get(0).equals("period.id"));
                }
            }
        } catch (Exception exception) {
            // The cause's message is preferred, so the user sees the underlying error rather than
            // the wrapper's text.
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * The order of steps matters here. The system default must come first because the model list
     * is queried by system id, and the period list in turn needs a model id to find its period
     * type.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        try {
            // Holds the values already chosen in the panel. It can be null, so every use below
            // checks it first.
            ControlFilters controlFilters = ((ListView) this.getView()).getControlFilters();

            Map<String, Object> formShowCustomParams = this.getView().getFormShowParameter().getCustomParams();
            // 只返回启用的分析体系，初始化【分析体系】字段
            String defaultSystemId = initAnalysisSystemFilter(args, formShowCustomParams);
            // A blank id means the system column is absent or no system is enabled. In that case
            // the model, organization, period and date defaults are all skipped.
            if (StringUtils.isBlank(defaultSystemId)) { return; }

            // 初始化【模型】字段
            Long currentSystemId = null;
            // A system already chosen in the panel wins over the computed default. For example, a
            // panel value of "123" gives currentSystemId 123.
            if (controlFilters != null) {
                List<Object> systemFilterValues = controlFilters.getFilter("anamodel.analysis_system.id");
                if (!CollectionUtils.isEmpty(systemFilterValues)) {
                    currentSystemId = Long.parseLong(systemFilterValues.get(0).toString());
                }
            }
            if (currentSystemId == null) {
                currentSystemId = Long.parseLong(defaultSystemId);
            }
            // Can return null when there is no model column or no qualifying model. The period
            // step below handles that case.
            String defaultModelId = initAnalysisModelFilter(args, formShowCustomParams, currentSystemId);

            // 初始化【应用组织】字段
            FilterColumn orgColumn = args.getFilterColumn("org.number");
            // The organization column is handled separately, whichever of the two column kinds it
            // is.
            if (orgColumn != null) {
                List<ComboItem> orgComboItems = null;
                if (orgColumn instanceof SchemeFilterColumn) {
                    orgComboItems = ((SchemeFilterColumn) orgColumn).getComboItems();
                } else if (orgColumn instanceof CommonFilterColumn) {
                    orgComboItems = ((CommonFilterColumn) orgColumn).getComboItems();
                }
                Object specifyAnalysisModelId = formShowCustomParams.get("analysis_model");
                // Defaults to the first organization only when the page was not opened for a
                // specific model. An empty combo list leaves the column without a default.
                if (specifyAnalysisModelId == null && !CollectionUtils.isEmpty(orgComboItems)) {
                    orgColumn.setDefaultValue(orgComboItems.get(0).getValue());
                }
            }

            // 初始化【期间】字段
            Long modelId = null;
            // A model left over in the panel is kept only if it is among the enabled,
            // period-bearing models of the current system. A model from another system is dropped,
            // so the period list follows the default model instead.
            if (controlFilters != null) {
                List<Object> modelFilterValues = controlFilters.getFilter("anamodel.id");
                if (!CollectionUtils.isEmpty(modelFilterValues)) {
                    QFilter systemFilter = new QFilter("analysis_system.id", QCP.equals, currentSystemId);
                    List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pa_analysismodel",
                            new QFilter[]{getModelIdFilter(systemFilter)}, null, -1);
                    // Both sides are compared as strings, so a key and a panel value with the same
                    // digits match whatever their boxed types.
                    if (primaryKeys.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(modelFilterValues.get(0))))) {
                        modelId = Long.parseLong(modelFilterValues.get(0).toString());
                    }
                }
            }
            if (modelId == null && defaultModelId != null) {
                modelId = Long.parseLong(defaultModelId);
            }
            // A null modelId makes the period combo list empty rather than keeping old items.
            initAnalysisPeriodFilter(args, modelId);

            // 指定“分析模型”进入时，默认时间【今天】
            Object specifyAnalysisModelId = formShowCustomParams.get("analysis_model");
            // When the page is opened for a given model, the creation time filter defaults to
            // today so only that day's tasks show at first.
            if (specifyAnalysisModelId != null) {
                FilterColumn createTimeColumn = args.getFilterColumn("createtime");
                if (createTimeColumn != null) {
                    createTimeColumn.setDefaultValue(CompareTypeEnum.TODAY.getId());
                }
            }
        } catch (Exception exception) {
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * Builds the period choices from the periods that share the model's period type. With no
     * model, or no period column, an empty list is pushed to the column.
     */
    private void initAnalysisPeriodFilter(FilterContainerInitArgs args, Long modelId) {
        FilterColumn periodColumn = args.getFilterColumn("period.number");
        List<ComboItem> periodComboItems = new ArrayList<>(1);
        if (modelId != null) {
            // The model is read from the cache, and its periodtype reference supplies the id that
            // filters bd_period.
            DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
            QFilter periodTypeFilter = new QFilter("periodtype", QCP.equals, currentModel.getDynamicObject("periodtype").getLong("id"));
            if (periodColumn != null) {
                DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period", "id,name",
                        new QFilter[]{periodTypeFilter}, "number asc", 20);
                if (!CollectionUtils.isEmpty(periodDys)) {
                    periodComboItems = periodDys.stream().map(model -> {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(model.getString("name")));
                        item.setValue(String.valueOf(model.getLong("id")));
                        item.setItemVisible(true);
                        return item;
                    }).collect(Collectors.toList());
                }
            }
        }
        // A null column matches neither instanceof check, so nothing happens when the period
        // column is absent.
        setComboItems(periodColumn, periodComboItems);
    }

    /**
     * Lists the enabled analysis systems as combo items and picks the default. The default is the
     * system passed in "analysis_system" when that system is enabled, and otherwise the first
     * enabled one. Returns null when the column is missing or no system is enabled.
     */
    private String initAnalysisSystemFilter(FilterContainerInitArgs args, Map<String, Object> formShowCustomParams) {
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection anaSystemDys = QueryServiceHelper.query("pa_anasystemsetting", "id,name",
                new QFilter[]{enableFilter});
        String defaultSystemId = null;
        FilterColumn systemColumn = args.getFilterColumn("anamodel.analysis_system.number");
        if (systemColumn != null) {
            List<ComboItem> systemComboItems = new ArrayList<>(1);
            if (!CollectionUtils.isEmpty(anaSystemDys)) {
                systemComboItems = anaSystemDys.stream().map(model -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(model.getString("name")));
                    item.setValue(String.valueOf(model.getLong("id")));
                    item.setItemVisible(true);
                    return item;
                }).collect(Collectors.toList());
            }
            // The custom parameter is cast to Long, so it must have been put in as a Long.
            Long specifyAnaSystemId = (Long) formShowCustomParams.get("analysis_system");
            if (specifyAnaSystemId != null
                    && anaSystemDys.stream().anyMatch(dy -> specifyAnaSystemId == dy.getLong("id"))) {
                defaultSystemId = String.valueOf(specifyAnaSystemId);
            } else {
                if (!CollectionUtils.isEmpty(systemComboItems)) {
                    defaultSystemId = systemComboItems.get(0).getValue();
                }
            }
            // May set a null default when the combo list is empty.
            systemColumn.setDefaultValue(defaultSystemId);
            setComboItems(systemColumn, systemComboItems);
        }
        return defaultSystemId;
    }

    /**
     * Works like initAnalysisSystemFilter, but for models of the given system. Only models
     * accepted by getModelIdFilter are offered, and "analysis_model" is the preferred default.
     * Returns null when the system id is null or the model column is absent.
     */
    private String initAnalysisModelFilter(FilterContainerInitArgs args, Map<String, Object> formShowCustomParams, Long anaSystemId) {
        String defaultModelId = null;
        if (anaSystemId != null) {
            // 只返回：启用且包含期间维度的分析模型
            QFilter systemFilter = new QFilter("analysis_system.id", QCP.equals, anaSystemId);
            DynamicObjectCollection anaModelDys = QueryServiceHelper.query("pa_analysismodel", "id,name",
                    new QFilter[]{getModelIdFilter(systemFilter)});
            FilterColumn modelColumn = args.getFilterColumn("anamodel.number");
            if (modelColumn != null) {
                List<ComboItem> modelComboItems = new ArrayList<>(1);
                if (!CollectionUtils.isEmpty(anaModelDys)) {
                    modelComboItems = anaModelDys.stream().map(model -> {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(model.getString("name")));
                        item.setValue(String.valueOf(model.getLong("id")));
                        item.setItemVisible(true);
                        return item;
                    }).collect(Collectors.toList());
                }
                Long specifyAnalysisModelId = (Long) formShowCustomParams.get("analysis_model");
                if (specifyAnalysisModelId != null
                        && anaModelDys.stream().anyMatch(dy -> specifyAnalysisModelId == dy.getLong("id"))) {
                    defaultModelId = String.valueOf(specifyAnalysisModelId);
                } else {
                    if (!CollectionUtils.isEmpty(modelComboItems)) {
                        defaultModelId = modelComboItems.get(0).getValue();
                    }
                }
                modelColumn.setDefaultValue(defaultModelId);
                setComboItems(modelColumn, modelComboItems);
            }
        }
        return defaultModelId;
    }

    /**
     * Pushes combo items to either column kind. Any other column type, or null, is left unchanged.
     */
    private void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
        if (filterColumn instanceof SchemeFilterColumn) {
            ((SchemeFilterColumn) filterColumn).setComboItems(comboItemList);
        } else if (filterColumn instanceof CommonFilterColumn) {
            ((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
        }
    }

    /**
     * Narrows F7 lookups by the upper filter. For the id-based fields the constraint is added only
     * when the upper value exists. For the number-based fields the lookup is cancelled with a tip
     * when the upper value is missing.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        try {
            String fieldName = args.getFieldName();
            // 分析模型
            if ("anamodel.id".equals(fieldName)) {
                // Only the first selected system is used to restrict the models.
                List<Object> anaSystemIds = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.id");
                if (!CollectionUtils.isEmpty(anaSystemIds)) {
                    QFilter systemIdFilter = new QFilter("analysis_system.id", QCP.equals, Long.parseLong(anaSystemIds.get(0).toString()));
                    args.getQfilters().add(getModelIdFilter(systemIdFilter));
                }
            } else if ("anamodel.number".equals(fieldName)) { // 分析模型过滤
                List<Object> anaSystemNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.number");
                if (CollectionUtils.isEmpty(anaSystemNumber)) { // 分析模型过滤，需先选择对应的分析体系
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。",
                            "FAFTaskManagementListPlugin_1", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Blank entries are dropped, so a panel holding only empty values counts as no
                // selection.
                anaSystemNumber = anaSystemNumber.stream().filter(number -> !ObjectUtils.isEmpty(number)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(anaSystemNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。",
                            "FAFTaskManagementListPlugin_1", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Only models of the first selected system number that pass the enabled and
                // period-dimension test are listed.
                QFilter systemNumberFilter = new QFilter("analysis_system.number", QCP.equals, anaSystemNumber.get(0));
                args.getQfilters().add(getModelIdFilter(systemNumberFilter));
            } else if ("period.id".equals(fieldName)) { // 期间
                List<Object> anaModelIds = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.id");
                if (!CollectionUtils.isEmpty(anaModelIds)) {
                    // The periods are restricted to the period type of the first selected model.
                    DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.parseLong(anaModelIds.get(0).toString()), "pa_analysismodel");
                    QFilter periodTypeFilter = new QFilter("periodtype", QCP.equals, currentModel.getDynamicObject("periodtype").getLong("id"));
                    args.getQfilters().add(periodTypeFilter);
                }
            } else if ("period.number".equals(fieldName)) { // 期间过滤
                List<Object> anaModelNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.number");
                if (CollectionUtils.isEmpty(anaModelNumber)) { // 期间过滤，需先选择对应的分析模型
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析模型。",
                            "FAFTaskManagementListPlugin_2", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                anaModelNumber = anaModelNumber.stream().filter(number -> !ObjectUtils.isEmpty(number)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(anaModelNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析模型。",
                            "FAFTaskManagementListPlugin_2", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The system number is also required because the model is found by system number
                // plus model number. The same model number under another system therefore isn't
                // picked up.
                List<Object> anaSystemNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.number");
                if (CollectionUtils.isEmpty(anaSystemNumber)) { // 期间过滤，需先选择对应的分析体系
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。",
                            "FAFTaskManagementListPlugin_1", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                QFilter systemNumberFilter = new QFilter("analysis_system.number", QCP.equals, anaSystemNumber.get(0));
                QFilter modelNumberFilter = new QFilter("number", QCP.equals, anaModelNumber.get(0));
                // Only the "periodtype" property is selected, since that is all this lookup needs.
                DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel", "periodtype",
                        new QFilter[]{systemNumberFilter, modelNumberFilter});
                args.getQfilters().add(new QFilter("periodtype", QCP.equals, currentModel.getDynamicObject("periodtype").getLong("id")));
            }
        } catch (Exception exception) {
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * 获取维度中包含【期间维度】且【启用】的分析模型
     */
    private QFilter getModelIdFilter(QFilter systemFilter) {
        // For each enabled model of the given system, the first dimension entry marked
        // necessity_dim "1" decides the outcome. The model is kept only when that entry's
        // dimension source number is bd_period. For example, entries [optional org, required
        // period] are kept, while [required account, required period] are not.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        List<Object> validModelIds = new ArrayList<>(2);
        Map<Object, DynamicObject> modelDys = BusinessDataServiceHelper.loadFromCache("pa_analysismodel",
                new QFilter[]{systemFilter, enableFilter});
        for (Map.Entry<Object, DynamicObject> entry : modelDys.entrySet()) {
            DynamicObject model = entry.getValue();
            DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject dimEntry : dimensionEntry) {
                if ("1".equals(dimEntry.getString("necessity_dim"))) { // 必选维度
                    // A dimension without a source is skipped, but the break below still ends the
                    // scan for that model.
                    DynamicObject dimensionSource = dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource");
                    if (dimensionSource != null && "bd_period".equals(dimensionSource.getString("number"))) {
                        validModelIds.add(entry.getKey());
                    }
                    break; // 只检查第一个必选维度
                }
            }
        }
        return new QFilter("id", QCP.in, validModelIds);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 标记执行失败
        if ("mark_failed".equals(operateKey)) {
            // 只能将执行状态为【待执行】和【执行中】的任务标记为执行失败
            List<Long> taskIds = ((ListView) this.getView()).getSelectedRows().stream()
                    .map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // The factory is asked for a QUERY parameter, and the result is cast to QueryTaskParam
            // before the ids are set on it.
            QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
            queryTaskParam.setTaskIds(taskIds);
            // The parameter is serialized to a JSON string before dispatch, and the data comes
            // back as an array of task objects.
            GenericServiceResult<DynamicObject[]> result =
                    (GenericServiceResult<DynamicObject[]>) DispatchServiceHelper.invokeBizService("macc", "faf",
                            "TaskManagementService", "queryTask",
                            new Object[]{SerializationUtils.toJsonString(queryTaskParam)});
            Boolean success = result.getSuccess();
            if (success) {
                DynamicObject[] tasks = result.getData();
                for (DynamicObject task : tasks) {
                    TaskStatusEnum execStatus = TaskStatusEnum.getEnumByCode(task.getString("execstatus"));
                    // The first task in another state stops the check and cancels the whole
                    // operation, so none of the selected tasks get marked.
                    if (TaskStatusEnum.TODO != execStatus && TaskStatusEnum.PROCESSING != execStatus) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。",
                                        "FAFTaskManagementListPlugin_0", "macc-faf-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // An empty result shows no dialog.
                if (ArrayUtils.isNotEmpty(tasks)) {
                    // The task count fills %s, and the ids travel as the dialog's custom value,
                    // joined by commas. For example, tasks 11 and 12 give "2" in the text and
                    // "11,12" as the value.
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("系统将选中的%s条任务的状态标记为执行失败，" +
                                    "但并不会影响任务的正常执行，后续执行新的任务有可能会导致分析模型的数据与" +
                                    "预期不符合，请确认是否继续？", "FAFTaskManagementListPlugin_3",
                                            "macc-faf-formplugin", new Object[0]),
                                    tasks.length),
                            null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("mark_failed", this),
                            null, Stream.of(tasks).map(task -> task.getString("id")).collect(Collectors.joining(",")));
                }
            } else {
                this.getView().showTipNotification(result.getMessage());
            }
        }
    }

    /**
     * Acts only when the "mark_failed" dialog is answered Yes. The comma-joined custom value is
     * split back into ids, so "11,12" becomes [11, 12]. These are passed to manualFail, and the
     * list is refreshed afterwards so it shows the new status.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        // 标记执行失败
        if ("mark_failed".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            List<Long> taskIds = Stream.of(customValue.split(",")).map(Long::parseLong).collect(Collectors.toList());
            DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "manualFail",
                    new Object[]{taskIds});
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Checks the license for the app and list form before the page opens, and cancels opening when
     * there is no license. The cancel message and the substitute form parameter are always copied
     * from the check result. The show parameter is cast to ListShowParameter, so the page must be
     * opened as a list.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
