// Stand-in for the host platform: the view of an open form, as plugins see it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    <T extends Control> T getControl(String key);
    IPageCache getPageCache();
    <T> T getService(Class<T> type);

    IFormView getParentView();
    IFormView getMainView();
    IFormView getView(String pageId);
    IFormView getViewNoPlugin(String pageId);
    void sendFormAction(IFormView view);
    void activate();

    void showForm(FormShowParameter parameter);
    void showMessage(String msg);
    void showTipNotification(String msg);
    void showSuccessNotification(String msg);
    void showErrorNotification(String msg);
    void showConfirm(String msg, MessageBoxOptions options);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void updateView(String key);
    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);
    void close();
}
