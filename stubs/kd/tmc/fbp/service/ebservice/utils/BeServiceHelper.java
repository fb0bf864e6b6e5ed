// Stand-in for the base library's bank service utilities: the bank's payment states as the bills' states.
package kd.tmc.fbp.service.ebservice.utils;

import kd.bos.db.MemStore;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

public class BeServiceHelper {
    /** The bill state of a bank payment state; a state the bank does not name is unknown (NC). */
    public static BeBillStatusEnum transferState(String ebStatus) {
        if (ebStatus == null) {
            return BeBillStatusEnum.NC;
        }
        switch (ebStatus) {
            case "EB_SUBMITTED":
                return BeBillStatusEnum.OS;
            case "EB_PROCESSING":
                return BeBillStatusEnum.BP;
            case "EB_SUCCESS":
                return BeBillStatusEnum.TS;
            case "EB_FAIL":
                return BeBillStatusEnum.TF;
            default:
                return BeBillStatusEnum.NC;
        }
    }

    /** A new serial number for a payment sent to the bank. */
    public static String generateSerialNumber() {
        return "SN" + MemStore.get().nextId();
    }
}
