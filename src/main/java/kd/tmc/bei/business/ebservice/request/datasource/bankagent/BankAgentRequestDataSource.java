/*
 * Builds the bank-enterprise request payload for agent-payment bills. Each bill carries an
 * "entrys" collection, and every entry becomes one payment detail. It is built either from one
 * bill, taking the batch id from the bill's serialnumber, or from an explicit batch id and a bill
 * list; that batch id then backs both getBatchSeqId and getBatchBizNo. Account and currency come
 * from the first bill only. getPayDetail flattens the entries of all bills into PayDetail objects,
 * and getUpdateBody turns a map of entry ids to target statuses into a manual status-change body
 * for a single bill.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankagent;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

/**
 * 银企请求数据源描述
 */
public class BankAgentRequestDataSource implements IEBRequestDataSource {
    /**
     * 本次请求的业务实体单据
     */
    private List<DynamicObject> bankAgentBillList;
    /**
     * 批次流水/业务编号
     */
    private String batchSeqId;

    /**
     * 提供单据初始化，批次流水取单据的流水号
     *
     * @param bankAgentBill
     */
    public BankAgentRequestDataSource (DynamicObject bankAgentBill) {
        // The bill's serialnumber serves as both batch sequence id and batch business number. The
        // list is an immutable singleton, so it meets getUpdateBody's one-bill requirement.
        this.batchSeqId = bankAgentBill.getString("serialnumber");
        this.bankAgentBillList = Collections.singletonList(bankAgentBill);
    }

    /**
     * 提供批次流水和单据列表初始化
     *
     * @param bankAgentBillList 单据列表
     * @param batchSeqId        批次流水
     */
    public BankAgentRequestDataSource(String batchSeqId, List<DynamicObject> bankAgentBillList) {
        // The list is held as given, not copied. getAcctNo and getCurrency read its first element,
        // so it must hold at least one bill, and getUpdateBody accepts it only when it holds
        // exactly one.
        this.batchSeqId = batchSeqId;
        this.bankAgentBillList = bankAgentBillList;
    }

    @Override
    public String getBatchSeqId() {
        return this.batchSeqId;
    }

    @Override
    public String getBatchBizNo() {
        // Returns the same batch id as getBatchSeqId; no separate business number is kept.
        return this.batchSeqId;
    }

    @Override
    public String getAcctNo() {
        // Reads the payer account number from the first bill's accountbank. Bills after the first
        // are not consulted, and an empty list makes get(0) throw.
        return this.bankAgentBillList.get(0).getDynamicObject("accountbank").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return this.bankAgentBillList.get(0).getDynamicObject("currency").getString("number");
    }

