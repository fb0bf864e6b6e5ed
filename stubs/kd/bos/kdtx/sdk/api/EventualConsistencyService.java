// Stand-in for the platform's eventual-consistency branch service: the transaction runs execute in process.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object param1) throws Exception;
}
