// Stand-in for the base library's bank payment error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BankPayingErrorCode {
    public ErrorCode EDITBESTATUS_BYHAND() {
        return new ErrorCode("tmc.bei.EDITBESTATUS_BYHAND", ResManager.loadKDString("交易未确认，经核实，手工修改状态。", "BankPayingErrorCode_1", "tmc-fbp-mservice"));
    }
}