    @Override
    public List<PayDetail> getPayDetail() {
        // Holds one detail per entry across all bills, in bill order and then entry order. A bill
        // with an empty entrys collection adds nothing.
        List<PayDetail> details = new ArrayList<>(10);
        for (DynamicObject bankAgentBill : this.bankAgentBillList) {
            boolean isIndividual = bankAgentBill.getBoolean("ispersonpay");
            // 跨境还是境内
            boolean isTranspay = bankAgentBill.getBoolean("istranspay");
            DynamicObjectCollection entry = bankAgentBill.getDynamicObjectCollection("entrys");
            // Taken once per bill, so every entry of a bill that has no expected deal time gets
            // the same fallback booking timestamp.
            Date date = new Date();
            // One map per bill, shared by all of its entries. It is serialized to a JSON string
            // for each detail, so each detail carries the map as it stands at that point; the
            // transpay keys are rewritten with the same bill values by each entry.
            Map<String, String> extDatas = new HashMap<>(16);
            String abstractMsg = EmptyUtil.isEmpty(bankAgentBill.getString("description")) ? "" : bankAgentBill.getString("description");
            for (DynamicObject entryInfo : entry) {
                PayDetail detail = new PayDetail();
                // 该字段为母单对应的批次id
                detail.setBatchSeqID(this.batchSeqId);
                // 幂等标识
                extDatas.put("idempotency","true");
                // The entry's primary key becomes the detail sequence id. getUpdateBody later
                // matches entries against its status map by the entry id.
                detail.setDetailSeqID(entryInfo.getPkValue().toString());
                detail.setDetailBizNo(entryInfo.getString("sourceentryid"));
                detail.setIncomeAccName(entryInfo.getString("recname"));
                detail.setIncomeAccNo(entryInfo.getString("recaccountbank"));
                detail.setIncomeBankName(entryInfo.getString("recbank"));
                detail.setIncomeCnapsCode(entryInfo.getString("recbanknumber"));
                // The bank address field receives the receiving city, the same value as the income
                // city set below.
                detail.setIncomeBankAddress(entryInfo.getString("reccity"));
                //地区代码即国家
                detail.setIncomeCountry("CHN");
                detail.setIncomeProvince(entryInfo.getString("recprovince"));
                detail.setIncomeCity(entryInfo.getString("reccity"));
                // Rounded half-up to two decimals before conversion, e.g. 100.005 becomes "100.01"
                // and 100 becomes "100.00".
                BigDecimal amount = entryInfo.getBigDecimal("recamount").setScale(2, BigDecimal.ROUND_HALF_UP);
                detail.setAmount(String.valueOf(amount));
                // Uses the bill's expected deal time when set, else the per-bill fallback. Either
                // way the booking time is sent as epoch milliseconds, e.g. a date one second after
                // the epoch becomes "1000".
                Date expectDealTime = bankAgentBill.getDate("expectdealtime") == null ? date : bankAgentBill.getDate("expectdealtime");
                // 预约时间，毫秒时间戳
                detail.setBookingTime(String.valueOf(expectDealTime.getTime()));
                String entryRemark = entryInfo.getString("remark");
                if (EmptyUtil.isEmpty(entryRemark)) {
                    // An entry without a remark falls back to a localized default explanation
                    // loaded from the resource bundle.
                    entryRemark = ResManager.loadKDString("代发", "BankRequestBodyHelper_0", "tmc-bei-business", new Object[0]);
                }
                detail.setExplanation(entryRemark);
                // 二级附言 group2add 取单据摘要
                detail.setAbstractMsg(abstractMsg);
                // 加急标志 group2escalation
                detail.setUrgent(bankAgentBill.getBoolean("isurgent"));
                detail.setForce(false);
                detail.setUseCode("-1");
                detail.setUseCN(bankAgentBill.getString("usecn"));
                detail.setVerifyField("");
                detail.setEmail(entryInfo.getString("recemail"));
                // Income type follows the bill-level ispersonpay flag, so all entries of one bill
                // share it.
                if (isIndividual)
                    detail.setIncomeType("individual");
                else {
                    detail.setIncomeType("company");
                }
                detail.setMergeFlag(entryInfo.getBoolean("isagencypersonpay"));
                detail.setCertType(entryInfo.getString("certtype"));
                detail.setCertNum(entryInfo.getString("certnum"));
                // Cross-border fields are filled only for transpay bills. Most come from the bill
                // header and repeat for every entry, while the SWIFT code, payment method,
                // address, cheque and notification fields are read per entry.
                if (isTranspay) {
                    detail.setIncomeAreaCode("");
                    detail.setIncomeSwiftCode(entryInfo.getString("incomeswiftcode"));
                    detail.setFeeNo("");
                    detail.setPayerFeeType(bankAgentBill.getString("payerfeetype"));
                    detail.setPayerFeeAccNo(bankAgentBill.getString("payerfeeaccno"));
                    DynamicObject feeCurrency = bankAgentBill.getDynamicObject("payerfeecurrency");
                    if (feeCurrency != null) {
                        detail.setPayerFeeCurrency(feeCurrency.getString("number"));
                    }
                    detail.setPaymentMethod(entryInfo.getString("paymentmethod"));
                    detail.setServiceLevel(bankAgentBill.getString("servicelevel"));
                    // 汇率保留六位小数
                    detail.setExchangeRate(bankAgentBill.getBigDecimal("tolexchangerate").setScale(6, BigDecimal.ROUND_HALF_UP).toString());
                    // Actual amount copies the already rounded amount string, so it also has two
                    // decimals. The exchange rate above is rounded half-up to six decimals, e.g.
                    // 7.1234565 gives "7.123457".
                    detail.setActualAmount(detail.getAmount());
                    detail.setIncomeBankCode(entryInfo.getString("incomebankcode"));
                    detail.setTransactionRemarks(entryInfo.getString("transremarks"));
                    detail.setPayCurrency(bankAgentBill.getDynamicObject("currency").getString("number"));

                    detail.setExContract(bankAgentBill.getString("excontract"));
                    detail.setProxyAccNo(bankAgentBill.getString("proxyaccno"));
                    detail.setProxyAccName(bankAgentBill.getString("proxyaccname"));
                    detail.setProxyBankCountry(bankAgentBill.getString("proxybankcountry"));
                    detail.setProxyBankArea(bankAgentBill.getString("proxybankarea"));
                    detail.setProxyBankSwiftCode(bankAgentBill.getString("proxyswiftcode"));
                    detail.setProxyBankName(bankAgentBill.getString("proxybankname"));
                    detail.setProxyBankAddress(bankAgentBill.getString("proxybankadds"));
                    // Proxy fee type and currency copy the payer values set just above, so these
                    // lines must stay after those setters. With no fee currency on the bill, both
                    // currencies stay unset.
                    detail.setProxyFeeType(detail.getPayerFeeType());
                    detail.setProxyFeeCurrency(detail.getPayerFeeCurrency());
                    detail.setIncomeAddress(entryInfo.getString("incomeradds"));
                    detail.setIncomeBankLocalClearingCode("");
                    detail.setIncomeBankLocalClearingBranchCode("");
                    detail.setIncomeBankLocalClearingBranchsubCode("");
                    detail.setReceiverName(detail.getIncomeAccName());
                    detail.setReceiverAddress(entryInfo.getString("incomeradds"));
                    // Receiver name and income bank country reuse values already set on this
                    // detail; the bank country is therefore always "CHN".
                    detail.setIncomeBankCountry(detail.getIncomeCountry());
                    detail.setDeliveryMethod(entryInfo.getString("deliverymethod"));
                    detail.setChequeType(entryInfo.getString("chequetype"));
                    detail.setChequeUsage(entryInfo.getString("chequeusage"));
                    detail.setSettlementMethod(bankAgentBill.getString("settlementmethod"));
                    detail.setMobile(entryInfo.getString("mobile"));
                    detail.setBeneFPSId(entryInfo.getString("paymentfps"));
                    detail.setBeneCountryCode(entryInfo.getString("paymentareacode"));
                    detail.setNotify(entryInfo.getBoolean("inforpayment"));
                    detail.setBeneEmail(entryInfo.getString("informrecemail"));
                    extDatas.put("applyname", bankAgentBill.getString("applyname"));
                    extDatas.put("applyphone", bankAgentBill.getString("applyphone"));
                }
                // Written once per detail after all branches. The JSON holds the idempotency flag
                // and, for transpay bills, the applicant name and phone.
                detail.setExtData(JSON.toJSONString(extDatas));
                details.add(detail);
            }
        }
        return details;
    }

