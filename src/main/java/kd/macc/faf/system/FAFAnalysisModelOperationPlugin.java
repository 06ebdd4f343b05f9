/*
 * Handles the "droptable" operation on an analysis model form, and always cancels the standard
 * operation so that the table is dropped only through its own path. Before anything is dropped it
 * checks four things: no detail import page is recorded as open, the model is saved and has a
 * table number and name, the task management service reports no to-do or processing tasks, and
 * neither generated entity is horizontally sharded. If the detail entity holds no rows, the drop
 * job is dispatched at once. Otherwise a delete confirmation appears first, and only its "Yes"
 * answer dispatches the job. The job runs as a realtime scheduled task with a progress form whose
 * close action "droptabletaskcallback" leads to taskCallBack, which refreshes the form and swaps
 * which table fields and buttons are visible.
 */
package kd.macc.faf.system;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.absplugin.AbstractTaskCallBackPlugin;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * description: 分析模型操作处理
 */
public class FAFAnalysisModelOperationPlugin extends AbstractTaskCallBackPlugin {
    private static final Log logger = LogFactory.getLog(FAFAnalysisModelOperationPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtils.equals(key, "droptable")) {
            // 检查是否有明细导入并展示的页面
            String importPageId = this.getPageCache().get("importPageId");
            // A non-empty "importPageId" entry in this page's cache means a detail import page is
            // still recorded as open, so the drop is refused.
            if (StringUtils.isNotEmpty(importPageId)) {
                this.getView().showTipNotification(ResManager.loadKDString("删除数据表前，请先关闭已打开的明细导入页面。", "FAFAnalysisModelOperationPlugin_3", "macc-faf-formplugin"));
            } else {
                this.confirmDroptable();
            }
            // Cancelled in both branches, so the platform's default handling of droptable never
            // runs and the only drop happens through the dispatched job.
            args.setCancel(true);
        }
    }

    private void confirmDroptable() {
        IDataModel model = this.getModel();
        Long pkvalue = (Long) model.getValue("id");
        String tableNumber = (String) model.getValue("tablenumber");
        String tableName = (String) model.getValue("tablename");
        // An id of 0 means the model has never been saved; a missing table number or name means no
        // table was created, so there is nothing to drop.
        if (pkvalue == 0 || StringUtils.isEmpty(tableNumber) || StringUtils.isEmpty(tableName)){
            this.getView().showTipNotification(ResManager.loadKDString("您还未创建表，无需删除。", "FAFAnalysisModelOperationPlugin_0", "macc-faf-formplugin"));
            return;
        }
        // The task check runs before the sharding check, and a failing task service call throws
        // here and aborts the drop.
        if (isExistUnFinishedTask(pkvalue)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该分析模型目前有待执行或执行中的任务，无法删除数据表。", "FAFAnalysisModelOperationPlugin_4", "macc-faf-formplugin"));
            return;
        }
        // Both the detail and the summary entity numbers are built from the same table number, and
        // the drop is refused if either one is sharded.
        String detailEntityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        String summaryEntityNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
        if (AnalysisModelUtil.isShardingEntity(detailEntityNumber) || AnalysisModelUtil.isShardingEntity(summaryEntityNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该分析模型的数据表已做水平分表，无法删除数据表。", "FAFAnalysisModelOperationPlugin_5", "macc-faf-formplugin"));
            return;
        }
        // Runs only after every check has passed, just before the detail entity is queried for
        // rows.
        FAFTableDataHelper.checkAndRebuildEntity(pkvalue, tableNumber);
        // A limit of 1 is enough because the code only needs to know whether any detail row
        // exists.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(detailEntityNumber, null, null, 1);
        // With no detail rows there is no synced data to lose, so the drop starts without asking
        // the user.
        if (CollectionUtils.isEmpty(primaryKeys)){
            this.dispatchDroptable(this.getModel().getDataEntity());
        } else {
            // 弹出确认框
            this.getView().showConfirm(ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？", "FAFAnalysisModelOperationPlugin_1", "macc-faf-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("droptablecallback", this));
        }
    }

    private boolean isExistUnFinishedTask(Long modelId){
        QueryTaskParam queryTaskParam = (QueryTaskParam)TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setModelId(modelId);
        queryTaskParam.setTaskStatuses(Stream.of(TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()).collect(Collectors.toList()));
        // The service is called by name with the query parameter serialised to JSON, and the
        // untyped result is cast to an array-typed result.
        GenericServiceResult<DynamicObject[]> result =
                (GenericServiceResult)DispatchServiceHelper.invokeBizService(
                        "macc", "faf", "TaskManagementService", "queryTask",
                        new Object[]{ SerializationUtils.toJsonString(queryTaskParam)});
        Boolean success = result.getSuccess();
        // On success, any returned task row counts as an unfinished task; on failure, the service
        // message is raised as a business exception.
        if (success) {
            return ArrayUtils.isNotEmpty(result.getData());
        } else {
            throw new KDBizException(result.getMessage());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        String result = event.getResultValue();
        // Only a "Yes" on this callback id starts the drop; Cancel, or a callback from another
        // dialog, does nothing.
        if("droptablecallback".equals(callBackId) && "Yes".equals(result)){
            // 确定调用后台任务删除数据表
            this.dispatchDroptable(this.getModel().getDataEntity());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // This action id matches the CloseCallBack created in dispatchDroptable, so only the drop
        // job's progress form reaches taskCallBack from here.
        if(StringUtils.equals(key, "droptabletaskcallback")){
            // 删除数据表后台任务回调处理
            taskCallBack(e);
        }
    }

    @Override
    public void taskCallBack(boolean success, ClosedCallBackEvent e) {
        // 删除表结束时刷新界面和操作控件
        if (success) {
            // The form is refreshed first, then the table name and number and the import button
            // are hidden and create_table is shown again.
            this.getView().invokeOperation("refresh");
            this.getView().setVisible(Boolean.FALSE, "tablename", "tablenumber");
            this.getView().setVisible(Boolean.TRUE, "create_table");
            this.getView().setVisible(Boolean.FALSE, "importdata");
        }
    }

    private void dispatchDroptable(DynamicObject dataEntity) {
        try {
            JobInfo jobInfo = new JobInfo();
            // The job runs with the current request's language, user and organisation.
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("faf");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("model-droptabletask job");
            // A random UUID serves as the job id and is logged so the job can be found in the
            // logs.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("AnalysisModelDroptableTask.dispatchDroptable JobId:{}", jobId);
            // The task class is named as a string; it receives the current page id and the model's
            // primary key through params.
            jobInfo.setTaskClassname("kd.macc.faf.system.AnalysisModelDroptableTask");
            Map<String, Object> params = new HashMap<>();
            params.put("pageId", this.getPageCache().getPageId());
            params.put("modelId", dataEntity.getPkValue());
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "droptabletaskcallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("删除数据表异步任务", "FAFAnalysisModelOperationPlugin_2", "macc-faf-formplugin"));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user can neither send the job to the background nor stop it, so the progress
            // form stays open until the job ends and then fires the close callback.
            jobFormInfo.setCanBackground(false);
            jobFormInfo.setCanStop(false);
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception ex) {
            logger.error("dispatchDroptable error", ex);
            // Any failure while building or dispatching the job is logged and rethrown as a
            // business exception with error code "0" and the original message.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()), new Object[0]);
        }
    }
}
