/*
 * Returns the AutoMatchServiceImpl instance obtained from its getInstance method, typed as
 * IAutoMatchService.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.AutoMatchServiceImpl;

/**
 * 自动匹配服务工厂
 */
public class AutoMatchServiceFactory {

    public static IAutoMatchService getAutoMatchService() {
        return AutoMatchServiceImpl.getInstance();
    }
}
