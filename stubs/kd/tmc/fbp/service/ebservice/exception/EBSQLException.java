// Stand-in for the base library's exception of a guarded state update that found the bills changed.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBSQLException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBSQLException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
