/*
 * Returns the localized texts shown to users about electronic receipts, and about accounts busy
 * downloading receipts, downloading details or querying balances. Each method makes one
 * ResManager.loadKDString call with the Chinese default text, a key from BeiBizResource_1 to
 * BeiBizResource_12 and the resource project tmc-bei-common. The text is therefore looked up anew
 * on every call and no state is kept. These are instance methods, so callers need an object,
 * though any new instance does.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企业务提示信息
 */
public class BeiBizResource {

    public String getNoreceiptError() {
        return ResManager.loadKDString("该交易明细没有对应的电子回单。", "BeiBizResource_1", "tmc-bei-common");
    }

    public String getNoReceiptnoError() {
        return ResManager.loadKDString("电子回单编号为空。", "BeiBizResource_2", "tmc-bei-common");
    }

    public String getNodetailReceiptError() {
        return ResManager.loadKDString("请选择一条交易明细查看电子回单。", "BeiBizResource_3", "tmc-bei-common");
    }

    public String getNoUnmatChreceipt() {
        return ResManager.loadKDString("没有未匹配的电子回单。", "BeiBizResource_4", "tmc-bei-common");
    }

    public String getGetEreceipturlError() {
        return ResManager.loadKDString("获取电子回单地址失败。", "BeiBizResource_5", "tmc-bei-common");
    }

    public String getTemplateError() {
        return ResManager.loadKDString("电子回单打印模板未配置。", "BeiBizResource_6", "tmc-bei-common");
    }

    public String getGetTemplateError() {
        return ResManager.loadKDString("获取电子回单打印模板失败。", "BeiBizResource_7", "tmc-bei-common");
    }

    public String dealPdfError() {
        return ResManager.loadKDString("电子回单文件处理失败。", "BeiBizResource_8", "tmc-bei-common");
    }

    public String receiptFileFromBankTips() {
        return ResManager.loadKDString("电子回单文件来自银行。", "BeiBizResource_9", "tmc-bei-common");
    }

    public String getReceipt_Lock() {
        return ResManager.loadKDString("该账户正在下载电子回单，请稍后再试。", "BeiBizResource_10", "tmc-bei-common");
    }

    public String getTransDetail_Lock() {
        return ResManager.loadKDString("该账户正在下载交易明细，请稍后再试。", "BeiBizResource_11", "tmc-bei-common");
    }

    public String getBatchBalance_Lock() {
        return ResManager.loadKDString("该账户正在查询余额，请稍后再试。", "BeiBizResource_12", "tmc-bei-common");
    }
}
