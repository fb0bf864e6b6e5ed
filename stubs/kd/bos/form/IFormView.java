// Stand-in for the platform's form view: its page, model and controls, the notices, confirm boxes and forms shown on it, and its page cache.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    IDataModel getModel();

    Control getControl(String key);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBack);

    IPageCache getPageCache();

    void openUrl(String url);

    void sendFormAction(IFormView view);
}
