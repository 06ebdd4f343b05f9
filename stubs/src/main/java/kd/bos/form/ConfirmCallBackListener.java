// Stand-in for the Kingdee Cosmic platform: who hears the answer to a confirm box, under which id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in that hears the answer; null: every plug-in of the form. */
    public Object getPlugin() {
        return plugin;
    }
}
