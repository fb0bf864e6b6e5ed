// Stand-in for the base library's batch executor: runs several services one after another.
package kd.tmc.fbp.service.ebservice.service.executor;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

public class EBServiceBatchExecutor<T> {
    private final List<IEBService<T>> services;
    private final IEBServiceExecutor executor;

    public EBServiceBatchExecutor(List<IEBService<T>> services, IEBServiceExecutor executor) {
        this.services = services;
        this.executor = executor;
    }

    /** One result per service, in order. */
    public List<T> execute() {
        List<T> results = new ArrayList<>(services.size());
        for (IEBService<T> service : services) {
            results.add(executor.execute(service));
        }
        return results;
    }
}
