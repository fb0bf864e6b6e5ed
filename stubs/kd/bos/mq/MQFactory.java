// Stand-in for the platform's message queue: a published message is recorded in the store as an "mq_message" record.
package kd.bos.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + queue);
                }
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mq_message");
                record.set("queue", queue);
                record.set("message", SerializationUtils.toJsonString(message));
                SaveServiceHelper.save(new DynamicObject[]{record});
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
