package kd.tmc.bei.business.ebservice;

import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.bos.dataentity.resource.ResManager;

/**
 * 联机下载电子回单：同一银行账户同时只下载一次
 */
public class EBReceiptQueryService {
    private final ReceiptQueryParam receiptQueryParam;

    public EBReceiptQueryService(ReceiptQueryParam receiptQueryParam) {
        this.receiptQueryParam = receiptQueryParam;
    }

    public ElecReceiptResult downReceipt() {
        String bankAcctId = receiptQueryParam.getAccountBank().getString("id");
        if (!MutexServiceHelper.requestWithLostTime(bankAcctId, "bd_accountbanks", "op_receipt")) {
            ElecReceiptResult result = new ElecReceiptResult();
            result.setErrMsg(ResManager.loadKDString("该账户正在下载电子回单，请稍后再试。", "EBReceiptQueryService_0", "tmc-bei-business"));
            return result;
        }
        try {
            return EBServiceFacadeFactory.getBankService().downReceipt(receiptQueryParam);
        } finally {
            MutexServiceHelper.release(bankAcctId, "bd_accountbanks", "op_receipt");
        }
    }
}
