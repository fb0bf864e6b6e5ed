/*
 * Describes the receipt download for one bank account and one currency, built from a shared
 * ReceiptQueryParam. The param is final and set in the constructor. The account, currency, org id
 * and entity name are assigned later through setters, and each is null until then.
 */
package kd.tmc.bei.business.opservice.queryinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;

/**
 * 一个银行账户一个币别的电子回单下载信息
 */
public class ReceiptQueryInfo {
    /**
     * Final reference to the caller's parameter object. Every info object created from the same
     * param reads the same dates.
     */
    private final ReceiptQueryParam receiptQueryParam;
    private DynamicObject bankAcct;
    private DynamicObject currency;
    private Long orgId;
    private String entityName;
    private String billNo;

    public ReceiptQueryInfo(ReceiptQueryParam receiptQueryParam) {
        this.receiptQueryParam = receiptQueryParam;
    }

    public ReceiptQueryParam getReceiptQueryParam() {
        return receiptQueryParam;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }
}
