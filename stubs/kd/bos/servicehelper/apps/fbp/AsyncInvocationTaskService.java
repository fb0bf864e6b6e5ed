// Stand-in for the platform's asynchronous task queue: records each task it is handed, by the service and method it calls again later.
package kd.bos.servicehelper.apps.fbp;

import kd.bos.servicehelper.apps.AppCalls;
import kd.tmc.fbp.common.constant.InvocationTaskVO;

public class AsyncInvocationTaskService {
    public static Object submit(Object[] params) {
        for (Object param : params) {
            InvocationTaskVO task = (InvocationTaskVO) param;
            // Only recorded here; the task never runs later, unlike the platform's queue.
            AppCalls.record("fbp", "asyncInvocationTaskService", "submit",
                    new Object[]{task.getServiceName() + "." + task.getMethodName(), task.getParams()});
        }
        return null;
    }
}
