// Stand-in for the platform's distributed-transaction factory: sessions whose branches run in this process.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;

public class DtxFactory {
    public static ECSession createEC(String sceneCode) {
        return new ECSession(sceneCode);
    }

    public static TCCSession createTCC(String businessKey) {
        return new TCCSession();
    }
}
