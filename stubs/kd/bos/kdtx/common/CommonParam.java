// Stand-in for the platform's distributed-transaction parameter: named values handed to a branch service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
