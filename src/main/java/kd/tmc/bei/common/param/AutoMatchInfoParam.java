/*
 * Carries one automatic match between a transaction detail (entity, number, id) and a business
 * bill or one of its entries, with the amount matched this time, the currency, trade date,
 * direction and operation number. Objects are filled either by the 14-argument constructor or by
 * the no-argument constructor plus setters. No method validates or derives a value, so every field
 * holds exactly what the caller put in. toString gives a one-line summary for logs.
 */
package kd.tmc.bei.common.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 自动匹配信息：一条交易明细与一张业务单据（或单据分录）的匹配关系及本次匹配金额
 */
public class AutoMatchInfoParam implements Serializable {

    /**
     * Fixed at 1, so a serialized instance still reads back after compatible field changes; an
     * incompatible change to the fields needs a new value here.
     */
    private static final long serialVersionUID = 1L;

    /** 交易明细实体：bei_intelrec、bei_intelpay */
    private String sourceEntity;
    private String transDetailNumber;
    /**
     * Together with sourceEntity this identifies the detail record; toString prints this id, not
     * transDetailNumber.
     */
    private Long transDetailId;
    /** 业务单据实体 */
    private String recedBillType;
    private String recedBillNumber;
    private Long recedBillId;
    /** 按分录匹配时的单据分录id */
    private Long recedBillEntryId;
    private Long currencyId;
    /** 外币兑换单的方向：buy、sell */
    private String traceType;
    /** 本次匹配金额 */
    private BigDecimal amount;
    private String bankCheckFlag;
    /** 交易日期 */
    private Date traceDate;
    /** 操作编号 */
    private String thisOpnumber;
    /** 收付方向：rec、pay */
    private String direction;
    /** 分摊匹配的来源交易明细实体 */
    private String differMatchSourceEntity;

    public AutoMatchInfoParam() {
    }

    /**
     * Sets every field except differMatchSourceEntity, which stays null until
     * setDifferMatchSourceEntity is called. recedBillEntryId may be passed as null when the whole
     * bill is matched; toString then leaves the entry part out.
     */
    public AutoMatchInfoParam(String sourceEntity, String transDetailNumber, Long transDetailId, String recedBillType,
                              String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currencyId,
                              String traceType, BigDecimal amount, String bankCheckFlag, Date traceDate,
                              String thisOpnumber, String direction) {
        this.sourceEntity = sourceEntity;
        this.transDetailNumber = transDetailNumber;
        this.transDetailId = transDetailId;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currencyId = currencyId;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.traceDate = traceDate;
        this.thisOpnumber = thisOpnumber;
        this.direction = direction;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTransDetailNumber() {
        return transDetailNumber;
    }

    public void setTransDetailNumber(String transDetailNumber) {
        this.transDetailNumber = transDetailNumber;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public void setRecedBillNumber(String recedBillNumber) {
        this.recedBillNumber = recedBillNumber;
    }

    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        this.recedBillId = recedBillId;
    }

    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        this.recedBillEntryId = recedBillEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Takes the value as given, including null or a negative amount, so any check on the matched
     * amount has to happen before this call.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public Date getTraceDate() {
        return traceDate;
    }

    public void setTraceDate(Date traceDate) {
        this.traceDate = traceDate;
    }

    public String getThisOpnumber() {
        return thisOpnumber;
    }

    public void setThisOpnumber(String thisOpnumber) {
        this.thisOpnumber = thisOpnumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDifferMatchSourceEntity() {
        return differMatchSourceEntity;
    }

    public void setDifferMatchSourceEntity(String differMatchSourceEntity) {
        this.differMatchSourceEntity = differMatchSourceEntity;
    }

    @Override
    public String toString() {
        // Prints sourceEntity:transDetailId->recedBillType:recedBillId, then /recedBillEntryId
        // only when the entry id is non-null, then a space and the amount. For example,
        // bei_intelrec, detail 5, bill type t, bill 9, entry 12 and amount 100.00 give
        // bei_intelrec:5->t:9/12 100.00; without the entry the result is bei_intelrec:5->t:9
        // 100.00. Any other null field prints as the word null.
        return sourceEntity + ":" + transDetailId + "->" + recedBillType + ":" + recedBillId
                + (recedBillEntryId == null ? "" : "/" + recedBillEntryId) + " " + amount;
    }
}
