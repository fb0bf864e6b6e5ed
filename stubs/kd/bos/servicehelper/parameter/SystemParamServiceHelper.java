// Stand-in for the platform's system parameter service: app parameters read from the "$params" section, by app id.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return TmcParameterHelper.getAppParameter(appParam.getAppId(), appParam.getOrgId(), key);
    }
}
