/*
 * Turns one or more bank transfer-down bills into bank payment details, and one bill into a manual
 * status-update body. getPayDetail walks every bill. For each bill it loads the union numbers of
 * all the entries' sub-account banks in one query, then emits one PayDetail per entry, all tagged
 * with the shared batch sequence id. getUpdateBody accepts exactly one bill and builds a status
 * detail for each entry whose id is a key of the given map. Account number and currency are read
 * from the first bill, and the batch sequence id doubles as the batch business number.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.common.constants.BizConstant;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

public class BankTransDownRequestDataSource implements IEBRequestDataSource {
    /**
     * Every bill of the batch; getAcctNo and getCurrency read only index 0, and getUpdateBody
     * requires exactly one element.
     */
    private List<DynamicObject> bankTransDownBillList;
    private String batchSeqId;

    /**
     * Single-bill form: the batch id is taken from the bill's own serialnumber, and the list is an
     * immutable singleton.
     */
    public BankTransDownRequestDataSource(DynamicObject bankTransDownBill) {
        this.batchSeqId = bankTransDownBill.getString("serialnumber");
        this.bankTransDownBillList = Collections.singletonList(bankTransDownBill);
    }

    /**
     * Multi-bill form: the caller supplies the batch id, and the list is used as given; it must
     * hold at least one bill for getAcctNo and getCurrency to work.
     */
    public BankTransDownRequestDataSource(String batchSeqId, List<DynamicObject> bankTransDownBillList) {
        this.batchSeqId = batchSeqId;
        this.bankTransDownBillList = bankTransDownBillList;
    }

    @Override
    public List<PayDetail> getPayDetail() {
        List<PayDetail> details = new ArrayList<>(10);
        for(DynamicObject bankTransDownBill : bankTransDownBillList) {
            boolean isIndividual = bankTransDownBill.getBoolean("ispersonpay");
            DynamicObjectCollection entry = bankTransDownBill.getDynamicObjectCollection("entrys");
            // Captured once per bill, so every entry of that bill without an expected deal time
            // gets the same booking timestamp.
            Date nowDate = new Date();
            String trans = new BizConstant().getTrans();
            String transdown = new BizConstant().getTransdown();

            // Entries without a sub-account, or whose sub-account has no bank, contribute no id
            // here and later get no CNAPS code.
            Long[] bankIds = entry.stream().map((e) -> {
                        return e.getDynamicObject("subacct");
                    }).filter(Objects::nonNull).map((subAcct) -> {
                        return subAcct.getDynamicObject("bank");
                    }).filter(Objects::nonNull)
                    .map((bank) -> {
                        return bank.getLong("id");
                    }).toArray(Long[]::new);
            // load the CNAPS codes of the sub-account banks in one query
            DynamicObject[] banks = BusinessDataServiceHelper.load("bd_finorginfo", "union_number", new QFilter[]{new QFilter("id", "in", bankIds)});
            // Bank id to union number; a bank id absent from the loaded result yields a null CNAPS
            // code through bankMap.get.
            Map<Long, String> bankMap = new HashMap(8);
            for (DynamicObject bank : banks) {
                bankMap.put(bank.getLong("id"), bank.getString("union_number"));
            }

            // Built once per bill and shared by all its entries; it is serialized separately for
            // each entry, so every detail of the bill carries the same creator, auditor and
            // idempotency keys.
            Map<String,String> extDatas = new HashMap(16);
            DynamicObject payBillCreator = bankTransDownBill.getDynamicObject("paybillcreator");
            if (EmptyUtil.isNoEmpty(payBillCreator)) {
                extDatas.put("paybillcreator", payBillCreator.getString("username"));
            }

            DynamicObject payBillAuditor = bankTransDownBill.getDynamicObject("paybillauditor");
            if (EmptyUtil.isNoEmpty(payBillAuditor)) {
                extDatas.put("paybillauditor", payBillAuditor.getString("username"));
            }

            for (DynamicObject entryInfo : entry) {
                PayDetail detail = new PayDetail();
                detail.setBatchSeqID(batchSeqId);
                // The entry primary key becomes the detail sequence id; getUpdateBody reads the
                // entry's id field as its detail sequence id.
                detail.setDetailSeqID(entryInfo.getPkValue().toString());

                detail.setDetailBizNo(entryInfo.getString("sourceentryid"));
                extDatas.put("idempotency", "true");

                // fall back to the organization when the account name is empty
                String recName = entryInfo.getString("sonacctname");
                if(EmptyUtil.isEmpty(recName)){
                    recName = entryInfo.getString("sonacctorg");
                }
                detail.setIncomeAccName(recName);
                detail.setIncomeAccNo(entryInfo.getString("sonacctnumber"));
                detail.setIncomeBankName(entryInfo.getString("sonacctbankname"));


                DynamicObject subAcct = entryInfo.getDynamicObject("subacct");
                if (Objects.nonNull(subAcct)){
                    DynamicObject bank = subAcct.getDynamicObject("bank");
                    if (Objects.nonNull(bank)){
                        // Uses the map prefetched above instead of loading the bank for each
                        // entry.
                        detail.setIncomeCnapsCode(bankMap.get(bank.getLong("id")));
                    }
                }



                // Bank address and city are both filled from the same sonacctcity field.
                detail.setIncomeBankAddress(entryInfo.getString("sonacctcity"));
                detail.setIncomeCountry("CHN");
                detail.setIncomeProvince(entryInfo.getString("sonacctprovince"));
                detail.setIncomeCity(entryInfo.getString("sonacctcity"));
                // Rounding mode 4 is ROUND_HALF_UP to two decimals, so 100.125 becomes 100.13 and
                // is sent as the string "100.13".
                BigDecimal amount = entryInfo.getBigDecimal("transamt").setScale(2, 4);
                detail.setAmount(String.valueOf(amount));

                // without an expected deal time the payment is booked now
                Date expectDealTime = bankTransDownBill.getDate("expectdealtime") == null ? nowDate : bankTransDownBill.getDate("expectdealtime");
                // Booking time is sent as epoch milliseconds in decimal text.
                detail.setBookingTime(String.valueOf(expectDealTime.getTime()));
                String entryRemark = entryInfo.getString("remark");
                if (EmptyUtil.isEmpty(entryRemark)) {
                    entryRemark = trans;
                }
                detail.setExplanation(entryRemark);
                detail.setUrgent(false);
                detail.setForce(false);
                // Fixed use code "-1"; the use description is the transdown text from BizConstant,
                // while the remark fallback above uses the trans text.
                detail.setUseCode("-1");
                detail.setUseCN(transdown);
                detail.setVerifyField("");

                // Payee type comes from the bill-level ispersonpay flag, so all entries of one
                // bill share it.
                if (isIndividual){
                    detail.setIncomeType("individual");
                }else {
                    detail.setIncomeType("company");
                }

                detail.setExtData(JSON.toJSONString(extDatas));
                details.add(detail);
            }
        }
        return details;
    }


    @Override
    public PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap) {
        // Rejects both an empty list and a multi-bill batch before anything is built.
        if (bankTransDownBillList.size() != 1){
            throw new IllegalArgumentException("Bank bill size can not > 1");
        }
        DynamicObject bankTransDownBill = bankTransDownBillList.get(0);
        List<PayStatusDetail> details = new ArrayList<>(updateStatusMap.size());
        for (DynamicObject entry : bankTransDownBill.getDynamicObjectCollection("entrys")) {

            Long key = entry.getLong("id");
            if (updateStatusMap.containsKey(key)) {
                String entry_Status = updateStatusMap.get(key);
                // Entries whose requested status equals NC produce no detail.
                if (BeBillStatusEnum.NC.getValue().equals(entry_Status)){
                    continue;
                }
                PayStatusDetail detail = new PayStatusDetail();
                detail.setDetailSeqID(key.toString());
                // Batch id is read from the bill's serialnumber, not from the batchSeqId field;
                // the two match when the single-bill constructor was used.
                detail.setBatchSeqID(bankTransDownBill.getString("serialnumber"));


                // Status TS maps to modify status 12; any other non-NC value maps to 13.
                detail.setModifyStatus(entry_Status.equals(BeBillStatusEnum.TS.getValue()) ? 12 : 13);
                detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
                detail.setUpdateReason(ResManager.loadKDString("\u4ea4\u6613\u672a\u786e\u8ba4\uff0c\u7ecf\u6838\u5b9e\uff0c\u624b\u5de5\u4fee\u6539\u72b6\u6001\u3002", "BankRequestBodyHelper_2", "tmc-bei-business", new Object[0]));
                // the current user is recorded as operator
                DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
                // The current user is loaded again for every matching entry, and their localized
                // name is used.
                detail.setOperator(user.getLocaleString("name").getLocaleValue());


                details.add(detail);

            }

        }

        PayStatusBody body = new PayStatusBody();
        // No matching ids, or only NC requests, leave the list empty and raise a localized
        // business exception, so callers never receive an empty body.
        if (details.size() == 0){
            throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u6570\u636e\u672a\u53d8\u5316\uff0c\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "BankRequestBodyHelper_3", "tmc-bei-business", new Object[0]));
        }
        body.setTotalCount(details.size());
        body.setDetails(details);
        return body;


    }

    @Override
    public String getAcctNo() {
        // Requires the first bill to have accountbank set; its bank account number is the paying
        // account.
        return bankTransDownBillList.get(0).getDynamicObject("accountbank").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return bankTransDownBillList.get(0).getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return batchSeqId;
    }

    @Override
    public String getBatchBizNo() {
        // Returns the same value as getBatchSeqId.
        return batchSeqId;
    }
}
