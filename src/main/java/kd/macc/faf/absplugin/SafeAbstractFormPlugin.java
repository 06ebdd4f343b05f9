/*
 * Wraps common bill-form events so that each handler forwards to a matching ...Safe method run
 * through safeCall. Subclasses override the ...Safe methods, which are empty here, instead of the
 * framework events. A BizTipException is logged and shown as a tip notification. Any other
 * Exception is logged and shown as an error notification, so a failing handler does not pass the
 * exception on to the framework.
 */
package kd.macc.faf.absplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.exception.BizTipException;

/*
 * 可以获得异常的插件
 */
public class SafeAbstractFormPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(SafeAbstractFormPlugin.class);

    @Override
    public void onGetControl(OnGetControlArgs e) {
        safeCall(() -> {
            onGetControlSafe(e);
        });
    }

    /**
     * Empty default. Override this rather than onGetControl so that exceptions become
     * notifications.
     */
    public void onGetControlSafe(OnGetControlArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        safeCall(() -> {
            afterCreateNewDataSafe(e);
        });
    }

    public void afterCreateNewDataSafe(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        safeCall(() -> {
            afterBindDataSafe(e);
        });
    }

    public void afterBindDataSafe(EventObject e) {

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        safeCall(() -> {
            propertyChangedSafe(e);
        });
    }

    public void propertyChangedSafe(PropertyChangedArgs e) {

    }

    @Override
    public void click(EventObject evt) {
        safeCall(() -> {
            clickSafe(evt);
        });
    }

    public void clickSafe(EventObject evt) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        safeCall(() -> {
            itemClickSafe(evt);
        });
    }

    public void itemClickSafe(ItemClickEvent evt) {

    }

    /**
     * Routed through safeCall like the overridden handlers above, so a failure here is shown to
     * the user instead of thrown.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        safeCall(() -> {
            beforeItemClickSafe(evt);
        });
    }
    public void beforeItemClickSafe(BeforeItemClickEvent evt) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        safeCall(() -> {
            closedCallBackSafe(e);
        });
    }

    public void closedCallBackSafe(ClosedCallBackEvent e) {

    }

    /**
     * The BizTipException branch must stay before the general Exception branch, because catch
     * order decides which kind of notification is shown. Errors that are not Exceptions are not
     * caught here.
     */
    public void safeCall(Runnable runnable) {
        try {
            runnable.run();
        } catch (BizTipException ex) {
            logger.error("[faf] safecall BizTipException",ex);
            // The exception message is shown as is, so a BizTipException's text is what the user
            // reads.
            getView().showTipNotification(ex.getMessage());
        } catch (Exception ex) {
            logger.error("[faf] safeCall Exception",ex);
            getView().showErrorNotification(ex.getMessage());
        }
    }
}
