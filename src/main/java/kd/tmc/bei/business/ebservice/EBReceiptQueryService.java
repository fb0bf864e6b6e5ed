/*
 * Downloads electronic receipts by handing the stored query parameter unchanged to the bank
 * service and returning its result as it comes back.
 */
package kd.tmc.bei.business.ebservice;

import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;

/**
 * 联机下载电子回单（同一银行账户的下载互斥由调用方以 op_receipt 锁控制）
 */
public class EBReceiptQueryService {
    private final ReceiptQueryParam receiptQueryParam;

    public EBReceiptQueryService(ReceiptQueryParam receiptQueryParam) {
        this.receiptQueryParam = receiptQueryParam;
    }

    public ElecReceiptResult downReceipt() {
        return EBServiceFacadeFactory.getBankService().downReceipt(receiptQueryParam);
    }
}
