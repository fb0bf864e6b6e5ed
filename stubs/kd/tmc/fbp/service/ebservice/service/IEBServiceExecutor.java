// Stand-in for the base library's bank service executor.
package kd.tmc.fbp.service.ebservice.service;

public interface IEBServiceExecutor {
    <T> T execute(IEBService<T> service);
}
