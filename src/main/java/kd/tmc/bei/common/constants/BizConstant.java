/*
 * Each instance method returns one localized payment-purpose word, loaded by its resource key from
 * the tmc-bei-common bundle.
 */
package kd.tmc.bei.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企付款用途等业务文字
 */
public class BizConstant {

    public String getTrans() {
        return ResManager.loadKDString("划款", "BizConstant_0", "tmc-bei-common");
    }

    public String getTransup() {
        return ResManager.loadKDString("上划", "BizConstant_1", "tmc-bei-common");
    }

    public String getTransdown() {
        return ResManager.loadKDString("下拨", "BizConstant_2", "tmc-bei-common");
    }

    public String getBisinesspay() {
        return ResManager.loadKDString("业务付款", "BizConstant_3", "tmc-bei-common");
    }
}
