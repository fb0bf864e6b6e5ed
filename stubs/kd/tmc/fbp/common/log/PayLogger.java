// Stand-in for the base library's payment trace log: each entry goes to the log.
package kd.tmc.fbp.common.log;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PayLogger {
    private final Log log;

    private PayLogger(Class<?> type) {
        this.log = LogFactory.getLog(type);
    }

    public static PayLogger create(Class<?> type) {
        return new PayLogger(type);
    }

    public void logBatch(List<String> entries) {
        for (String entry : entries) {
            log.info(entry);
        }
    }
}
