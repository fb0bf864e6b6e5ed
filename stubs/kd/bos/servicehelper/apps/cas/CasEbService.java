// Stand-in for the cash management application's bank service: records each status sync it is sent.
package kd.bos.servicehelper.apps.cas;

import kd.bos.servicehelper.apps.AppCalls;

public class CasEbService {
    public static Object syncBankBillStatus(Object[] params) {
        AppCalls.record("cas", "casEbService", "syncBankBillStatus", params);
        return null;
    }
}
