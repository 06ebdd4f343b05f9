/*
 * Offers a modal dialog where the user picks fields from a map of field number to name, with one
 * entry row per field. Fields named in a comma-separated parameter are preselected. On OK, the
 * selected rows go back to the parent as a number-to-name map. The static opener sets both
 * parameters and the close callback, and the create and bind handlers read them back in that
 * order.
 */
package kd.macc.faf.designer;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

public class FAFSelectFieldDialogPlugin extends AbstractFormPlugin {

    private static final String FORMID = "pa_fieldselect_dialog";
    private static final String FIELD_FIELD_ENTRY = "field_entry";

    /**
     * Custom-parameter key for the comma-separated list of field numbers to preselect.
     */
    public static final String PARAM_HAD_SELECTFIELD = "had_selectField";
    /**
     * Custom-parameter key for the map of field number to display name shown as rows.
     */
    public static final String PARAM_AVAILABLE_FIELD = "param_available_field";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = getView();
        FormShowParameter fsp = view.getFormShowParameter();
        Map<String, String> availableFields = fsp.getCustomParam(PARAM_AVAILABLE_FIELD);
        Set<Map.Entry<String, String>> entries = availableFields.entrySet();//所有可选字段

        if(entries.size()>0){
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_FIELD_ENTRY, entries.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_FIELD_ENTRY);
            int i=0;
            for (Map.Entry<String, String> entry : entries) {
                DynamicObject dynamicObject = entryEntity.get(i);
                dynamicObject.set("name", entry.getValue());
                dynamicObject.set("number", entry.getKey());
                i++;
            }
            model.endInit();
            getView().updateView(FIELD_FIELD_ENTRY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        String hadSelectField = fsp.getCustomParam(PARAM_HAD_SELECTFIELD);//格式：逗号分隔的字段标识
        // For example, "a,b,z" against rows a, c, b selects rows 0 and 2. The unknown "z" matches
        // no row.
        if(StringUtils.isNotEmpty(hadSelectField)){
            IDataModel model = getModel();
            Set<String> selectFieldSet = new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            Map<String, String> availableFields = fsp.getCustomParam(PARAM_AVAILABLE_FIELD);
            Set<String> fieldNumberSet = availableFields.keySet();
            // retainAll works on the map's key set to check whether any preselected number is
            // actually available before touching the grid.
            fieldNumberSet.retainAll(selectFieldSet);//交集，可选且选中
            if(!CollectionUtils.isEmpty(fieldNumberSet)){
                int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
                EntryGrid entryGrid = getControl(FIELD_FIELD_ENTRY);
                // The array is sized for the worst case, where every requested field matches.
                // copyOf then trims it to the j rows actually found.
                int[] selectIdx = new int[selectFieldSet.size()];
                int j = 0;
                for (int i = 0; i < entryRowCount; i++) {
                    if(selectFieldSet.contains(model.getValue("number",i))){
                        selectIdx[j++] = i;
                    }
                }
                entryGrid.selectRows(Arrays.copyOf(selectIdx, j), -1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        IDataModel model = getModel();
        IFormView view = getView();
        if ("btnok".equals(key)){
            int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
            EntryGrid entry = getControl(FIELD_FIELD_ENTRY);
            int[] selectRows = entry.getSelectRows();
            // Keys are field numbers, so each selected field appears once. The map is sized to the
            // row count only as a capacity hint.
            Map<String, String> choiceFields = new HashMap<>(entryRowCount);
            for(int selectRow: selectRows){
                Object number = model.getValue("number", selectRow);
                Object name = model.getValue("name", selectRow);
                choiceFields.put(number.toString(), name.toString());
            }
            // The changed flag is cleared before returning data and closing the view.
            model.setDataChanged(false);
            view.returnDataToParent(choiceFields);
            view.close();
        }
    }

    /**
     * Opens the dialog modally with the available-field map and the preselected numbers. The close
     * callback with actionId delivers the returned map to the calling plugin.
     */
    public static void openBy(AbstractFormPlugin plugin, Map<String,String> availableField, String selectField , String actionId) {
        FormShowParameter  fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(ResManager.loadKDString("请选择", "FAFSelectFieldDialogPlugin_0",
                "macc-faf-formplugin", new Object[0]));
        fsp.setCustomParam(PARAM_AVAILABLE_FIELD, availableField);
        fsp.setCustomParam(PARAM_HAD_SELECTFIELD, selectField);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        fsp.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(fsp);
    }
}
