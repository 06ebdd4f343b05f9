/*
 * Runs the analysis system configuration page. It fills labels with the system's name, number and
 * module range, hides one of the enable/disable buttons, and shows how many dimensions, measures,
 * analysis models, mappings and sync schemas the system has. Below these it embeds the list form
 * for one of five setting tabs. The chosen tab is kept in the page cache under "listPageKey" and
 * defaults to the dimension tab, and every switch restyles all five tab blocks. During binding it
 * also shows, once per page, an offer to open the analysis model when creating a system from a
 * template reported a table-creation failure. A static helper lets edit pages two levels below
 * refresh this page, and preOpenForm blocks opening the page when the license check fails.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.util.LicenseUtil;

/**
 * 分析体系编辑
 */
public class FAFAnalysisSystemConfigEdit extends AbstractFormPlugin {
    /**
     * Keys are the tab control keys and also the prefixes of their "_block" style controls; values
     * are the bill form ids shown in the embedded list, for example "module_setting" shows
     * "pa_analysismodel".
     */
    private static final HashMap<String, String> formIdMap = new HashMap<>();
    static {
        formIdMap.put("dim_setting", "pa_dimension");
        formIdMap.put("metric_setting", "pa_measure");
        formIdMap.put("module_setting", "pa_analysismodel");
        formIdMap.put("mapping_setting", "pa_mappingrelationship");
        formIdMap.put("syncschema_setting", "pa_syncdataschema");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The five tab keys switch the embedded list; "edit" opens the system's own edit form.
        this.addClickListeners("dim_setting", "metric_setting", "module_setting",
                "mapping_setting", "syncschema_setting", "edit");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The failure prompt is handled first, then the basic info and the property counts; the
        // counts step also loads the embedded list.
        this.processReturnCreateSystemByTemplate();
        this.initAnaSystemBasePanel();
        this.initMulPropertiesPanel();
    }

