// Stand-in for the base library's parameters of the bank-enterprise application, read as TmcParameterHelper does.
package kd.tmc.fbp.common.helper;

public class BeiParameterHelper {
    public static boolean getAppBoolParameter(Long orgId, String name) {
        return TmcParameterHelper.getAppBoolParameter("bei", orgId, name);
    }

    public static Object getAppParameter(Long orgId, String name) {
        return TmcParameterHelper.getAppParameter("bei", orgId, name);
    }
}
