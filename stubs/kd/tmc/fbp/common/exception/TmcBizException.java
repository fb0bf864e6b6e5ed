// Stand-in for the base library's business exception.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TmcBizException(String message) {
        super(message);
    }

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
