// Stand-in for the base library's message notices: each notice is recorded in the store as a "notice_msg" record.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NoticeMsgHelper {
    public static void batchAsyncSendNoticeMsg(List<DynamicObject> bills, String templateNumber, String msgTag) {
        for (DynamicObject bill : bills) {
            DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("notice_msg");
            msg.set("entity", bill.getDataEntityType().getName());
            msg.set("billid", bill.getPkValue());
            msg.set("template", templateNumber);
            msg.set("tag", msgTag);
            SaveServiceHelper.save(new DynamicObject[]{msg});
        }
    }
}
