// Stand-in for the base library's bank service exception, carrying the bank's error code.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;

public class EBBizNCException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBBizNCException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public EBBizNCException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    /** The bank refused the request before processing it. */
    public boolean isBeforeProcess() {
        return getErrorCode() != null && EBBizErrorCode.BEFORE_PROCESS_CODE.equals(getErrorCode().getCode());
    }
}
