// Stand-in for the base library's bank-service business exception.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBBizNCException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBBizNCException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public EBBizNCException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
