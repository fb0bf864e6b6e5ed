package kd.tmc.bei.common.helper;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 银企扩展配置：收付认领的通知、取消通知是否发送消息（参数 claimnoticemsg、cancelclaimmsg，未设置时发送）
 */
public class ExtendConfigHelper {

    public static boolean shouldSendClaimMsg() {
        return isOn("claimnoticemsg");
    }

    public static boolean shouldSendCancelClaimMsg() {
        return isOn("cancelclaimmsg");
    }

    private static boolean isOn(String name) {
        Object value = TmcParameterHelper.getAppParameter("bei", RequestContext.get().getOrgId(), name);
        return value == null || !("false".equalsIgnoreCase(value.toString()) || "0".equals(value.toString()));
    }
}
