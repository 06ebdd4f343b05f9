/*
 * Modal picker for enum dimension values. openBy turns the ValueMapItem list into value/name maps
 * and passes them, with the already selected values, as custom parameters. afterCreateNewData
 * builds one entry row per item and ticks those whose value was selected. On OK, the ticked values
 * and names are each joined with commas and returned to the caller's close callback. Both joins
 * follow the same row order, so positions correspond.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;

/**
 * 枚举值选择对话框：为枚举维度勾选一个或多个枚举值，确定后回传 {"value": 枚举值（逗号分隔）, "text": 枚举名称（逗号分隔）}
 */
public class FAFInputComboFormPlugin extends AbstractFormPlugin {

    private static final String FORM_ID = "pa_fasinputcombo";

    // 打开参数：枚举项（值、名称）、已选的枚举值（逗号分隔）
    private static final String PARAM_ITEMS = "items";
    /**
     * The key is spelled "seleted" on both the opening and reading sides, so both must change
     * together.
     */
    private static final String PARAM_SELETED = "seleted";

    private static final String ENTRY_ITEM = "itementry";
    private static final String F_E_SELECTED = "selected";
    private static final String F_E_ITEMVALUE = "itemvalue";
    private static final String F_E_ITEMNAME = "itemname";
    private static final String BTN_OK = "btnok";

    /**
     * ITEM_VALUE names the value both in each item map and in the returned map; the returned names
     * use RETURN_TEXT instead of ITEM_NAME.
     */
    private static final String ITEM_VALUE = "value";
    private static final String ITEM_NAME = "name";
    private static final String RETURN_TEXT = "text";

    /**
     * 打开枚举值选择对话框
     * @param plugin 发起选择的插件
     * @param caption 对话框标题（维度名称）
     * @param params items：枚举项（List&lt;ValueMapItem&gt;），seleted：已选的枚举值（逗号分隔）
     * @param actionId 回调标识，回传 Map：value、text
     */
    public static void openBy(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 枚举项以值、名称的简单结构传递
        List<Map<String, String>> items = new ArrayList<>();
        List<ValueMapItem> valueMapItems = FAFUtils.cast(params.get(PARAM_ITEMS));
        if (valueMapItems != null) {
            for (ValueMapItem valueMapItem : valueMapItems) {
                Map<String, String> item = new LinkedHashMap<>(2);
                item.put(ITEM_VALUE, valueMapItem.getValue());
                // An item without a name shows its value as the name.
                item.put(ITEM_NAME, valueMapItem.getName() == null ? valueMapItem.getValue() : valueMapItem.getName().toString());
                items.add(item);
            }
        }
        parameter.setCustomParam(PARAM_ITEMS, items);
        // The selected text is passed through unchanged and may be null.
        parameter.setCustomParam(PARAM_SELETED, params.get(PARAM_SELETED));
        // The callback binds actionId to the calling plugin, which receives what
        // returnDataToParent sends.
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
        List<Map<String, String>> items = this.getView().getFormShowParameter().getCustomParam(PARAM_ITEMS);
        String seleted = this.getView().getFormShowParameter().getCustomParam(PARAM_SELETED);
        // "A, B" preselects A and B because parts are trimmed; blank means nothing is ticked. Item
        // values are not trimmed, so a value with surrounding spaces never matches.
        Set<String> seletedValues = StringUtils.isBlank(seleted) ? new HashSet<>()
                : Arrays.stream(seleted.split(",")).map(String::trim).collect(Collectors.toSet());
        // With no items, the entry stays empty and OK can only show the at-least-one tip.
        if (items == null) {
            return;
        }
        for (Map<String, String> item : items) {
            int row = this.getModel().createNewEntryRow(ENTRY_ITEM);
            this.getModel().setValue(F_E_ITEMVALUE, item.get(ITEM_VALUE), row);
            this.getModel().setValue(F_E_ITEMNAME, item.get(ITEM_NAME), row);
            this.getModel().setValue(F_E_SELECTED, seletedValues.contains(item.get(ITEM_VALUE)), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button proceeds; other clicks fall through to the base handler alone.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<String> values = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ITEM)) {
            // Value and name are added together, so the i-th name belongs to the i-th value.
            if (row.getBoolean(F_E_SELECTED)) {
                values.add(row.getString(F_E_ITEMVALUE));
                names.add(row.getString(F_E_ITEMNAME));
            }
        }
        // An empty selection keeps the dialog open with a tip instead of returning nothing.
        if (values.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个枚举值。", "FAFInputComboFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            return;
        }
        Map<String, String> result = new HashMap<>(2);
        result.put(ITEM_VALUE, String.join(",", values));
        result.put(RETURN_TEXT, String.join(",", names));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
