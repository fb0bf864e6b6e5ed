// Stand-in for the platform's eventual-consistency session: on commit each registered branch service runs here, in order.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * A branch service of app A named S is the class kd.tmc.A.business.service.S, an
 * EventualConsistencyService; commit calls its execute with the branch's parameter and code.
 */
public class ECSession {
    private final String sceneCode;
    private final List<Object[]> branches = new ArrayList<>();

    public ECSession(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void register(String cloudId, String appId, String serviceName, CommonParam param, String branchCode) {
        branches.add(new Object[]{"kd." + cloudId + "." + appId + ".business.service." + serviceName, param, branchCode});
    }

    public void commit() {
        for (Object[] branch : branches) {
            try {
                EventualConsistencyService service = (EventualConsistencyService) Class.forName((String) branch[0])
                        .getDeclaredConstructor().newInstance();
                service.execute(branch[1], branch[2]);
            } catch (Exception e) {
                throw new KDBizException(sceneCode + " branch " + branch[0] + " failed: " + e);
            }
        }
    }
}
