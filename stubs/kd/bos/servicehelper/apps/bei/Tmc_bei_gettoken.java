// Stand-in for the integration platform's custom API "tmc-bei-gettoken" of the app bei.
package kd.bos.servicehelper.apps.bei;

public class Tmc_bei_gettoken {
    public static Object invoke(Object[] params) {
        return CustomApiScript.run("tmc-bei-gettoken", params);
    }
}
