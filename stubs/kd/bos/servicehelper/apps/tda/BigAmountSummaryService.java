// Stand-in for the treasury analysis application's large amount summary service: records each summary it is asked for.
package kd.bos.servicehelper.apps.tda;

import kd.bos.servicehelper.apps.AppCalls;

public class BigAmountSummaryService {
    public static Object batchBigAmount(Object[] params) {
        AppCalls.record("tda", "bigAmountSummaryService", "batchBigAmount", params);
        return null;
    }
}
