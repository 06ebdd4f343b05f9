/*
 * Drives the edit form of a data-check rule. A new record takes its analysis system and model from
 * the custom params "system.id" and "model.id". After binding or saving, lockCtrls disables fields
 * of a saved record. Changing system or model while the rule entry has rows raises a Yes/No
 * confirm whose custom value is the change serialized as JSON; confirmCallBack then either clears
 * the entry or writes the old value back. Clicking the condition description opens a condition
 * dialog, and its returned TagTextFiledData is written into the model in closedCallBack.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.dialog.SyncDataConditionDialogPlugin;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * 数据检查规则-编辑页面
 */
public class DataCheckRuleEdit extends AbstractBillPlugIn {

    /**
     * Property keys this plugin reads and writes; the two entry fields pair a condition's readable
     * description with its tag data, and they are kept in step.
     */
    private static final String FIELD_SYSTEM = "system";
    private static final String FIELD_MODEL = "model";
    private static final String ENTRY_RULEINFO = "entryentity";
    private static final String ENTRY_F_CHECKCONDITION_DESC = "checkconditiondesc";
    private static final String ENTRY_F_CHECKCONDITION_TAG = "checkcondition_tag";

    /**
     * The callback id routes the confirm result to confirmCallBack, and the action id routes the
     * dialog result to closedCallBack.
     */
    private static final String CALLBACKID_changedata = "callbackid_changedata";
    private static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 点击按钮后，触发弹框
        this.addClickListeners(new String[]{ENTRY_F_CHECKCONDITION_DESC});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object system_id = this.getView().getFormShowParameter().getCustomParam("system.id");
        this.getModel().setValue(FIELD_SYSTEM, system_id);
        Object model_id = this.getView().getFormShowParameter().getCustomParam("model.id");
        this.getModel().setValue(FIELD_MODEL, model_id);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locking runs after binding so that a loaded, saved record opens with its fields already
        // disabled.
        lockCtrls();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();

