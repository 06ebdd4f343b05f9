// Stand-in for the Kingdee Cosmic platform: the licence service. No licence is held here: it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult check(String appId, String formId) {
        return new LicenseCheckResult(false, String.format("没有应用“%s”中“%s”的许可，请联系管理员。", appId, formId));
    }
}
