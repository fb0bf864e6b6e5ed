// Stand-in for the inner finance application's bank service: records each status sync it is sent.
package kd.bos.servicehelper.apps.ifm;

import kd.bos.servicehelper.apps.AppCalls;

public class IfmEbService {
    public static Object syncBankBillStatus(Object[] params) {
        AppCalls.record("ifm", "ifmEbService", "syncBankBillStatus", params);
        return null;
    }
}