    @Override
    public PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap) {
        // 代发改状态暂只支持单条
        if (this.bankAgentBillList.size() != 1) {
            // Status updates are built for exactly one bill; an empty list is rejected here as
            // well as a list of two or more.
            throw new IllegalArgumentException("Bank bill size can not > 1");
        }
        DynamicObject bankAgentBill = this.bankAgentBillList.get(0);
        List<PayStatusDetail> details = new ArrayList<>(updateStatusMap.size());
        // 代发的子单有多条
        for (DynamicObject entry : bankAgentBill.getDynamicObjectCollection("entrys")) {
            // Entries are matched by their id, and entries with no key in the map are left out of
            // the body.
            Long key = entry.getLong("id");
            if (!updateStatusMap.containsKey(key)) {
                continue;
            }
            String entry_Status = updateStatusMap.get(key);
            // Entries mapped to the NC status are skipped and produce no detail.
            if (BeBillStatusEnum.NC.getValue().equals(entry_Status)) {
                // NC 状态不修改
                continue;
            }
            PayStatusDetail detail = new PayStatusDetail();
            detail.setDetailSeqID(key.toString());
            detail.setBatchSeqID(bankAgentBill.getString("serialnumber"));
            // TS maps to modify status 12 and every other status to 13, e.g. an entry mapped to TS
            // yields 12. The batch id is read from the bill's serialnumber rather than from the
            // stored field.
            detail.setModifyStatus(entry_Status.equals(BeBillStatusEnum.TS.getValue()) ? 12 :13);
            detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
            detail.setUpdateReason(ResManager.loadKDString("交易未确认，经核实，手工修改状态。", "BankRequestBodyHelper_2", "tmc-bei-business", new Object[0]));
            // The current user record is loaded again for each included entry, and its localized
            // name becomes the operator.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            detail.setOperator(user.getLocaleString("name").getLocaleValue());
            details.add(detail);

        }
        PayStatusBody body = new PayStatusBody();
        // When every entry was skipped, a localized business exception reports that nothing
        // changed instead of returning an empty body.
        if(details.size() == 0){
            throw new KDBizException(ResManager.loadKDString("页面数据未变化，请选择要执行的数据。", "BankRequestBodyHelper_3", "tmc-bei-business", new Object[0]));
        }
        body.setTotalCount(details.size());
        body.setDetails(details);
        return body;
    }
}
