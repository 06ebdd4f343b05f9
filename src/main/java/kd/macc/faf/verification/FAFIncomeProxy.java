/*
 * Implements formula-editor behaviour for an editor form held in FAFConditionEdit, handling its
 * button clicks, field-tree clicks and data events. Three model fields are kept in step:
 * fexpression, fextraexpression and fdescription. Each operator is inserted into all three, while
 * a tree click fills fexpression and fdescription. Confirming checks that fexpression matches
 * ftranexpr, runs tranExpression over fextraexpression, and returns the three values to the parent
 * form as JSON. Several handlers set the editor's proxy to null and then call the editor's own
 * handler of the same name.
 */
package kd.macc.faf.verification;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.excel.FormulaException;
import kd.macc.faf.util.CalculateUtils;

/**
 * Every handler reaches the view and model through the FAFConditionEdit field, which the
 * constructor sets.
 */
public class FAFIncomeProxy extends IFAFConditionEditProxy {
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        String ctlSourceKey = ctlSource.getKey();

        // This branch does not end the method when it succeeds. Control then reaches the chain
        // below, where "btnok" matches none of the named keys and goes to clickCompareButton,
        // which inserts nothing for it.
        if ("btnok".equals(ctlSourceKey)) {
            IFormView view = FAFConditionEdit.getView();
            IDataModel model = view.getModel();
            // 表达式
            String fexpression = (String) model.getValue("fexpression");
            // 表达式转换
            String ftranexpr = (String) model.getValue("ftranexpr");
            // 附加表达式
            String fextraexpression = (String) model.getValue("fextraexpression");
            // 描述
            String fdescription = (String) model.getValue("fdescription");

            // 表达式为空 或者表达式计算错误 提示
            if ("".equals(fexpression)) {
                FAFConditionEdit.getView()
                        .showTipNotification(ResManager.loadKDString("请输入公式表达式。", "FAFIncomeProxy_0", "macc-faf-formplugin"));
                return;
            } else if (!fexpression.equals(ftranexpr)) {
                FAFConditionEdit.getView()
                        .showTipNotification(ResManager.loadKDString("表达式错误。", "FAFIncomeProxy_1", "macc-faf-formplugin"));
                return;
            }

            // Any failure from tranExpression, including the FormulaException it raises, is
            // rethrown as a KDBizException with a localized message, so nothing is returned to the
            // parent.
            try {
                // 检查表达式正确性
                tranExpression(fexpression);
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("表达式错误", "FAFIncomeProxy_2", "macc-faf-formplugin"));
            }

