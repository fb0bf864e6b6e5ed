// Stand-in for the platform's event when a message box closes: the view it was shown on, its callback id and the answer.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final String result;

    public MessageBoxClosedEvent(Object source, String callBackId, String result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getResult() {
        return result;
    }
}
