// Stand-in for the Kingdee Cosmic platform: the application a form belongs to.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class BizAppServiceHelp {
    /** The bos_devportal_bizapp row of the form's application, or null. */
    public static DynamicObject getBizAppByFormID(String formId) {
        String app = Meta.exists(formId) ? Meta.get(formId).getString("app") : null;
        return app == null ? null : Store.load("bos_devportal_bizapp", app);
    }
}
