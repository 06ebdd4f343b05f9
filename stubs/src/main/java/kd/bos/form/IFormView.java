// Stand-in for the Kingdee Cosmic platform: what a plug-in sees of an open form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    IFormView getParentView();

    void showTipNotification(String message);

    void openUrl(String url);

    String getPageId();

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    OperationResult invokeOperation(String operateKey);

    void updateView(String key);

    void updateView();

    IFormView getView(String pageId);

    void download(String url);

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> serviceType);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void addCustomControls(String[] keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);
}
