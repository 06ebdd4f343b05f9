// Stand-in for the Kingdee Cosmic platform: the answer of the licence service.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form shown instead of a refused one: none here, the refusal message is shown. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
