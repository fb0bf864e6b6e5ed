/*
 * Returns the WorkBenchServiceImpl instance obtained from its getInstance method, typed as
 * IWorkBenchService.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl;

/**
 * 工作台入账服务工厂
 */
public class WorkBenchServiceFactory {

    public static IWorkBenchService getWorkBenchService() {
        return WorkBenchServiceImpl.getInstance();
    }
}
