/*
 * Scheduled task base that stores the task's parameter map and hands it to subclass filter hooks.
 * execute saves the map before calling the parent's execute. After that, the parent's
 * getAccountQFilter and getQfilter calls are sent to the map-taking versions.
 */
package kd.tmc.bei.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 按银行账户批量处理业务数据的调度任务父类：取调度参数筛选出的银行账户，对这些账户下符合条件的业务数据执行操作
 * </p>
 */
public abstract class AbstractAccountBatchTask extends BeiAccountTask {

    private Map<String, Object> param = new HashMap<>(0);

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        // A null map is replaced by an empty one, so the filter hooks never receive null.
        this.param = paramMap == null ? new HashMap<>(0) : paramMap;
        super.execute(context, this.param);
    }

    /**
     * 银行账户筛选条件，子类按调度参数追加
     */
    protected QFilter getAccountQfilter(Map<String, Object> param) {
        return super.getAccountQFilter();
    }

    /**
     * 业务数据筛选条件
     */
    protected abstract QFilter getEntityQfilter(Map<String, Object> param);

    @Override
    protected QFilter getAccountQFilter() {
        // Reads the field saved by execute. A call before execute would see the initial empty map.
        return getAccountQfilter(param);
    }

    @Override
    protected QFilter getQfilter() {
        return getEntityQfilter(param);
    }

    @Override
    protected boolean isTaskByAccount() {
        return false;
    }
}
