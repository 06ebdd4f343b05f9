/*
 * Modal form plugin for picking one system variable. openBy passes the current variable code and
 * registers a close callback. afterCreateNewData fills the combo from every FAFSystemVariableEnum
 * constant and preselects the passed code only if it is known. The OK click accepts only a known
 * code and returns it as a String.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;

/**
 * 匹配变量选择对话框：为组织维度选择系统变量（如当前组织），确定后回传变量编码
 */
public class FAFDialogMatchVariablePlugin extends AbstractFormPlugin {

    private static final String FORM_ID = "pa_fasmatchvariable";
    /**
     * The parameter key and the combo field key are both "systemvariable", yet they name different
     * things. Changing one does not require changing the other.
     */
    private static final String PARAM_VARIABLE = "systemvariable";

    private static final String F_SYSTEMVARIABLE = "systemvariable";
    private static final String BTN_OK = "btnok";

    /**
     * 打开匹配变量选择对话框
     * @param plugin 发起选择的插件
     * @param variable 已选的变量编码，可为空
     * @param actionId 回调标识，回传变量编码（String）
     */
    public static void openBy(AbstractFormPlugin plugin, String variable, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PARAM_VARIABLE, variable);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ComboItem> items = new ArrayList<>();
        // The items are rebuilt from the enum on each open, so the choices follow its constants
        // and captions in declaration order.
        for (FAFSystemVariableEnum variable : FAFSystemVariableEnum.values()) {
            items.add(new ComboItem(new LocaleString(variable.getCaption()), variable.getCode()));
        }
        ComboEdit comboEdit = this.getControl(F_SYSTEMVARIABLE);
        comboEdit.setComboItems(items);

        String variable = this.getView().getFormShowParameter().getCustomParam(PARAM_VARIABLE);
        // An empty or unknown incoming code is not set, leaving the combo unselected.
        if (FAFSystemVariableEnum.getEnum(variable) != null) {
            this.getModel().setValue(F_SYSTEMVARIABLE, variable);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String variable = (String) this.getModel().getValue(F_SYSTEMVARIABLE);
        // Both checks are needed. Blank means nothing was chosen, and the enum lookup rejects any
        // value outside the listed codes.
        if (StringUtils.isBlank(variable) || FAFSystemVariableEnum.getEnum(variable) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择匹配变量。", "FAFDialogMatchVariablePlugin_0", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // The caller's callback receives the plain code string, not the enum constant.
        this.getView().returnDataToParent(variable);
        this.getView().close();
    }
}
