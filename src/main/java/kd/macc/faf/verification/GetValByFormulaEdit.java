/*
 * Edits one value formula in a modal pa_formula form. openForm seeds the form with formula JSON,
 * an entity number and a field tree. On confirm, the stored formula is passed to getFormulaObj,
 * checked and converted, then returned to the caller as JSON; other clicks go to the inherited
 * editor.
 */
package kd.macc.faf.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *@Description 取值公式编辑
 */
public class GetValByFormulaEdit extends FormulaEdit {

    /**
     * The close callback goes to the given plugin with closeActionId, for example "formuladesc"
     * when called from GetValByConditionFormPlugin.
     */
    public static void openForm(String formulaJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin, String closeActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
            // The formula JSON this form was opened with is deserialized and handed to
            // getFormulaObj before its expression is checked.
            CRFormula formulaObj = deserialize(conditonJson);
            this.getFormulaObj(formulaObj);
            // If tranExpression or tranFormula fails, an error is shown and the method returns,
            // leaving the form open. Otherwise the converted text is stored with setExprTran
            // before the result is returned.
            try {
                String expression = formulaObj.getExpression();
                tranExpression(expression);
                String tranExpr = this.tranFormula(formulaObj);
                formulaObj.setExprTran(tranExpr);
            } catch (Throwable e) {
                this.getView().showErrorNotification(ResManager.loadKDString("表达式错误。", "GetValByFormulaEdit_0", "macc-faf-formplugin"));
                return;
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            this.getView().close();
        } else {
            super.click(evt);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The inequality, less-than, greater-than and logical buttons are hidden, but btnequal
        // stays visible.
        this.getView().setVisible(false, new String[]{"btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor"});
    }
}