            // 回传表达式和表达式说明
            Map<String, String> formulaObj = new HashMap<>(3);
            formulaObj.put("expression", fexpression);
            formulaObj.put("fextraexpression", fextraexpression);
            formulaObj.put("description", fdescription);
            FAFConditionEdit.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            FAFConditionEdit.getView().close();
        }
        // Cancel clears the proxy and then hands the same event to the editor's own click handler.
        if ("btncancel".contains(ctlSourceKey)) {
            FAFConditionEdit.setIproxy(null);
            FAFConditionEdit.click(evt);
        } else if ("clr".equalsIgnoreCase(ctlSourceKey)) {
            FAFConditionEdit.getView().getModel().setValue("fextraexpression", "");
            FAFConditionEdit.getView().getModel().setValue("fexpression", "");
            FAFConditionEdit.getView().getModel().setValue("fdescription", "");
            FormulaEditHelper.setCursorIndex(FAFConditionEdit.getView(), "fextraexpression", 0);
            FormulaEditHelper.setCursorIndex(FAFConditionEdit.getView(), "fexpression", 0);
            FormulaEditHelper.setCursorIndex(FAFConditionEdit.getView(), "fdescription", 0);
        } else if (StringUtils.equalsIgnoreCase(ctlSourceKey, "backspace")) {
            //退格
            FormulaEditHelper.backSpaceExpression(FAFConditionEdit.getView(), "backspace", "fextraexpression");
            // The same backspace action is applied to each of the three fields in turn.
            FormulaEditHelper.backSpaceExpression(FAFConditionEdit.getView(), "backspace", "fexpression");
            FormulaEditHelper.backSpaceExpression(FAFConditionEdit.getView(), "backspace", "fdescription");
        } else {
            // Any other key goes to clickCompareButton, which maps operator buttons to their text.
            this.clickCompareButton(ctlSourceKey);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // On every click the tree is rebuilt from the treenodes custom parameter JSON, and the
        // clicked node is looked up by id with Integer.MAX_VALUE as the depth argument.
        String treenodes = (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode treeNode = SerializationUtils.fromJsonString(treenodes, TreeNode.class);
        String nodeId = e.getNodeId().toString();
        TreeNode clickNode = treeNode.getTreeNode(nodeId, Integer.MAX_VALUE);
        String text = clickNode.getText();
        // The name is the text after the first space; with no space, indexOf returns -1 and the
        // whole text is kept. For example, "1001 Sales" gives "Sales", and "Sales" stays "Sales".
        String name = text.substring(text.indexOf(" ") + 1);

        // The node id goes into fexpression and the name into fdescription; a tree click here
        // leaves fextraexpression unchanged.
        FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fexpression", nodeId);
        FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fdescription", name);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The editor's own afterCreateNewData runs first with the proxy cleared. Then the
        // condition tab and the comparison, logical and function buttons are hidden.
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.afterCreateNewData(e);
        // 不需要显示分录和函数
        FAFConditionEdit.getView()
                .setVisible(false, new String[]{"tabpageap_condition", "btnequal",
                        "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal",
                        "btnand", "btnor", "btnfunction"});
        // fexpression and fdescription are disabled, so the user cannot type into them directly;
        // they change through buttons and tree clicks.
        FAFConditionEdit.getView().setEnable(false, new String[]{"fexpression", "fdescription"});
    }

    @Override
    void afterBindData(EventObject e) {
        // 获取附加表达式
        String fextraexpression = (String) FAFConditionEdit.getView().getFormShowParameter()
                .getCustomParam("fextraexpression");
        // fextraexpression comes from the caller's custom parameter. When that is blank (null,
        // empty or whitespace), the bound fexpression value is used instead.
        if (StringUtils.isBlank(fextraexpression)) {
            fextraexpression = (String) FAFConditionEdit.getView().getModel().getValue("fexpression");
        }
        FAFConditionEdit.getView().getModel().setValue("fextraexpression", fextraexpression);
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.afterBindData(e);
    }

    /**
     * Stores the editor that every handler below uses for its view and model.
     */
    public FAFIncomeProxy(FAFConditionEdit FAFConditionEdit) {
        this.FAFConditionEdit = FAFConditionEdit;
    }

    /**
     * 表达式计算正确性：清单处理成(Ax)再业务判断
     */
    @Override
    public String tranExpression(String expression) {
        // The proxy is cleared before the editor's own tranExpression is called below.
        this.FAFConditionEdit.setIproxy(null);
        String fextraexpression = (String) this.FAFConditionEdit.getView().getModel().getValue("fextraexpression");
        // CalculateUtils.format gets fextraexpression and a mapping that wraps each value v as
        // "(A" + v + ")", so 5 would become "(A5)".
        String expression_new = CalculateUtils.format(fextraexpression, v -> "(A" + v + ")");

        String tranExpressionReturnData = "";
        try {
            tranExpressionReturnData = this.FAFConditionEdit.tranExpression(expression_new);
        } catch (Exception e) {
            throw new FormulaException(ResManager.loadKDString("表达式错误", "FAFIncomeProxy_2", "macc-faf-formplugin"));
        }
        // If the editor's conversion returns the formatted string unchanged, the original
        // expression argument is returned; otherwise the converted text is returned.
        if (tranExpressionReturnData.equals(expression_new)) {
            return expression;
        }
        return tranExpressionReturnData;
    }

    /**
     * Maps a button key to operator text and inserts it at the cursor of all three fields. Unknown
     * keys leave compareValue empty, so nothing is inserted. Keys such as btnequal and btnand are
     * still mapped even though afterCreateNewData hides their buttons.
     */
    private void clickCompareButton(String compareKey) {
        String compareValue = "";
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "=";
                break;
            case "btnnotequal":
                compareValue = "<>";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "and";
                break;
            case "btnor":
                compareValue = "or";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
        }

        if (!StringUtils.isBlank(compareValue)) {
            FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), compareKey, "fextraexpression",
                    compareValue);
            FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), compareKey, "fexpression", compareValue);
            FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), compareKey, "fdescription", compareValue);
        }
    }

}
