// Stand-in for the base library's bank-enterprise business exception.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class BEBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public BEBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
