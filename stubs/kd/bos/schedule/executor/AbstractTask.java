// Stand-in for the platform's schedule task base: the scheduler (here the start's "task" kind) calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.MemStore;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private static final Log logger = LogFactory.getLog(AbstractTask.class);
    /** The id the scheduler gives this run of the task. */
    protected String taskId = String.valueOf(MemStore.get().nextId());

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** The share of the run done, in percent, as the scheduler shows it (here: logged). */
    public void feedbackProgress(int progress) {
        logger.info("task " + taskId + " progress " + progress + "%");
    }
}
