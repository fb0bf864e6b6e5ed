// Stand-in for the base library's business helpers.
package kd.tmc.fbp.common.helper;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {
    /** "1,2,3" for an SQL in-list. */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static String toBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
