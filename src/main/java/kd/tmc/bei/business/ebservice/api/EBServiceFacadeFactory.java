/*
 * Hands every caller the same facade instance, created once when the class loads.
 */
package kd.tmc.bei.business.ebservice.api;

/**
 * 银企服务门面工厂
 */
public class EBServiceFacadeFactory {
    private static final IEBServiceFacade BANK_SERVICE = new EBServiceFacadeImpl();

    public static IEBServiceFacade getBankService() {
        return BANK_SERVICE;
    }
}
