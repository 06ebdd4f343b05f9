// Stand-in for the Kingdee Cosmic platform: the value-by-conditions editor: rows of (way, condition, formula); OK returns CRValByConditions JSON.
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Makes one entry row per item of the "crvalbyconditions" JSON. On OK it writes each row's five
 * fields back as items, joins "conditiondesc: formuladesc" texts with "; " as the description,
 * returns the result and closes. A condition or formula editor's result, matched by action id,
 * stores its JSON in the current row and puts its description, or its expression when that is
 * blank, into the description field.
 */
public class GetValByConditionEdit extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";
    private static final String[] FIELDS = {"selecttype", "condition", "conditiondesc", "formula", "formuladesc"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btncancel");
    }

    /** The "crvalbyconditions" parameter gives the rows. */
    @Override
    public void afterCreateNewData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("crvalbyconditions");
        if (StringUtils.isNotBlank(json)) {
            for (Map<String, String> item : SerializationUtils.fromJsonString(json, CRValByConditions.class).getItems()) {
                int row = getModel().createNewEntryRow(ENTRY);
                for (String field : FIELDS) {
                    getModel().setValue(field, item.get(field), row);
                }
            }
        }
    }

    /** btnok returns the rows as CRValByConditions JSON; btncancel closes. */
    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if ("btnok".equals(key)) {
            CRValByConditions conditions = new CRValByConditions();
            StringBuilder description = new StringBuilder();
            for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
                Map<String, String> item = new LinkedHashMap<>();
                for (String field : FIELDS) {
                    item.put(field, row.getString(field));
                }
                conditions.getItems().add(item);
                description.append(description.length() == 0 ? "" : "; ").append(row.getString("conditiondesc"))
                        .append(": ").append(row.getString("formuladesc"));
            }
            conditions.setDescription(description.toString());
            getView().returnDataToParent(SerializationUtils.toJsonString(conditions));
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    /** The condition or formula editor's result goes into the current row. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof String)) {
            return;
        }
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        JSONObject json = JSON.parseObject((String) e.getReturnData());
        String target = "conditiondesc".equals(e.getActionId()) ? "condition" : "formuladesc".equals(e.getActionId()) ? "formula" : null;
        if (target != null) {
            Object text = json.get("description");
            String description = text instanceof Map ? String.valueOf(((Map<?, ?>) text).get("zh_CN")) : (String) text;
            getModel().setValue(target, e.getReturnData(), row);
            getModel().setValue(e.getActionId(), StringUtils.isBlank(description) ? json.getString("expression") : description, row);
        }
    }
}
