// Stand-in for the treasury analysis application's detail summary service: records each summary it is asked for.
package kd.bos.servicehelper.apps.tda;

import kd.bos.servicehelper.apps.AppCalls;

public class TransDetailSummaryService {
    public static Object batchSummary(Object[] params) {
        AppCalls.record("tda", "transDetailSummaryService", "batchSummary", params);
        return null;
    }
}