        // Packs the property name and its change set so that confirmCallBack can later tell which
        // field changed and restore its old value.
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(propName, e.getChangeSet());
        switch (propName) {
            // With an empty rule entry, a system change just clears the model and stops; otherwise
            // there is no break and control falls into the model case, which shows the same
            // confirm.
            case FIELD_SYSTEM:{
                if (getModel().getEntryRowCount(ENTRY_RULEINFO) == 0) {
                    getModel().setValue(FIELD_MODEL, null);
                    break;
                }
            }
            case FIELD_MODEL:{
                // A model change needs no confirm when no rule rows exist; a system change
                // reaching here always has rows, so it passes this check.
                if (getModel().getEntryRowCount(ENTRY_RULEINFO) == 0) {
                    break;
                }
                // The DTO JSON travels as the message box custom value, so nothing else in the
                // plugin has to remember the pending change.
                ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
                this.getView().showConfirm(ResManager.loadKDString("切换分析体系或分析模型会清空规则信息的配置内容，是否继续？", "DataCheckRuleEdit_0", "macc-faf-formplugin"),
                        null,
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Save,
                        listener,
                        null,
                        SerializationUtils.toJsonString(changeDataDTO));
                break;
            }
            case ENTRY_F_CHECKCONDITION_DESC:{
                Object newDesc = changeDataDTO.getNewValue();
                // Blanking the description also clears the hidden tag data, so no condition data
                // stays behind without its text.
                if (StringUtils.isBlank(newDesc)) {
                    this.getModel().setValue(ENTRY_F_CHECKCONDITION_TAG, null);
                }
                break;
            }
            // Rebuilds the promptmode items from that field's metadata. When the new run mode
            // equals AUTO_BY_REPLENISH_DATA, only the item whose value equals the ERRO code stays
            // visible; for any other run mode every item is visible again.
            case "runmode":{
                ComboEdit comboEdit = this.getControl("promptmode");
                ComboProp comboProp = (ComboProp)comboEdit.getProperty();
                List<ValueMapItem> valueMapItems = comboProp.getComboItems();
                List<ComboItem> comboItems = new ArrayList<>(valueMapItems.size());
                for (ValueMapItem valueMapItem : valueMapItems) {
                    ComboItem item = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                    if (DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA.eq(changeDataDTO.getNewValue())) {
                        item.setItemVisible(Objects.equals(item.getValue(), DataCheckResultEnum.ERRO.getCode()));
                    }
                    comboItems.add(item);
                }
                comboEdit.setComboItems(comboItems);
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("newentry".equals(operateKey)) {
            int rowCount = this.getModel().getEntryRowCount(ENTRY_RULEINFO);
            // New rows are cancelled once the entry holds 20, so with 20 rows present the 21st is
            // refused with a tip.
            if (rowCount >= 20) {
                this.getView().showTipNotification(ResManager.loadKDString("规则信息分录中只允许添加20行校验条件。", "DataCheckRuleEdit_1", "macc-faf-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // A save can give the record its key, so the lock rules are applied again.
        if ("save".equals(args.getOperateKey())){
            lockCtrls();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(ENTRY_F_CHECKCONDITION_DESC)) {
            // 校验条件
            showCheckConditionDialog();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // 校验条件
        if (ACTIONID_SET_VALUE_BYDIALOG.equals(actionId)) {
            // The dialog's return data is cast to TagTextFiledData and, when present, fillValue
            // writes it into the current model.
            if (null != event.getReturnData()) {
                TagTextFiledData  data = FAFUtils.cast(event.getReturnData());
                if (null != data) {
                    data.fillValue(this.getModel());
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (CALLBACKID_changedata.equals(callBackId)) {
            String customVaule = event.getCustomVaule();
            ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);

            MessageBoxResult result = event.getResult();
            // On Yes, the model edits run between beginInit and endInit. For a system change, the
            // switch clears the model and falls through to the model case, which deletes every
            // rule entry row; a model change only deletes the rows.
            if (MessageBoxResult.Yes.equals(result)) {
                getModel().beginInit();
                switch (dto.getPropName()) {
                    case FIELD_SYSTEM:{
                        getModel().setValue(FIELD_MODEL, null);
                    }
                    case FIELD_MODEL:{
                        // 清空规则分录
                        getModel().deleteEntryData(ENTRY_RULEINFO);
                        break;
                    }
                }
                getModel().endInit();

                // Both the base info panel and the rule entry are refreshed after the changes made
                // between beginInit and endInit.
                this.getView().updateView("fs_baseinfo");
                this.getView().updateView(ENTRY_RULEINFO);
            }
            else {
                getModel().beginInit();
                // On No, the field gets its pre-change value back, again between beginInit and
                // endInit, and the rule entry is left as it was.
                Object oldValue = dto.getOldValue();
                if (oldValue instanceof Map){
                    // 基础资料旧值以Map保存，取其id回写
                    getModel().setValue(dto.getPropName(), ((Map)oldValue).get("id"));
                }
                else {
                    getModel().setValue(dto.getPropName(), oldValue);
                }
                getModel().endInit();
                this.getView().updateView("fs_baseinfo");
            }
        }
    }

    /**
     * Runs only for a record with a positive key. If that key differs from masterid, system, model
     * and run mode are disabled. If they match, those fields are disabled only when
     * BaseDataRefrenceHelper reports the faf_datacheckrule record as referenced. The number is
     * disabled in every case where the key is positive.
     */
    private void lockCtrls() {
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();

        if (pkValue > 0L) {
            Long masterid = (Long) getModel().getValue("masterid");
            if (!pkValue.equals(masterid)) {
                getView().setEnable(false, FIELD_SYSTEM, FIELD_MODEL, "runmode");
            }
            else {
                if (BaseDataRefrenceHelper.isRefrenced("faf_datacheckrule", pkValue)) {
                    getView().setEnable(false, FIELD_SYSTEM, FIELD_MODEL, "runmode");
                }
            }

            getView().setEnable(false,"number");
        }
    }

    /**
     * Opens the dialog only when a model is chosen; otherwise it shows a tip. It takes the current
     * row's description and tag and passes the model id. It also builds a DataSyncModel from the
     * model's key so that the period dimension number can be listed under "exclude". The action id
     * sends the result back to closedCallBack.
     */
    private void showCheckConditionDialog() {
        // 分析模型不为空
        Object value = this.getModel().getValue(FIELD_MODEL);
        if (value instanceof DynamicObject) {
            TagTextFiledData data = new TagTextFiledData(ENTRY_F_CHECKCONDITION_DESC, ENTRY_F_CHECKCONDITION_TAG).
                    pickValue(this.getModel(), ENTRY_RULEINFO);
            data.getParams().put("model", this.getModel().getValue("model_id"));
            DataSyncModel model = BusinessDynamicFactory.createDataSyncModel(((DynamicObject) value).getPkValue());
            // 排除期间维度
            data.getParams().put("exclude", Collections.singletonList(model.getPeriodNumber()));
            data.setCaption(ResManager.loadKDString("校验条件","DataCheckRuleEdit_2", "macc-faf-formplugin"));
            SyncDataConditionDialogPlugin.openBy(this, data, ACTIONID_SET_VALUE_BYDIALOG);
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。", "DataCheckRuleEdit_3", "macc-faf-formplugin"));
        }
    }
}
