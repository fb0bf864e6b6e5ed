// Stand-in for the platform's operation result: success flag, message, the ids done and the messages raised.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Starts successful; addErrorInfo casts to OperateErrorInfo and clears success only on Error or
 * FatalError. getAllErrorOrValidateInfo is a read-only view of that same list; billCount and
 * showMessage are stored but never read.
 */
public class OperationResult {
    private boolean success = true;
    private String message;
    private int messageType;
    private boolean showMessage = true;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return Collections.unmodifiableList(allErrorInfo);
    }

    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        allErrorInfo.clear();
        allErrorInfo.addAll(infos);
    }

    /** An error (not a warning) makes the result fail. */
    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add((OperateErrorInfo) info);
        if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
            success = false;
        }
    }

    public void addErrorInfo(OperateErrorInfo info) {
        addErrorInfo((IOperateInfo) info);
    }

    /** The messages raised on the records. */
    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(allErrorInfo);
    }

    /** Who started the operation: the request's user. */
    public String getSponsor() {
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    @Override
    public String toString() {
        return "success=" + success + " message=" + message + " ids=" + successPkIds + " errors=" + allErrorInfo;
    }
}
