package kd.macc.faf.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可校验工具
 */
public class LicenseUtil {

    /**
     * 校验当前应用下表单的许可
     * @param bizAppId 应用ID
     * @param formId 表单标识
     * @return 许可校验结果
     */
    public static LicenseCheckResult Check(String bizAppId, String formId) {
        return LicenseServiceHelper.check(bizAppId, formId);
    }
}
