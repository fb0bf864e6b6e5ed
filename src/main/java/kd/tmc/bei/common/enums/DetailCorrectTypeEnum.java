/*
 * Lists the outcomes of balance checks and electronic-receipt checks, each with a stored code, a
 * result group and a localized display name. The instance getName picks the resource text by
 * constant, and the static getName maps a stored code back to that text.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核对结果类型：余额核对（期初余额 + 贷方合计 - 借方合计 = 当日余额）与电子回单核对（明细与回单的笔数、金额）。
 * value 为核对结果类型编码（缺失记录的 correcttype，多个以逗号分隔），result 为核对结果：A 完整，B 缺失。
 */
public enum DetailCorrectTypeEnum {
    /**
     * A codes and E0 fall in result group A; B1 to B4 and E1 to E3 fall in group B.
     */
    INTACT("A0", "A"),
    INTACT_NOT_TRADE("A1", "A"),
    INTACT_NOT_ENDTIME("A2", "A"),
    INTACT_NOT_HISTORICALDATA("A3", "A"),
    LOST_LST_BALANCE("B1", "B"),
    LOST_CUR_BALANCE("B2", "B"),
    LOST_TRADE_DETAIL("B3", "B"),
    LOST_NOT_ENDTIME("B4", "B"),
    ELEC_COMPLETE("E0", "A"),
    DETAIL_LOST("E1", "B"),
    DETAIL_NOT_MATCH("E2", "B"),
    ELEC_LOST("E3", "B");

    private final String value;
    private final String result;

    DetailCorrectTypeEnum(String value, String result) {
        this.value = value;
        this.result = result;
    }

    public String getValue() {
        return value;
    }

    public String getResult() {
        return result;
    }

    /**
     * Each text is loaded from the tmc-bei-common resources under a key ending in the constant's
     * code; ELEC_LOST is reached through default, so a constant added without its own case would
     * show the ELEC_LOST text.
     */
    public String getName() {
        switch (this) {
            case INTACT:
                return ResManager.loadKDString("数据完整", "DetailCorrectTypeEnum_A0", "tmc-bei-common");
            case INTACT_NOT_TRADE:
                return ResManager.loadKDString("期初余额取自交易明细", "DetailCorrectTypeEnum_A1", "tmc-bei-common");
            case INTACT_NOT_ENDTIME:
                return ResManager.loadKDString("余额在业务日期之后未更新", "DetailCorrectTypeEnum_A2", "tmc-bei-common");
            case INTACT_NOT_HISTORICALDATA:
                return ResManager.loadKDString("交易明细在业务日期之后未更新", "DetailCorrectTypeEnum_A3", "tmc-bei-common");
            case LOST_LST_BALANCE:
                return ResManager.loadKDString("缺失期初余额", "DetailCorrectTypeEnum_B1", "tmc-bei-common");
            case LOST_CUR_BALANCE:
                return ResManager.loadKDString("缺失当日余额", "DetailCorrectTypeEnum_B2", "tmc-bei-common");
            case LOST_TRADE_DETAIL:
                return ResManager.loadKDString("缺失交易明细", "DetailCorrectTypeEnum_B3", "tmc-bei-common");
            case LOST_NOT_ENDTIME:
                return ResManager.loadKDString("余额与交易明细不符，交易明细可能未下载完整", "DetailCorrectTypeEnum_B4", "tmc-bei-common");
            case ELEC_COMPLETE:
                return ResManager.loadKDString("电子回单完整", "DetailCorrectTypeEnum_E0", "tmc-bei-common");
            case DETAIL_LOST:
                return ResManager.loadKDString("交易明细缺失", "DetailCorrectTypeEnum_E1", "tmc-bei-common");
            case DETAIL_NOT_MATCH:
                return ResManager.loadKDString("交易明细未匹配电子回单", "DetailCorrectTypeEnum_E2", "tmc-bei-common");
            default:
                return ResManager.loadKDString("电子回单缺失", "DetailCorrectTypeEnum_E3", "tmc-bei-common");
        }
    }

    /**
     * 编码对应的名称，未知编码为空
     */
    public static String getName(String value) {
        // Compares against the code, not the constant name: "B2" gives the missing-current-balance
        // text, while "LOST_CUR_BALANCE" or null gives an empty string.
        for (DetailCorrectTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return "";
    }
}
