// Stand-in for the platform's list view of an entity, opened on its own (no main view): what it shows (forms, notices, confirm boxes, urls) is kept in the store as "view_log" records {view, action, formid, showtype, params, message, detail, callbackid}; its page cache lives as long as the view.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListView implements IListView {
    private String billFormId;
    private String pageId;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        formShowParameter.setFormId(billFormId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getMainView() {
        return null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // Only this view's own page id finds a view here; the platform finds any open page by its
        // id.
        return pageId != null && pageId.equals(this.pageId) ? this : null;
    }

    /** A list's model holds a new record of its entity, none of the list's rows. */
    @Override
    public IDataModel getModel() {
        return () -> BusinessDataServiceHelper.newDynamicObject(billFormId);
    }

    @Override
    public Control getControl(String key) {
        // Only "billlistap" gives a control here, a new one on each call; the platform gives any
        // of the form's controls.
        return "billlistap".equals(key) ? new BillList(billFormId) : null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The page cache as a list plug-in left it earlier on this page, {"key": "value"}. */
    public void setPageCache(Map<String, String> values) {
        cache.putAll(values);
    }

    /** What the page cache holds, {"key": "value"}. */
    public Map<String, String> pageCacheValues() {
        return cache;
    }

    @Override
    public void showErrorNotification(String message) {
        DynamicObject log = log("error");
        log.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void showTipNotification(String message) {
        DynamicObject log = log("tip");
        log.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        DynamicObject log = log("showForm");
        log.set("formid", parameter.getFormId());
        log.set("showtype", String.valueOf(parameter.getOpenStyle().getShowType()));
        log.set("params", JSON.toJSONString(parameter.getCustomParams()));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBack) {
        DynamicObject log = log("confirm");
        log.set("message", message);
        log.set("detail", detail);
        log.set("callbackid", callBack.getCallBackId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void openUrl(String url) {
        DynamicObject log = log("openUrl");
        log.set("message", url);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Nothing is pending between views here: what a view shows is saved at once. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    private DynamicObject log(String action) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("view_log");
        log.set("view", billFormId);
        log.set("action", action);
        return log;
    }
}
