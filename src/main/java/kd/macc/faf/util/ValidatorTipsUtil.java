/*
 * Builds a localized message explaining why a model cannot be used: it is missing, or
 * FAFAnalysisModelHelper judges it old-version; an empty string means the check passed.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;

/**
 * 操作前校验的提示信息
 */
public class ValidatorTipsUtil {

    /**
     * 校验分析模型是否为新版本（有明细表）：查看、补录、重算模型数据前调用
     * @param analysisModelId 分析模型ID
     * @return 不满足时的提示信息，满足时为空文本
     */
    public static String isModelNewVersion(Long analysisModelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (model == null) {
            return ResManager.loadKDString("分析模型不存在或已删除。", "ValidatorTipsUtil_0", "macc-faf-formplugin", new Object[0]);
        }
        // The old-version message is formatted with the model's name field.
        if (!FAFAnalysisModelHelper.isModelNewVersion(model)) {
            return String.format(ResManager.loadKDString("分析模型[%s]为旧版本，请先升级分析模型。", "ValidatorTipsUtil_1",
                    "macc-faf-formplugin", new Object[0]), model.getString("name"));
        }
        // Success is "" rather than null, so callers test for an empty string.
        return "";
    }
}
