// Stand-in for the Kingdee Cosmic platform: what the condition and formula editors share: the field tree, operator buttons and the expression check.
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;

/**
 * Buttons and field-tree clicks append text to "fexpression" through FormulaEditHelper, which also
 * handles backspace, and tranExpression checks the result. The check splits the text around
 * operators and brackets and tracks bracket depth and whether an operand is due. It throws
 * FormulaException on a misplaced operator or operand, unbalanced brackets or a trailing operator;
 * a leading minus is allowed and an empty expression passes.
 */
public abstract class ExpressionEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    protected static final String FIELD_EXPRESSION = "fexpression";
    protected static final String FIELD_DESCRIPTION = "fdescription";
    private static final Map<String, String> OPERATORS = new LinkedHashMap<>();

    static {
        OPERATORS.put("btnadd", " + ");
        OPERATORS.put("btnsubtraction", " - ");
        OPERATORS.put("btnmultiplication", " * ");
        OPERATORS.put("btndivison", " / ");
        OPERATORS.put("btnleft", "(");
        OPERATORS.put("btnright", ")");
        OPERATORS.put("btnequal", " = ");
        OPERATORS.put("btnnotequal", " <> ");
        OPERATORS.put("btnlessthen", " < ");
        OPERATORS.put("btnmorethen", " > ");
        OPERATORS.put("btnlessequal", " <= ");
        OPERATORS.put("btnmoreequal", " >= ");
        OPERATORS.put("btnand", " and ");
        OPERATORS.put("btnor", " or ");
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "clr", "backspace");
        addClickListeners(OPERATORS.keySet().toArray(new String[0]));
        ((TreeView) getControl("tv_fields")).addTreeNodeClickListener(this);
    }

    /** The field tree from the "treenodes" parameter. */
    @Override
    public void afterBindData(EventObject e) {
        String treeNodes = getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(treeNodes)) {
            TreeView tree = getControl("tv_fields");
            tree.deleteAllNodes();
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
    }

    /** btncancel closes, clr clears, backspace deletes, operator buttons insert. */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
        } else if ("clr".equals(key)) {
            getModel().setValue(FIELD_EXPRESSION, "");
            getModel().setValue(FIELD_DESCRIPTION, "");
        } else if ("backspace".equals(key)) {
            FormulaEditHelper.backSpaceExpression(getView(), key, FIELD_EXPRESSION);
        } else if (OPERATORS.containsKey(key)) {
            FormulaEditHelper.insertExpression(getView(), key, FIELD_EXPRESSION, OPERATORS.get(key));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", FIELD_EXPRESSION, String.valueOf(e.getNodeId()));
    }

    /** Checks the expression: brackets balance and operators stand between operands. */
    protected String tranExpression(String expression) {
        String text = expression == null ? "" : expression;
        String[] tokens = text.replaceAll("(<=|>=|<>|[-+*/=<>()])", " $1 ").trim().split("\\s+");
        int depth = 0;
        boolean operandExpected = true;
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            if ("(".equals(token)) {
                depth++;
            } else if (")".equals(token)) {
                if (--depth < 0 || operandExpected) {
                    throw new FormulaException("bad expression: " + text);
                }
            } else if (token.matches("<=|>=|<>|[-+*/=<>]|(?i)and|(?i)or")) {
                if (operandExpected && !"-".equals(token)) {
                    throw new FormulaException("bad expression: " + text);
                }
                operandExpected = true;
            } else {
                if (!operandExpected) {
                    throw new FormulaException("bad expression: " + text);
                }
                operandExpected = false;
            }
        }
        if (depth != 0 || operandExpected && !text.trim().isEmpty()) {
            throw new FormulaException("bad expression: " + text);
        }
        return text;
    }
}
