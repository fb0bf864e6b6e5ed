// Stand-in for the platform's message centre: each message sent is kept in the store as a msg_message record.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Records the message with one receiver row per user; returns the message id. */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("msg_message");
        msg.set("tag", message.getTag());
        msg.set("title", message.getTitle());
        msg.set("content", message.getContent());
        msg.set("contenturl", message.getContentUrl());
        msg.set("mobcontenturl", message.getMobContentUrl());
        msg.set("type", message.getType());
        DynamicObjectCollection receivers = msg.getDynamicObjectCollection("receivers");
        for (Long userId : message.getUserIds()) {
            receivers.addNew().set("user", userId);
        }
        SaveServiceHelper.save(new DynamicObject[]{msg});
        return (Long) msg.getPkValue();
    }
}
