/*
 * Drives a form that edits a list of get-value-by-condition rows in the entry entryentity; each
 * row holds a value type, a condition and a value formula. Clicking a row's condition or formula
 * description opens a modal sub-editor. That sub-editor gets the row's stored JSON plus the entity
 * number and field tree from this form's own custom parameters. The close callback carries the
 * clicked control key as its action id. Confirming needs at least one row, and every row must pass
 * validate before the inherited confirm runs. Static helpers open this form and build the
 * serialized field tree that these editors take as treenodes.
 */
package kd.macc.faf.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.GetValByConditionEdit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.util.EntityFieldTreeOption;
import kd.macc.faf.util.EntityFieldTreeResult;
import kd.macc.faf.util.EntityTreeUtil;
import kd.macc.faf.util.ExpressionType;

/**
 * @Description 按条件取值表单插件
 */
public class GetValByConditionFormPlugin extends GetValByConditionEdit {

    @Override
    public void initialize() {
        // These three controls are registered so that click below receives their events.
        this.addClickListeners(new String[]{"conditiondesc", "formuladesc", "btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject e) {
        Control srcCtrl = (Control) e.getSource();
        if (srcCtrl.getKey().equalsIgnoreCase("conditiondesc")) {
            // The current row of entryentity decides whose stored condition JSON is edited;
            // entitynumber and treenodes are passed on unchanged from this form's parameters.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String formulaJson = (String) this.getModel().getValue("condition", rowIndex);
            String fieldNodes = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            // The action id is "conditiondesc", which lets the closed callback tell which
            // sub-editor closed.
            this.showPAConditionForm(formulaJson, entityNumber, fieldNodes, "conditiondesc");
        } else if (srcCtrl.getKey().equalsIgnoreCase("formuladesc")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String formulaJson = (String) this.getModel().getValue("formula", rowIndex);
            String fieldNodes = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            // The formula sub-editor is opened through GetValByFormulaEdit.openForm with the
            // action id "formuladesc".
            this.showPAFormulaForm(formulaJson, entityNumber, fieldNodes, "formuladesc");
        } else if (srcCtrl.getKey().equalsIgnoreCase("btnok")) {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // With no rows, a tip is shown and nothing is returned. With rows, super.click runs
            // only when validate passes.
            if (rowCount > 0) {
                if (this.validate()) {
                    super.click(e);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请录入取值条件。", "GetValByConditionFormPlugin_0", "macc-faf-formplugin"));
            }
        } else {
            // Any other control falls through to the inherited click handling.
            super.click(e);
        }
    }

    /**
     * Checks rows in order and stops at the first incomplete one. Each missing value among
     * selecttype, conditiondesc and formuladesc adds its label followed by '、', the last separator
     * is cut off, and the row number is reported 1-based. For example, row index 1 missing its
     * condition and formula shows "第2行，请录入条件、取值公式。" and returns false.
     */
    private boolean validate(){
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (rowCount > 0){
            String selectTypeErr = ResManager.loadKDString("取值方式", "GetValByConditionFormPlugin_1", "macc-faf-formplugin");
            String conditionErr = ResManager.loadKDString("条件", "GetValByConditionFormPlugin_2", "macc-faf-formplugin");
            String formulaErr = ResManager.loadKDString("取值公式", "GetValByConditionFormPlugin_3", "macc-faf-formplugin");
            String rowErr = ResManager.loadKDString("第%1$s行，请录入%2$s。", "GetValByConditionFormPlugin_4", "macc-faf-formplugin");
            for(int index = 0; index < rowCount; index++) {
                String selectType = (String) this.getModel().getValue("selecttype", index);
                StringBuilder sb = new StringBuilder();
                if (StringUtils.isEmpty(selectType)) {
                    sb.append(selectTypeErr).append('、');
                }
                String condition = (String) this.getModel().getValue("conditiondesc", index);
                if (StringUtils.isEmpty(condition)) {
                    sb.append(conditionErr).append('、');
                }
                String formula = (String) this.getModel().getValue("formuladesc", index);
                if (StringUtils.isEmpty(formula)) {
                    sb.append(formulaErr).append('、');
                }
                if (sb.length() > 0) {
                    this.getView().showTipNotification(String.format(rowErr, index + 1, sb.substring(0, sb.length() -1)));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    private void showPAFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        GetValByFormulaEdit.openForm(formulaJson, entityNumber, fieldNodes, this, sourceCtrlKey);
    }

    private void showPAConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey){
        // Opens faf_expression modally with the condition JSON under "formula" and a PROXY_CLASS
        // parameter holding the class name kd.macc.faf.verification.FAFConditionVerificationProxy.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("faf_expression");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.macc.faf.verification.FAFConditionVerificationProxy");
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens this form (pa_valbycondition) modally from any plugin, passing the rule-list JSON as
     * crvalbyconditions; the close callback goes back to that plugin with closeActionId.
     */
    public static void openForm(String conditionJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin, String closeActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_valbycondition");
        showParameter.getCustomParams().put("crvalbyconditions", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * Builds the field tree of entity entityNumber for condition expressions, including
     * entry-entity fields only when readChildEntity is true. It returns the tree as TreeNode JSON,
     * the same type that the tree-click handlers deserialize from treenodes.
     */
    public static String fieldNode(String entityNumber, boolean readChildEntity){
        // 构建实体字段树并序列化
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        option.setEntityType(mainEntityType);
        option.setReadEntryEntity(readChildEntity);
        option.setExprType(ExpressionType.Condition);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        return SerializationUtils.toJsonString(tree);
    }
}
