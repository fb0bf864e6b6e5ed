// Stand-in for the platform's distributed-transaction parameter: named values handed to each branch.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }
}