    // 使用模板新建分析体系后,处理参数 数据表创建是否成功
    private void processReturnCreateSystemByTemplate(){
        // This parameter is present only when the page was opened after creating a system from a
        // template; on normal opens it is null and nothing happens.
        Map<String, String> returnData = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("returnData");
        // Any flag other than the string "true", including a missing one, counts as a failure; the
        // "createTabelfailure" cache marker keeps the prompt from reappearing when the data is
        // bound again on this page, for example after updateView.
        if (returnData != null && !"true".equals(returnData.get("createTabelFlag")) && getPageCache().get("createTabelfailure") == null) {
            getPageCache().put("createTabelfailure", "shown");
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // The No and Yes buttons are relabelled as "handle later" and "go now"; only Yes is
            // acted on in confirmCallBack.
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("稍后处理", "FAFAnalysisSystemConfigEdit_0", "macc-faf-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("立即前往", "FAFAnalysisSystemConfigEdit_1", "macc-faf-formplugin"));
            this.getView().showConfirm(null, ResManager.loadKDString("分析模型自动创建数据表失败，请前往分析模型手工重试。",
                    "FAFAnalysisSystemConfigEdit_2", "macc-faf-formplugin"), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("createTabelfailure"), btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if("createTabelfailure".equals(event.getCallBackId())){
            MessageBoxResult result = event.getResult();
            // The results are compared by their int values, so No or a closed box opens nothing.
            if(MessageBoxResult.Yes.getValue() == result.getValue()){
                Map<String,Object> returnData = (Map<String,Object>)this.getView().getFormShowParameter().getCustomParam("returnData");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("pa_analysismodel");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // modelId goes through String.valueOf before Long.valueOf, so it parses whether
                // the map holds a Long or a String.
                fsp.setPkId(Long.valueOf(String.valueOf(returnData.get("modelId"))));
                this.getView().showForm(fsp);
            }
        }
    }

    // 初始化基础信息面板
    private void initAnaSystemBasePanel() {
        DynamicObject currentAnaSystem = FAFAnasystemSettingHelper.getAnasystemSettingById(this.getCurrentAnaSystemId());
        Label name = this.getControl("name");
        name.setText(currentAnaSystem.getString("name"));
        Label number = this.getControl("number");
        number.setText(currentAnaSystem.getString("number"));
        final Label moduleRange = this.getControl("modulerange");
        // modulerange is optional; when it is null the label keeps whatever text it had.
        if (currentAnaSystem.getDynamicObject("modulerange") != null) {
            moduleRange.setText(currentAnaSystem.getDynamicObject("modulerange").getString("name"));
        }
        // An enabled system hides the "unable" control and a disabled one hides "enable", so only
        // one of the two stays visible.
        this.getView().setVisible(Boolean.FALSE, new String[]{currentAnaSystem.getBoolean("enable") ? "unable" : "enable"});
    }

    // 初始化各种属性面板
    private void initMulPropertiesPanel(){
        // The counts map is keyed by form ids, not tab keys; a missing key makes its label read
        // "null" through String.valueOf.
        Map<String, Integer> anaSystemEachPropertyCount = FAFAnasystemSettingHelper.getAnaSystemEachPropertyCount(this.getCurrentAnaSystemId());
        Label dimNumber = this.getControl("label_dim_number");
        dimNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_dimension")));
        Label metricNumber = this.getControl("label_metric_number");
        metricNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_measure")));
        Label moduleNumber = this.getControl("label_module_number");
        moduleNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_analysismodel")));
        Label mappingNumber = this.getControl("label_mapping_number");
        mappingNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_mappingrelationship")));
        Label syncSchemaNumber = this.getControl("label_syncSchema_number");
        syncSchemaNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_syncdataschema")));
        // 默认展示维度页面
        showEachListPageByKey();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Saving the key before calling showEachListPageByKey is what lets a later data bind
        // reopen the same tab instead of the default one.
        if ("dim_setting".equals(key) || "metric_setting".equals(key) || "module_setting".equals(key)
                || "mapping_setting".equals(key) || "syncschema_setting".equals(key)) {
            // 切换展示不同的功能界面分栏
            getPageCache().put("listPageKey", key);
            showEachListPageByKey();
        } else if ("edit".equals(key)) {
            // 编辑分析体系
            BillShowParameter billShowParameter = new BillShowParameter();
            // Opens the system's edit form as a modal, and closedCallBack refreshes this page only
            // when that form returns "1".
            billShowParameter.setPkId(this.getCurrentAnaSystemId());
            billShowParameter.setFormId("pa_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
        }
    }

    // 展示不同的功能界面分栏
    private void showEachListPageByKey() {
        String listPageKey = getPageCache().get("listPageKey");
        ListShowParameter showParameter = new ListShowParameter();
        // Falls back to "dim_setting" when no tab has been chosen yet on this page.
        listPageKey = StringUtils.isEmpty(listPageKey) ? "dim_setting" : listPageKey;
        showParameter.setBillFormId(formIdMap.get(listPageKey));
        showParameter.setFormId("bos_list");
        // The list opens inside the "listflex" container of this page, not in a new tab, so each
        // switch replaces the list shown there.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("listflex");
        // The current system id is passed on to the embedded list as a custom parameter.
        showParameter.setCustomParam("anaSystemId", this.getCurrentAnaSystemId());
        // Only the analysis model tab gets an explicit caption; the other lists keep their default
        // caption.
        if ("module_setting".equals(listPageKey)) {
            showParameter.setCaption(ResManager.loadKDString("分析模型",
                    "FAFAnalysisSystemConfigEdit_3", "macc-faf-formplugin"));
        }
        getView().showForm(showParameter);
        addPageKeyClickStyle(listPageKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String returnData = (String) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Other close actions, or an edit form that returns anything other than "1", leave the
        // page as it is.
        if ("anaSystemEdit".equals(actionId) && "1".equals(returnData)) {
            getView().updateView();
        }
    }

    // 分析模型界面切换时增加样式
    private void addPageKeyClickStyle(String listPageKey){
        // Every tab block is restyled on each switch: the selected one gets themeColor and the
        // other four become transparent, so choosing "metric_setting" colours metric_setting_block
        // and clears the rest.
        for (String key: formIdMap.keySet()){
            Map<String, Object> blockStyle = new HashMap<>();
            if(key.equals(listPageKey)){
                blockStyle.put("bc", "themeColor");
            } else {
                blockStyle.put("bc", "transparent");
            }
            this.getView().updateControlMetadata(key + "_block", blockStyle);
        }
    }

    // 获取当前分析体系id
    private Long getCurrentAnaSystemId() {
        // Needs the "anaSystemId" custom parameter; it is read through toString, so it may be
        // stored as either a number or a string.
        return Long.valueOf((getView().getFormShowParameter().getCustomParam("anaSystemId").toString()));
    }

    /**
     * 编辑分析体系内的数据后刷新分析体系配置页面
     */
    public static void refreshParentPageAfterSave(IFormView sourceView) {
        String[] permAppIds = new String[]{"pa", "faf"};
        // Only forms opened under the "pa" or "faf" app take part in the refresh.
        if (!ArrayUtils.contains(permAppIds, sourceView.getFormShowParameter().getAppId())) {
            return;
        }
        // 处理编辑页面
        IFormView listView = sourceView.getParentView();
        // The chain is edit page, then list, then config page; a missing level stops the refresh.
        if (listView == null) {
            return;
        }
        IFormView anaSystemConfigView = listView.getParentView();
        // The grandparent view is refreshed only if it is the "pa_anasystemconfig" page, and
        // sendFormAction then pushes that update to the config page's client.
        if (anaSystemConfigView != null && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
            anaSystemConfigView.updateView();
            sourceView.sendFormAction(anaSystemConfigView);
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        // The license is checked for the business app and form id taken from the show parameters
        // of the form being opened.
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        // Opening is cancelled only when the license is missing, while the message and the cancel
        // form parameter are always copied from the check result.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
