package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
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
}
