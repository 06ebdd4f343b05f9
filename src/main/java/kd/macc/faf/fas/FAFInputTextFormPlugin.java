/*
 * Modal dialog for typing dimension values as free text. openBy shows it with a close callback to
 * the calling plugin. OK returns the trimmed text as a single string and refuses blank input with
 * a tip.
 */
package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 文本值录入对话框：为其他类型的维度录入维度值（多个以逗号分隔），确定后回传录入的文本
 */
public class FAFInputTextFormPlugin extends AbstractFormPlugin {

    private static final String FORM_ID = "pa_fasinputtext";

    private static final String F_INPUTTEXT = "inputtext";
    private static final String BTN_OK = "btnok";

    /**
     * 打开文本值录入对话框
     * @param plugin 发起录入的插件
     * @param caption 对话框标题（维度名称）
     * @param actionId 回调标识，回传录入的文本（String）
     */
    public static void openBy(AbstractFormPlugin plugin, String caption, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback binds actionId to the caller, which receives the String sent by
        // returnDataToParent.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button proceeds; other clicks get the base handling only.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String text = (String) this.getModel().getValue(F_INPUTTEXT);
        // Empty or whitespace-only input keeps the dialog open.
        if (StringUtils.isBlank(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入值。", "FAFInputTextFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // Only outer spaces are trimmed; commas and spaces between values are returned as typed.
        this.getView().returnDataToParent(text.trim());
        this.getView().close();
    }
}
