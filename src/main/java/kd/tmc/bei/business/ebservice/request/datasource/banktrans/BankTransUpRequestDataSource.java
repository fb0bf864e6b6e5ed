/*
 * Builds one bank payment detail, and the matching manual status-update body, for a single entry
 * of a bank transfer-up bill. The payee is taken from the bill's monacct fields and its account
 * bank. The amount, remark, serial number and detail ids come from the entry passed to the
 * constructor. The batch sequence id is the entry's serial number, while the batch business number
 * is the bill's billno.
 */
package kd.tmc.bei.business.ebservice.request.datasource.banktrans;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.common.constants.BizConstant;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

public class BankTransUpRequestDataSource implements IEBRequestDataSource {
    /**
     * Header bill: supplies payee name, account, bank, city, province, currency and expected deal
     * time.
     */
    private DynamicObject bankTransUpBill;
    /**
     * The one entry being sent: supplies amount, remark, serial number, source entry id and
     * sub-account.
     */
    private DynamicObject entry;

    public BankTransUpRequestDataSource(DynamicObject bankTransBill, DynamicObject entry) {
        this.bankTransUpBill = bankTransBill;
        this.entry = entry;
    }


    @Override
    public List<PayDetail> getPayDetail() {
        // Holds creator and auditor usernames only when those users are set, plus the idempotency
        // flag added below.
        Map<String,String> extDatas = new HashMap(16);
        DynamicObject payBillCreator = bankTransUpBill.getDynamicObject("paybillcreator");
        if (EmptyUtil.isNoEmpty(payBillCreator)) {
            extDatas.put("paybillcreator", payBillCreator.getString("username"));
        }

        DynamicObject payBillAuditor = bankTransUpBill.getDynamicObject("paybillauditor");
        if (EmptyUtil.isNoEmpty(payBillAuditor)) {
            extDatas.put("paybillauditor", payBillAuditor.getString("username"));
        }

        PayDetail detail = new PayDetail();

        boolean isIndividual = bankTransUpBill.getBoolean("ispersonpay");
        // Batch id is the entry's serialnumber, the same value getBatchSeqId returns.
        detail.setBatchSeqID(entry.getString("serialnumber"));
        detail.setDetailSeqID(entry.getPkValue().toString());


        detail.setDetailBizNo(entry.getString("sourceentryid"));
        extDatas.put("idempotency", "true");

        // fall back to the organization when the account name is empty
        String recName = bankTransUpBill.getString("monacctname");
        if (EmptyUtil.isEmpty(recName)){
            recName = bankTransUpBill.getString("monacctorg");
        }
        detail.setIncomeAccName(recName);

        detail.setIncomeAccNo(bankTransUpBill.getString("monacctnumber"));
        detail.setIncomeBankName(bankTransUpBill.getString("monacctbankname"));

        DynamicObject accountBank = bankTransUpBill.getDynamicObject("accountbank");

        // reload the bank to read its CNAPS code
        if (Objects.nonNull(accountBank)){
            DynamicObject bank = accountBank.getDynamicObject("bank");
            if (Objects.nonNull(bank)){
                // Reloads the bank by its key and its own entity type name, fetching only
                // union_number; a null result sets a null code.
                bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName(), "union_number");
                detail.setIncomeCnapsCode( bank==null?null:bank.getString("union_number"));
            }
        }

        // Address and city are both filled from monacctcity.
        detail.setIncomeBankAddress(bankTransUpBill.getString("monacctcity"));
        detail.setIncomeCountry("CHN");
        detail.setIncomeProvince(bankTransUpBill.getString("monacctprovince"));
        detail.setIncomeCity(bankTransUpBill.getString("monacctcity"));
        // Half-up rounding to two decimals, so 50.005 is sent as "50.01".
        BigDecimal amount = entry.getBigDecimal("transamt").setScale(2, 4);
        detail.setAmount(String.valueOf(amount));

        // without an expected deal time the payment is booked now
        Date expectDealTime = bankTransUpBill.getDate("expectdealtime") == null ? new Date() : bankTransUpBill.getDate("expectdealtime");
        // Booking time is sent as epoch milliseconds in decimal text.
        detail.setBookingTime(String.valueOf(expectDealTime.getTime()));
        String entryRemark = entry.getString("remark");
        if (EmptyUtil.isEmpty(entryRemark)) {
            entryRemark = new BizConstant().getTrans();
        }
        detail.setExplanation(entryRemark);
        detail.setUrgent(false);
        detail.setForce(false);
        detail.setUseCode("-1");
        // Use description is the transup text, while an empty remark falls back to the trans text.
        detail.setUseCN(new BizConstant().getTransup());
        detail.setVerifyField("");

        if (isIndividual){
            detail.setIncomeType("individual");
        }else {
            detail.setIncomeType("company");
        }

        detail.setExtData(JSON.toJSONString(extDatas));

        // Always exactly one detail, in an immutable list.
        return Collections.singletonList(detail);
    }

    @Override
    public PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap) {
        // At most one detail can be added, for the single entry.
        List<PayStatusDetail> details = new ArrayList<>(updateStatusMap.size());

        Long key = entry.getLong("id");
        // If the entry id is not a key of the map, nothing is added and the exception below is
        // raised.
        if (updateStatusMap.containsKey(key)) {
            String entry_Status = updateStatusMap.get(key);
            PayStatusDetail detail = new PayStatusDetail();
            detail.setDetailSeqID(key.toString());
            detail.setBatchSeqID(entry.getString("serialnumber"));


            // No status is skipped here: TS gives modify status 12, and every other value, NC
            // included, gives 13.
            detail.setModifyStatus(entry_Status.equals(BeBillStatusEnum.TS.getValue()) ? 12 : 13);
            detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
            detail.setUpdateReason(ResManager.loadKDString("\u4ea4\u6613\u672a\u786e\u8ba4\uff0c\u7ecf\u6838\u5b9e\uff0c\u624b\u5de5\u4fee\u6539\u72b6\u6001\u3002", "BankRequestBodyHelper_2", "tmc-bei-business", new Object[0]));
            // the current user is recorded as operator
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            // Operator is the current user's localized name, loaded from bos_user.
            detail.setOperator(user.getLocaleString("name").getLocaleValue());


            details.add(detail);

        }


        PayStatusBody body = new PayStatusBody();
        // Reached when the entry id was missing from the map; a localized business exception
        // replaces an empty body.
        if (details.size() == 0){
            throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u6570\u636e\u672a\u53d8\u5316\uff0c\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "BankRequestBodyHelper_3", "tmc-bei-business", new Object[0]));
        }
        body.setTotalCount(details.size());
        body.setDetails(details);
        return body;
    }


    @Override
    public String getAcctNo() {
        // The paying account comes from the entry's sub-account, not from the bill's accountbank.
        return entry.getDynamicObject("subacct").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return bankTransUpBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return entry.getString("serialnumber");
    }

    @Override
    public String getBatchBizNo() {
        // Batch business number is the bill number, unlike the down side, which reuses the batch
        // id.
        return bankTransUpBill.getString("billno");
    }
}
