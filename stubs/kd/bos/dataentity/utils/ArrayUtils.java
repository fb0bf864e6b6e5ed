// Stand-in for the platform's array utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** A new array of the first array's items followed by the second's. */
    public static Object[] addAll(Object[] first, Object[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        Object[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
