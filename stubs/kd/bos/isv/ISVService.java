// Stand-in for the platform's developer identity: the start's host is its own developer.
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo("isv");
    }
}
