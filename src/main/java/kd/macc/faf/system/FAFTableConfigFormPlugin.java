/*
 * Dialog plugin that creates a data table for an analysis model. The table number and name arrive
 * as custom show parameters and prefill the form. When OK is clicked, the edited values and the
 * model id from the show parameters go to FAFTableUtil.createOrDropTable with the create task
 * type. On success the dialog returns result, tablenumber and tablename to its parent and closes.
 * On failure it shows the reason and stays open, so the user can correct the values and try again.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 创建数据表对话框（由分析模型的“创建数据表”打开）：按传入的数据表编码、名称为分析模型创建数据表，
 * 成功后回传 result、tablenumber、tablename 并关闭，失败时提示原因
 */
public class FAFTableConfigFormPlugin extends AbstractFormPlugin {

    private static final String F_TABLENUMBER = "tablenumber";
    private static final String F_TABLENAME = "tablename";
    private static final String P_ANALYSISMODEL_ID = "analysisModel_id";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The form is prefilled from the opener's parameters; a parameter the opener did not pass
        // leaves its field empty.
        this.getModel().setValue(F_TABLENUMBER, parameter.getCustomParam(F_TABLENUMBER));
        this.getModel().setValue(F_TABLENAME, parameter.getCustomParam(F_TABLENAME));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered click arrives here, so any control other than the OK button is ignored.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String tableNumber = (String) model.getValue(F_TABLENUMBER);
        String tableName = (String) model.getValue(F_TABLENAME);
        Object analysisModelId = view.getFormShowParameter().getCustomParam(P_ANALYSISMODEL_ID);
        // The model id comes as an untyped custom parameter, hence the String round trip; a
        // missing id fails with NumberFormatException.
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = FAFTableUtil.createOrDropTable(Long.valueOf(String.valueOf(analysisModelId)),
                FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, Boolean.TRUE);
        // The dialog is not closed on failure, so the entered values survive for a retry.
        if (result.getKey() != FAFSyncLogStatusEnum.SUCCESS) {
            view.showErrorNotification(result.getValue());
            return;
        }
        Map<String, String> returnData = new HashMap<>(3);
        returnData.put("result", "true");
        returnData.put(F_TABLENUMBER, tableNumber);
        returnData.put(F_TABLENAME, tableName);
        // The result flag is the text "true", not a Boolean, so the parent has to compare strings
        // to read it.
        view.returnDataToParent(returnData);
        view.close();
    }
}
