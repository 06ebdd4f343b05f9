package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.ModelVersionEnum;

/**
 * 分析模型帮助类
 */
public class FAFAnalysisModelHelper {

    /**
     * 分析模型是否为新版本（汇总表之外另有明细表）
     * @param model 分析模型
     */
    public static boolean isModelNewVersion(DynamicObject model) {
        return ModelVersionEnum.new_version.getCodeStr().equals(model.getString("version"));
    }

    /**
     * 把分析模型升级为新版本（保存版本字段），已是新版本时不处理
     * @param analysisModelId 分析模型ID
     */
    public static void upgradeModelVersion(Long analysisModelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        if (model != null && !isModelNewVersion(model)) {
            model.set("version", ModelVersionEnum.new_version.getCodeStr());
            SaveServiceHelper.save(new DynamicObject[]{model});
        }
    }
}
