/*
 * Specializes the income formula editor for report items by changing what a field-tree click
 * inserts and which nodes a search accepts. A leaf inserts its data value, the formatted form of
 * that value and its name. A parent inserts a parenthesized sum built from every node in its
 * subtree that carries data. Button handling, the expression check and returning results are
 * inherited from FAFIncomeProxy.
 */
package kd.macc.faf.verification;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.macc.faf.util.CalculateUtils;

/**
 * 报表项目
 */
public class FAFReportItemProxy extends FAFIncomeProxy{
    public FAFReportItemProxy(FAFConditionEdit FAFConditionEdit) {
        super(FAFConditionEdit);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // As in the parent class, the tree is deserialized from the treenodes parameter on each
        // click and searched by id at unlimited depth.
        String treeNodes = (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode treeNode = SerializationUtils.fromJsonString(treeNodes, TreeNode.class);
        IFormView view = FAFConditionEdit.getView();
        String id = e.getNodeId().toString();
        TreeNode clickNode = treeNode.getTreeNode(id, Integer.MAX_VALUE);
        Object data = clickNode.getData();
        List<TreeNode> children = clickNode.getChildren();

        // A node with children becomes a sum: the three builders start with "(", receive every
        // data-bearing node in depth-first order and end with ")". For example, children with data
        // X1 and X2 and texts "X1 Sales" and "X2 Cost" give fexpression "(X1 + X2)" and
        // fdescription "(Sales + Cost)". If no node in the subtree carries data, each field gets
        // "()".
        if(children != null && !children.isEmpty()){
            //父节点 - 递归处理所有子节点
            // 使用StringBuilder构建表达式
            StringBuilder transExpressionBuilder = new StringBuilder("(");
            StringBuilder expressionBuilder = new StringBuilder("(");
            StringBuilder descriptionBuilder = new StringBuilder("(");

            // 递归处理所有层级的子节点
            appendNodeData(clickNode, transExpressionBuilder, expressionBuilder, descriptionBuilder);

            // 加右括号
            transExpressionBuilder.append(")");
            expressionBuilder.append(")");
            descriptionBuilder.append(")");

            FormulaEditHelper.insertExpression(view, "tv_fields", "fextraexpression", transExpressionBuilder.toString());
            FormulaEditHelper.insertExpression(view, "tv_fields", "fexpression", expressionBuilder.toString());
            FormulaEditHelper.insertExpression(view, "tv_fields", "fdescription", descriptionBuilder.toString());
        } else{
            String text = clickNode.getText();
            String name = text.substring(text.indexOf(" ") + 1);
            // For a leaf, fextraexpression gets the data passed through
            // CalculateUtils.formulaItemFormat and fexpression gets the raw data. fdescription
            // gets the name, or the whole text when the name is empty.
            FormulaEditHelper.insertExpression(view, "tv_fields", "fextraexpression", CalculateUtils.formulaItemFormat(String.valueOf(data)));
            FormulaEditHelper.insertExpression(view, "tv_fields", "fexpression", String.valueOf(data));
            FormulaEditHelper.insertExpression(view, "tv_fields", "fdescription", name.isEmpty() ? text : name);
        }
    }

    @Override
    void initialize() {
        // Search accepts only tree nodes that carry data; this predicate ignores the search text
        // argument.
        FAFConditionEdit.setSearchExtraJudge((treeNode, text) ->{
            return treeNode.getData() != null;
        });
    }

    /**
     * 递归添加节点数据到表达式中
     * @param currentNode 当前处理的节点
     * @param transExpressionBuilder 转换表达式构建器
     * @param expressionBuilder 原始表达式构建器
     * @param descriptionBuilder 描述构建器
     */
    private void appendNodeData(TreeNode currentNode, StringBuilder transExpressionBuilder,
                               StringBuilder expressionBuilder, StringBuilder descriptionBuilder) {
        // 添加当前节点的数据（如果有数据）
        Object dataObj = currentNode.getData();
        // A node without data adds nothing itself, but its children are still visited, so grouping
        // nodes contribute only through their descendants.
        if (dataObj != null) {
            String dataStr = String.valueOf(dataObj);
            String text = currentNode.getText();
            String name = text.substring(text.indexOf(" ") + 1);

            // 转换表达式
            if (transExpressionBuilder.toString().endsWith("(")) {
                transExpressionBuilder.append(CalculateUtils.formulaItemFormat(dataStr));
            } else {
                transExpressionBuilder.append(" + ").append(CalculateUtils.formulaItemFormat(dataStr));
            }

            // 原始表达式
            if (expressionBuilder.toString().endsWith("(")) {
                expressionBuilder.append(dataStr);
            } else {
                expressionBuilder.append(" + ").append(dataStr);
            }

            // 描述
            if (descriptionBuilder.toString().endsWith("(")) {
                descriptionBuilder.append(name.isEmpty() ? text : name);
            } else {
                descriptionBuilder.append(" + ").append(name.isEmpty() ? text : name);
            }
        }

        // 递归处理子节点
        List<TreeNode> children = currentNode.getChildren();
        if (children != null && !children.isEmpty()) {
            for (TreeNode child : children) {
                appendNodeData(child, transExpressionBuilder, expressionBuilder, descriptionBuilder);
            }
        }
    }
}
