/*
 * Modal form plugin for picking a date range. openBy opens the form with the current range text
 * and a close callback to the caller. afterCreateNewData parses that text into the two date
 * fields. The OK click checks that both dates are set and in order, then returns a FAFDateRange
 * and closes.
 */
package kd.macc.faf.fas;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.fas.dto.FAFDateRange;

/**
 * 日期范围选择对话框：为日期维度设置“介于”的开始日期与结束日期，确定后回传 {@link FAFDateRange}
 */
public class FAFDialogDateRangePlugin extends AbstractFormPlugin {

    private static final String FORM_ID = "pa_fasdaterange";
    /**
     * Custom parameter key. openBy writes it and afterCreateNewData reads it, so both must use the
     * same key.
     */
    private static final String PARAM_DATERANGE = "daterange";

    private static final String F_BEGINDATE = "begindate";
    private static final String F_ENDDATE = "enddate";
    private static final String BTN_OK = "btnok";

    /**
     * 打开日期范围选择对话框
     * @param plugin 发起选择的插件
     * @param dateRange 已设置的日期范围文本“开始日期,结束日期”（yyyy-MM-dd），可为空
     * @param actionId 回调标识，回传 FAFDateRange
     */
    public static void openBy(AbstractFormPlugin plugin, String dateRange, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PARAM_DATERANGE, dateRange);
        // When this form closes, the callback delivers the returned range to the calling plugin
        // under actionId.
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
        FAFDateRange dateRange = FAFDateRange.parse((String) this.getView().getFormShowParameter().getCustomParam(PARAM_DATERANGE));
        // When parse yields null, both date fields stay empty for the user to fill.
        if (dateRange != null) {
            this.getModel().setValue(F_BEGINDATE, dateRange.getBeginDate());
            this.getModel().setValue(F_ENDDATE, dateRange.getEndDate());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button goes on; any other click ends after the base handler.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Date beginDate = (Date) this.getModel().getValue(F_BEGINDATE);
        Date endDate = (Date) this.getModel().getValue(F_ENDDATE);
        // Both dates are required; a missing one shows a tip and keeps the dialog open.
        if (beginDate == null || endDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写开始日期和结束日期。", "FAFDialogDateRangePlugin_0", "macc-faf-formplugin", new Object[0]));
            return;
        }
        FAFDateRange dateRange = new FAFDateRange(beginDate, endDate);
        // Only a begin strictly later than the end is rejected, so a one-day range with equal
        // dates passes.
        if (dateRange.getBeginDate().after(dateRange.getEndDate())) {
            this.getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期。", "FAFDialogDateRangePlugin_1", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // The range is handed to the callback registered in openBy. The dialog is closed only
        // after a valid range.
        this.getView().returnDataToParent(dateRange);
        this.getView().close();
    }
}
