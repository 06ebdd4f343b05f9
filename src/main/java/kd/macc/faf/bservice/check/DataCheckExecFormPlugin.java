/*
 * Modal form that runs selected data check rules by hand. afterCreateNewData copies system, model
 * and org from the open parameters into the fields, and the OK button calls execute. execute
 * requires an org and a period and confirms that every rule's model has a table before writing
 * anything. Then for each rule it reuses or creates the report for that rule, org and period, adds
 * one row per checked condition and saves it. Finally it returns the report IDs to the parent and
 * closes.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.helper.FAFAnalysisModelHelper;

/**
 * 数据检查规则-手工执行（faf_datacheckexec）：按所选组织、期间执行列表所选规则，每条规则生成（或刷新）一份检查报告
 */
public class DataCheckExecFormPlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_datacheckexec";

    private static final String FIELD_SYSTEM = "system";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_PERIOD = "period";
    private static final String PARAM_RULE_IDS = "checkruleidlist";
    private static final String BTN_OK = "btnok";
    private static final String ENTITY_RULE = "faf_datacheckrule";

    /**
     * 构建手工执行页面的打开参数（模态），调用方再设置 system、model、org、checkruleidlist
     */
    public static FormShowParameter createShowParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(ResManager.loadKDString("手工执行数据检查", "DataCheckExecFormPlugin_0", "macc-faf-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Custom parameters arrive as untyped values and are converted to Long keys before being
        // set.
        this.getModel().setValue(FIELD_SYSTEM, FAFUtils.toLongPkvalue(parameter.getCustomParam(FIELD_SYSTEM)));
        this.getModel().setValue(FIELD_MODEL, FAFUtils.toLongPkvalue(parameter.getCustomParam(FIELD_MODEL)));
        this.getModel().setValue(FIELD_ORG, FAFUtils.toLongPkvalue(parameter.getCustomParam(FIELD_ORG)));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button triggers execution; other clicks do nothing here.
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            execute();
        }
    }

    private void execute() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_ORG);
        DynamicObject period = (DynamicObject) this.getModel().getValue(FIELD_PERIOD);
        // Both fields are needed because reports are keyed and filtered by org and period.
        if (org == null || period == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择检查组织和检查期间。", "DataCheckExecFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // IDs that no longer exist are simply absent from the loaded map, so they are skipped
        // without a message.
        List<DynamicObject> rules = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(getRuleIds(), ENTITY_RULE).values());
        // Validation runs as a separate pass first, so one rule whose model has no table aborts
        // the run before any report is saved.
        for (DynamicObject rule : rules) {
            DynamicObject model = FAFAnalysisModelHelper.loadAnalysisModel(rule.get("model_id"));
            if (model == null || StringUtils.isEmpty(model.getString("tablenumber"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("规则[%s]的分析模型还没有数据表，请先建表。", "DataCheckExecFormPlugin_2", "macc-faf-formplugin", new Object[0]), rule.getString("number")));
                return;
            }
        }
        List<Object> reportIds = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            DataCheckReport report = loadOrCreateReport(rule, org, period);
            // The model is loaded again for each rule; its table number was already confirmed in
            // the first pass.
            DynamicObject model = FAFAnalysisModelHelper.loadAnalysisModel(rule.get("model_id"));
            for (DynamicObject ruleRow : rule.getDynamicObjectCollection("entryentity")) {
                // Unchecked rows and rows with no condition are skipped, so a report can be saved
                // with no result rows.
                if (!ruleRow.getBoolean("checked") || StringUtils.isBlank(ruleRow.getString("checkcondition_tag"))) {
                    continue;
                }
                int notPass = DataCheckBusinessHelper.countNotPassRows(model, ruleRow, org.getPkValue(), period.getPkValue());
                // Zero failing rows records PASS; any other count records the row's prompt mode as
                // the result. For example, 3 failing rows under prompt mode X record X.
                report.addRow(ruleRow, notPass == 0 ? DataCheckResultEnum.PASS.getCode() : ruleRow.getString("promptmode"));
            }
            report.save();
            // Read after save so a newly created report contributes its assigned primary key.
            reportIds.add(report.getDataEntity().getPkValue());
        }
        IFormView parentView = this.getView().getParentView();
        // The notification and form action are sent only when the form was opened from a parent
        // view.
        if (parentView != null) {
            parentView.showSuccessNotification(String.format(ResManager.loadKDString("数据检查执行完成，共生成%s份检查报告。", "DataCheckExecFormPlugin_3", "macc-faf-formplugin", new Object[0]), reportIds.size()));
            this.getView().sendFormAction(parentView);
        }
        // IDs are returned even when the list is empty, for example when the rule ID parameter was
        // missing.
        this.getView().returnDataToParent(reportIds);
        this.getView().close();
    }

    // 列表传入的规则ID，打开参数序列化后可能为集合
    private Object[] getRuleIds() {
        Object ids = this.getView().getFormShowParameter().getCustomParam(PARAM_RULE_IDS);
        // Accepts either an array or a collection; anything else, including null, yields no rules,
        // and execution then produces no reports.
        Collection<?> list = ids instanceof Object[] ? Arrays.asList((Object[]) ids)
                : ids instanceof Collection ? (Collection<?>) ids : Collections.emptyList();
        return list.stream().map(FAFUtils::toLongPkvalue).toArray();
    }

    // 同一规则、组织、期间已有报告时清空其结果后复用，否则新建
    private DataCheckReport loadOrCreateReport(DynamicObject rule, DynamicObject org, DynamicObject period) {
        QFilter filter = new QFilter("checkrule", "=", rule.getPkValue()).and("org", "=", org.getPkValue())
                .and("period", "=", period.getPkValue());
        // At most one report per rule, org and period is expected, and this takes the first match
        // it finds.
        DynamicObject exist = QueryServiceHelper.queryOne(DataCheckReport.ENTITY, "id", filter.toArray());
        DynamicObject entity;
        if (exist != null) {
            entity = BusinessDataServiceHelper.loadSingle(exist.get("id"), DataCheckReport.ENTITY);
            // Clearing the entries makes a re-run replace the earlier results instead of adding to
            // them.
            entity.getDynamicObjectCollection(DataCheckReport.ENTRY).clear();
        } else {
            entity = BusinessDataServiceHelper.newDynamicObject(DataCheckReport.ENTITY);
            // The bill number joins the three numbers; for example, rule R01, org O1 and period P1
            // give R01_O1_P1.
            entity.set("billno", String.join("_", rule.getString("number"), org.getString("number"), period.getString("number")));
            entity.set("system", rule.get("system"));
            entity.set("model", rule.get("model"));
            entity.set("checkrule", rule);
            entity.set("org", org);
            entity.set("period", period);
        }
        return new DataCheckReport(entity);
    }
}
