// Stand-in for the integration platform's custom API "tmc-bei-invokeimage" of the app bei.
package kd.bos.servicehelper.apps.bei;

public class Tmc_bei_invokeimage {
    public static Object invoke(Object[] params) {
        return CustomApiScript.run("tmc-bei-invokeimage", params);
    }
}
