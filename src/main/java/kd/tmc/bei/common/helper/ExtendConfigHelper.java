/*
 * Reads on/off switches for claim-related messages from the extension configuration; a switch
 * counts as off only when its enabled entry holds false.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扩展配置（cas_extend_config）开关：认领通知与取消认领是否发送消息
 */
public class ExtendConfigHelper {

    public static final String CLAIM_SEND_MSG = "bei.claim.sendmsg";
    public static final String CANCEL_CLAIM_SEND_MSG = "bei.claim.cancel.sendmsg";

    /**
     * 认领通知后是否发送消息，未配置时发送
     */
    public static boolean shouldSendClaimMsg() {
        // Any value other than false in any letter case, including a missing or disabled entry,
        // means send; a stored "FALSE " turns it off because the value is trimmed.
        return !"false".equalsIgnoreCase(getConfigValue(CLAIM_SEND_MSG));
    }

    /**
     * 取消认领后是否发送消息，未配置时发送
     */
    public static boolean shouldSendCancelClaimMsg() {
        return !"false".equalsIgnoreCase(getConfigValue(CANCEL_CLAIM_SEND_MSG));
    }

    /**
     * 启用的配置项的值，没有时为null
     */
    private static String getConfigValue(String number) {
        // Only entries with enable set to 1 are considered, and only the configvalue field is
        // loaded.
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("enable", "=", "1"));
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue",
                new QFilter[]{filter});
        return config == null ? null : config.getString("configvalue").trim();
    }
}
