// Stand-in for the platform's confirm box callback: the id the plug-in is called back with when the box closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        // The plug-in is dropped in this stub; the platform's listener keeps it for the callback.
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
