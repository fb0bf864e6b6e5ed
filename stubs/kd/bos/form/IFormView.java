// Stand-in for the platform's form view: the notices, confirm boxes and forms shown on it, and its page cache.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBack);

    IPageCache getPageCache();
}
