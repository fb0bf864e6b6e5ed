package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核对结果类型：余额核对（期初余额 + 贷方合计 - 借方合计 = 当日余额）与电子回单核对（明细与回单的笔数、金额）。
 * value 为核对结果类型编码（缺失记录的 correcttype，多个以逗号分隔），result 为核对结果：A 完整，B 缺失。
 */
public enum DetailCorrectTypeEnum {
    INTACT("A0", "A", "数据完整"),
    INTACT_NOT_TRADE("A1", "A", "期初余额取自交易明细"),
    INTACT_NOT_ENDTIME("A2", "A", "余额在业务日期之后未更新"),
    INTACT_NOT_HISTORICALDATA("A3", "A", "交易明细在业务日期之后未更新"),
    LOST_LST_BALANCE("B1", "B", "缺失期初余额"),
    LOST_CUR_BALANCE("B2", "B", "缺失当日余额"),
    LOST_TRADE_DETAIL("B3", "B", "缺失交易明细"),
    LOST_NOT_ENDTIME("B4", "B", "余额与交易明细不符，交易明细可能未下载完整"),
    ELEC_COMPLETE("E0", "A", "电子回单完整"),
    DETAIL_LOST("E1", "B", "交易明细缺失"),
    DETAIL_NOT_MATCH("E2", "B", "交易明细未匹配电子回单"),
    ELEC_LOST("E3", "B", "电子回单缺失");

    private final String value;
    private final String result;
    private final String name;

    DetailCorrectTypeEnum(String value, String result, String name) {
        this.value = value;
        this.result = result;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getResult() {
        return result;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DetailCorrectTypeEnum_" + value, "tmc-bei-common");
    }

    /**
     * 编码对应的名称，未知编码为空
     */
    public static String getName(String value) {
        for (DetailCorrectTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return "";
    }
}
