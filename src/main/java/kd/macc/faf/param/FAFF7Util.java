/*
 * Opens any form as a modal dialog with a caption and custom parameters, and routes its close
 * result to the originating plugin's closedCallBack under the given actionId. Build one instance
 * per dialog, then call open with the form id.
 */
package kd.macc.faf.param;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 以模态对话框打开设置界面（如数据源参数设置pa_srcparam_setting），关闭时回调发起的插件
 */
public class FAFF7Util {

    private final AbstractFormPlugin plugin;
    private final String caption;
    private final String actionId;
    /**
     * The map is kept as passed and read only when open runs, so changes made to it before then
     * are seen.
     */
    private final Map<String, Object> params;

    /**
     * @param plugin 发起的插件，关闭时其closedCallBack收到返回数据
     * @param caption 对话框标题
     * @param actionId 回调标识
     * @param params 传给对话框的自定义参数
     */
    public FAFF7Util(AbstractFormPlugin plugin, String caption, String actionId, Map<String, Object> params) {
        this.plugin = plugin;
        this.caption = caption;
        this.actionId = actionId;
        this.params = params;
    }

    /**
     * 打开对话框
     * @param formId 对话框表单标识
     */
    public void open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null map opens the form with no custom parameters; otherwise each entry becomes one
        // custom parameter under its key.
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
