/*
 * Each counterparty type maps to an entity key, returned by getValue, and to a localized label.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来单位类型
 */
public enum AsstActTypeEnum {
    CUSTOMER("bd_customer"), SUPPLIER("bd_supplier"), OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Any constant other than CUSTOMER or SUPPLIER, which currently means OTHER, gets the
        // "other" label.
        switch (this) {
            case CUSTOMER:
                return ResManager.loadKDString("客户", "AsstActTypeEnum_0", "tmc-bei-common");
            case SUPPLIER:
                return ResManager.loadKDString("供应商", "AsstActTypeEnum_1", "tmc-bei-common");
            default:
                return ResManager.loadKDString("其他", "AsstActTypeEnum_2", "tmc-bei-common");
        }
    }
}
