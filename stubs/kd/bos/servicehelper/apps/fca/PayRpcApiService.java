// Stand-in for the fund allocation application's payment service: records each status sync it is sent.
package kd.bos.servicehelper.apps.fca;

import kd.bos.servicehelper.apps.AppCalls;

public class PayRpcApiService {
    public static Object syncBankBillStatus(Object[] params) {
        AppCalls.record("fca", "PayRpcApiService", "syncBankBillStatus", params);
        return null;
    }
}
