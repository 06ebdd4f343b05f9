/*
 * Background task that drops an analysis model's data table and reports the outcome to its caller.
 * It reads the model id from the task parameters and loads the pa_analysismodel record. It passes
 * the model's table number and name to FAFTableUtil.createOrDropTable with the drop task type and
 * turns the returned status into a localized message. The outcome goes back only through the
 * custom data of the final progress report, so the keys success, msg, msgType and showTime must
 * stay as they are for the receiving side to read them.
 */
package kd.macc.faf.system;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 删除分析模型数据表的后台任务（由分析模型的“删除数据表”调度）
 * <p>参数：modelId 分析模型ID，pageId 发起页面。结束时以自定义数据回传 success、msg、msgType、showTime，
 * 由 AbstractTaskCallBackPlugin 提示。</p>
 */
public class AnalysisModelDroptableTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The id may arrive as a Long or as a String, so it goes through String.valueOf first; a
        // missing or non-numeric value throws NumberFormatException.
        Long modelId = Long.valueOf(String.valueOf(params.get("modelId")));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        Map<String, Object> result = new HashMap<>(4);
        boolean success = false;
        String message;
        // A missing model is reported as a failure through the same progress channel rather than
        // thrown, so the caller still gets a message.
        if (model == null) {
            message = ResManager.loadKDString("分析模型不存在或已删除。", "AnalysisModelDroptableTask_0", "macc-faf-formplugin", new Object[0]);
        } else {
            String tableName = model.getString("tablename");
            IDataMapEntry<FAFSyncLogStatusEnum, String> dropResult = FAFTableUtil.createOrDropTable(modelId,
                    FAFWorkTaskTypeEnum.Drop_Table_Task, model.getString("tablenumber"), tableName, Boolean.FALSE);
            // Any status other than SUCCESS counts as failure, and the entry's value then carries
            // the reason that goes into the error text.
            success = dropResult.getKey() == FAFSyncLogStatusEnum.SUCCESS;
            message = success ? String.format(ResManager.loadKDString("数据表[%s]删除成功。", "AnalysisModelDroptableTask_1",
                    "macc-faf-formplugin", new Object[0]), tableName)
                    : String.format(ResManager.loadKDString("数据表删除失败：%s", "AnalysisModelDroptableTask_2",
                    "macc-faf-formplugin", new Object[0]), dropResult.getValue());
        }
        result.put("success", success);
        result.put("msg", message);
        result.put("msgType", success ? "successNotice" : "errorNotice");
        result.put("showTime", 3000);
        // This final report at 100 is the only place the result map leaves the task, so both
        // outcome branches must reach it.
        feedbackProgress(100, message, result);
    }
}
