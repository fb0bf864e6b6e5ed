// Stand-in for the platform's distributed-transaction factory: sessions that run their branches in process.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

public class DtxFactory {

    public static TCCSession createTCC(String businessKey) {
        return new TCCSession(businessKey);
    }
}
