/*
 * Drives a dialog that shows one entry row per parameter of the template named by the custom
 * parameter paramNumber, pre-filled from the JSON map passed as paramsrc_tag. Clicking the value
 * field opens a selection list for the current row's object type. The row index is stored in the
 * page cache before the list opens, so closedCallBack writes the chosen record's ID and name back
 * to that same row. The OK button gathers rows with a nonzero value ID into a map and refuses to
 * return while any must-input row has no value.
 */
package kd.macc.faf.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.util.BaseDataUtil;

/**
 * 数据源参数设置（pa_srcparam_setting）对话框插件
 * <p>按数据源类型的参数模板列出参数，逐个从其对象类型中选取值；确定时返回参数Map：
 * 参数编码为所选对象的ID（Long），参数编码+"name"为其名称。</p>
 */
public class FAFSrcParamSettingPlugin extends AbstractFormPlugin {

    private static final String PARAM_PARAMNUMBER = "paramNumber";
    private static final String PARAM_PARAMSRC_TAG = "paramsrc_tag";
    private static final String ENTRY_PARAM = "entryentity";
    private static final String FIELD_PARAMNUMBER = "paramnumber";
    private static final String FIELD_PARAMNAME = "paramname";
    private static final String FIELD_OBJECTTYPE = "objecttype";
    private static final String FIELD_MUSTINPUT = "mustinput";
    private static final String FIELD_PARAMVALUE = "paramvalue";
    private static final String FIELD_PARAMVALUEID = "paramvalueid";
    private static final String BTN_OK = "btnok";
    private static final String ACTIONID_PARAMVALUE = "paramvalue";
    /**
     * Page cache key that carries the entry row index from selectParamValue to closedCallBack,
     * where Integer.parseInt reads it back.
     */
    private static final String CACHE_PARAMROW = "paramrow";
    private static final String SUFFIX_NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering paramvalue as a click target routes clicks on the value field to click(),
        // which opens the selection list.
        addClickListeners(BTN_OK, FIELD_PARAMVALUE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String paramNumber = getView().getFormShowParameter().getCustomParam(PARAM_PARAMNUMBER);
        DynamicObject template = FAFParamTemplateHelper.getParamDynamic(paramNumber);
        if (template == null) {
            return;
        }
        Map<String, Object> setting = getSetting();
        IDataModel model = getModel();
        // Rows are created in template entry order, so each row index lines up with its template
        // entry.
        for (DynamicObject param : template.getDynamicObjectCollection(ENTRY_PARAM)) {
            int row = model.createNewEntryRow(ENTRY_PARAM);
            String number = param.getString(FIELD_PARAMNUMBER);
            DynamicObject objectType = param.getDynamicObject(FIELD_OBJECTTYPE);
            model.setValue(FIELD_PARAMNUMBER, number, row);
            model.setValue(FIELD_PARAMNAME, param.getString(FIELD_PARAMNAME), row);
            // The object type is stored as its entity number string; selectParamValue and
            // closedCallBack use that string as the entity to list and load.
            model.setValue(FIELD_OBJECTTYPE, objectType == null ? null : objectType.getString("number"), row);
            model.setValue(FIELD_MUSTINPUT, param.getBoolean(FIELD_MUSTINPUT), row);
            // 已设置的值
            Object pkValue = setting.get(number);
            if (objectType != null && pkValue != null) {
                setParamValue(row, BusinessDataServiceHelper.loadSingleFromCache(pkValue, objectType.getString("number")));
            }
        }
        // Makes row 0 current so that clicking the value field straight away has a row index for
        // selectParamValue to use.
        model.setEntryCurrentRowIndex(ENTRY_PARAM, 0);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (FIELD_PARAMVALUE.equals(key)) {
            selectParamValue();
        } else if (BTN_OK.equals(key)) {
            returnSetting();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only callbacks from the value action that carry a list selection are handled; any other
        // return data is ignored.
        if (!ACTIONID_PARAMVALUE.equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
        String cachedRow = getPageCache().get(CACHE_PARAMROW);
        if (selectedRows.isEmpty() || StringUtils.isBlank(cachedRow)) {
            return;
        }
        int row = Integer.parseInt(cachedRow);
        String objectType = (String) getModel().getValue(FIELD_OBJECTTYPE, row);
        // Only the first selected row is used; the record is reloaded from the row's object type
        // so setParamValue can read its name.
        setParamValue(row, BusinessDataServiceHelper.loadSingleFromCache(selectedRows.get(0).getPrimaryKeyValue(), objectType));
    }

    // 打开参数对象类型的F7列表
    private void selectParamValue() {
        int row = getModel().getEntryCurrentRowIndex(ENTRY_PARAM);
        // A negative index means there is no current row, for example when the template produced
        // no entries.
        if (row < 0) {
            return;
        }
        String objectType = (String) getModel().getValue(FIELD_OBJECTTYPE, row);
        if (StringUtils.isBlank(objectType)) {
            return;
        }
        ListShowParameter parameter = BaseDataUtil.createF7ShowParameter(objectType, false, null);
        parameter.setCaption((String) getModel().getValue(FIELD_PARAMNAME, row));
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_PARAMVALUE));
        // The row is cached before the form is shown so the close callback knows which row to
        // fill.
        getPageCache().put(CACHE_PARAMROW, String.valueOf(row));
        getView().showForm(parameter);
    }

    private void setParamValue(int row, DynamicObject value) {
        // A null record leaves the row's value and ID untouched.
        if (value == null) {
            return;
        }
        // The ID is stored as a long because returnSetting treats 0 as "not set".
        getModel().setValue(FIELD_PARAMVALUEID, FAFUtils.toLongPkvalue(value.getPkValue()), row);
        getModel().setValue(FIELD_PARAMVALUE, value.getString("name"), row);
    }

    // 确定：必录参数都已设置时返回参数Map并关闭
    private void returnSetting() {
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY_PARAM);
        List<String> missing = new ArrayList<>();
        Map<String, Object> setting = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // A value ID of 0 counts as unset; such a row is skipped, and it is reported only if
            // it is must-input.
            long valueId = row.getLong(FIELD_PARAMVALUEID);
            if (valueId == 0L) {
                if (row.getBoolean(FIELD_MUSTINPUT)) {
                    missing.add(row.getString(FIELD_PARAMNAME));
                }
                continue;
            }
            // Each set row adds two entries. For example, code org with ID 100 and value name A
            // yields org=100 and orgname=A.
            setting.put(row.getString(FIELD_PARAMNUMBER), valueId);
            setting.put(row.getString(FIELD_PARAMNUMBER) + SUFFIX_NAME, row.getString(FIELD_PARAMVALUE));
        }
        // All missing names are reported in one tip, joined with "、", and the dialog stays open.
        if (!missing.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请设置参数：%s。",
                    "FAFSrcParamSettingPlugin_0", "macc-faf-formplugin", new Object[0]), String.join("、", missing)));
            return;
        }
        // The map is handed to the parent before closing, so the parent's close callback receives
        // it.
        getView().returnDataToParent(setting);
        getView().close();
    }

    // 已设置的参数：自定义参数paramsrc_tag的JSON
    private Map<String, Object> getSetting() {
        // With no JSON an empty map is used, so every lookup in afterCreateNewData misses and the
        // rows start blank.
        String settingJson = getView().getFormShowParameter().getCustomParam(PARAM_PARAMSRC_TAG);
        if (StringUtils.isBlank(settingJson)) {
            return new LinkedHashMap<>();
        }
        return FAFUtils.cast(SerializationUtils.fromJsonString(settingJson, Map.class));
    }
}
