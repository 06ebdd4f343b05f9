// Stand-in for the Kingdee Cosmic platform: helpers about shown forms.
package kd.bos.form;

import kd.bos.host.Meta;

public class ShowFormHelper {
    /** The application a form belongs to: the parameter's, else the form metadata's "app". */
    public static String getBizAppId(FormShowParameter parameter) {
        if (parameter.getAppId() != null) {
            return parameter.getAppId();
        }
        return Meta.get(parameter.getFormId()).getString("app");
    }
}
