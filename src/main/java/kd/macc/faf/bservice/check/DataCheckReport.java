/*
 * Models one data-check report: one rule checked for an organization and period, stored as a
 * dynamic object with one entry row per check condition. Callers wrap a loaded or new report
 * object and call addRow once per condition. They then persist it with save, or change a single
 * row later through updateRowAndSave. Each row keeps the condition's primary key plus a JSON copy
 * of four rule-row fields, so the report still carries the condition text after the rule changes.
 */
package kd.macc.faf.bservice.check;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据检查报告（faf_datacheckreport）：一条规则在某组织、期间的检查结果，每个校验条件一行
 * <p>行的 checkcondition_tag 为规则分录的JSON（checkcondition_tag、checkconditiondesc、promptmode、tipstext），供数据详情报表使用。</p>
 */
public class DataCheckReport {

    public static final String ENTITY = "faf_datacheckreport";
    public static final String ENTRY = "entryentity";
    public static final String FIELD_CONDITION_ID = "checkconditionid";
    public static final String FIELD_CONDITION_TAG = "checkcondition_tag";
    public static final String FIELD_RESULT = "checkresult";
    public static final String FIELD_TIPS_TEXT = "tipstext";

    /**
     * Fields copied from the rule row into the JSON tag, in this order; the LinkedHashMap in
     * addRow keeps the order in the serialized text.
     */
    private static final String[] RULE_ROW_FIELDS = {"checkcondition_tag", "checkconditiondesc", "promptmode", "tipstext"};

    private final DynamicObject dataEntity;

    /**
     * @param dataEntity 检查报告
     */
    public DataCheckReport(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * 按规则分录（校验条件）添加一行检查结果：通过时无提示信息，否则取条件的提示信息
     * @param ruleRow 规则分录行
     * @param result 检查结果编码，见 DataCheckResultEnum
     */
    public void addRow(DynamicObject ruleRow, String result) {
        // Each field is read with getString, so the tag holds text values only, and an unset field
        // is stored under its key as whatever getString returns.
        Map<String, Object> condition = new LinkedHashMap<>(4);
        for (String field : RULE_ROW_FIELDS) {
            condition.put(field, ruleRow.getString(field));
        }
        // addNew appends to the entity's collection in memory only; nothing reaches the database
        // until save is called.
        DynamicObject row = dataEntity.getDynamicObjectCollection(ENTRY).addNew();
        row.set(FIELD_CONDITION_ID, ruleRow.getPkValue());
        row.set(FIELD_CONDITION_TAG, SerializationUtils.toJsonString(condition));
        row.set(FIELD_RESULT, result);
        // Only a result equal to the PASS code "1" clears the tips text. For example, result "2"
        // or "3", or an unknown or null code, copies the rule row's tipstext.
        row.set(FIELD_TIPS_TEXT, DataCheckResultEnum.PASS.getCode().equals(result) ? "" : ruleRow.getString("tipstext"));
    }

    /**
     * 更新一行的检查结果与提示信息并保存报告
     * @param entryId 报告分录行ID
     * @param result 检查结果编码，见 DataCheckResultEnum
     * @param tipsText 提示信息
     */
    public void updateRowAndSave(Long entryId, String result, String tipsText) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(ENTRY);
        for (DynamicObject row : rows) {
            // entryId is unboxed and compared numerically with the row's id. A null entryId
            // matches no row, and the loop does not stop at the first match.
            if (entryId != null && entryId == row.getLong("id")) {
                row.set(FIELD_RESULT, result);
                row.set(FIELD_TIPS_TEXT, tipsText);
            }
        }
        // The report is saved even when no row matched, so pending changes made elsewhere on the
        // entity are written too.
        save();
    }

    /**
     * 保存报告
     */
    public void save() {
        // The platform save helper is called with a one-element array, so only this report is
        // saved.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }
}
