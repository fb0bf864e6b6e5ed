// Stand-in for the platform's form view, as the code that opens a receipt preview uses it.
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

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void sendFormAction(IFormView view);
}
