/*
 * Builds the bank-enterprise request payload for bank payment bills, mapping each bill to one
 * payment detail keyed by the bill's primary key. It is built either from one bill, with the batch
 * id taken from the bill's batchseqid, or from an explicit batch id and a bill list. getPayDetail
 * fills the common payee fields, then a domestic or cross-border branch chosen by istranspay, plus
 * exchange fields when the bill is marked as different currency. getUpdateBody builds a manual
 * status-change body for a single bill, and the account getters read the first bill's own, parent
 * or child account.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankpay;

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
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.common.constants.BizConstant;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankPayingErrorCode;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

import org.apache.commons.lang3.StringUtils;

/**
 * 银企请求数据源描述
 */
public class BankPayRequestDataSource implements IEBRequestDataSource {
    /**
     * 本次请求的业务实体单据
     */
    private List<DynamicObject> bankPayBillList;
    /**
     * 批次流水/业务编号
     */
    private String batchSeqId;

    /**
     * 提供单据初始化，批次流水取单据的批次流水号
     *
     * @param bankPayBill
     */
    public BankPayRequestDataSource(DynamicObject bankPayBill) {
        // batchseqid becomes both the batch sequence id and the batch business number. The
        // singleton list meets getUpdateBody's one-bill requirement.
        this.batchSeqId = bankPayBill.getString("batchseqid");
        this.bankPayBillList = Collections.singletonList(bankPayBill);
    }

    /**
     * 提供批次流水和单据列表初始化
     *
     * @param bankPayBillList 单据列表
     * @param batchSeqId           批次流水
     */
    public BankPayRequestDataSource(String batchSeqId, List<DynamicObject> bankPayBillList) {
        // The list is held as given. The account and currency getters read only its first bill, so
        // it must not be empty, and getUpdateBody needs exactly one bill.
        this.batchSeqId = batchSeqId;
        this.bankPayBillList = bankPayBillList;
    }

    @Override
    public List<PayDetail> getPayDetail() {
        // Each bill yields exactly one detail, in list order; there is no entry collection to
        // expand here.
        List<PayDetail> details = new ArrayList<>(10);
        for (DynamicObject bankPayBill : this.bankPayBillList) {
            // 明细流水取单据主键
            PayDetail detail = new PayDetail();
            // The bill's primary key is the detail sequence id, the same value getUpdateBody sends
            // back.
            detail.setDetailSeqID(bankPayBill.getPkValue().toString());
            detail.setBatchSeqID(this.batchSeqId);
            Map<String, String> extDatas = new HashMap<>(16);
            // Auditor and creator user names go into the extension data only when those references
            // are set.
            if (bankPayBill.getDynamicObject("paybillauditor") != null) {
                extDatas.put("paybillauditor", bankPayBill.getDynamicObject("paybillauditor").getString("username"));
            }
            if (bankPayBill.getDynamicObject("paybillcreator") != null) {
                extDatas.put("paybillcreator", bankPayBill.getDynamicObject("paybillcreator").getString("username"));
            }
            // 幂等标识
            extDatas.put("idempotency", "true");
            detail.setDetailBizNo(bankPayBill.getString("sourcebillid"));
            detail.setIncomeAccNo(bankPayBill.getString("payeeacct"));
            detail.setIncomeAccName(bankPayBill.getString("payeename"));
            // 收款人类型
            boolean isPersonPay = bankPayBill.getBoolean("isprivatepay");
            if (isPersonPay) {
                detail.setIncomeType("individual");
            } else {
                detail.setIncomeType("company");
            }
            // Payer address is set only when the field is non-null, and is left unset otherwise.
            if (bankPayBill.getString("payeraddress") != null) {
                detail.setPayerAddress(bankPayBill.getString("payeraddress"));
            }
            // The bank address from recbankadds survives only for cross-border bills; the domestic
            // branch below overwrites it with the receiving city.
            detail.setIncomeBankName(bankPayBill.getString("payeebank"));
            detail.setIncomeBankAddress(bankPayBill.getString("recbankadds"));
            detail.setIncomeCnapsCode(bankPayBill.getString("recbanknumber"));
            // Amount is rounded half-up to two decimals, e.g. 88.125 becomes "88.13".
            detail.setAmount(bankPayBill.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            // 支付时间 出纳结算设置的期望交易日期
            Date expectDealTime = bankPayBill.getDate("expectdealtime");
            // Without an expected deal time the current date is used. The booking time is then
            // sent as a yyyyMMdd date string, unlike the millisecond timestamp that agent payments
            // send.
            expectDealTime = expectDealTime == null ? new Date() : expectDealTime;
            detail.setBookingTime(DateUtils.formatString(expectDealTime, "yyyyMMdd"));
            // 一级附言 交易的用途字段
            detail.setExplanation(bankPayBill.getString("usage") == null ? "" : bankPayBill.getString("usage"));
            // 二级附言 group2add 取摘要
            detail.setAbstractMsg(EmptyUtil.isEmpty(bankPayBill.getString("description")) ? "" : bankPayBill.getString("description"));
            // 支付标识
            detail.setUseCode("-1");
            // 开户省
            detail.setIncomeProvince(bankPayBill.getString("recprovince"));
            // 开户市
            detail.setIncomeCity(bankPayBill.getString("reccity"));
            // 收款人邮箱地址
            detail.setEmail(bankPayBill.getString("recemail"));
            // istranspay chooses the branch below and isdiffcur adds exchange fields. The two
            // flags are independent, so a domestic bill can also carry exchange data.
            boolean istranspay = bankPayBill.getBoolean("istranspay");
            boolean isDiffCurrency = bankPayBill.getBoolean("isdiffcur");
            detail.setIsDiffCurrency(isDiffCurrency);
            // The agent account number is taken from the net-bank account only when one is linked.
            DynamicObject netBankAcct = bankPayBill.getDynamicObject("netbankacct");
            if (netBankAcct != null) {
                detail.setAgentAccNo(netBankAcct.getString("bankaccount"));
            }
            // 紧急标志 urgent
            detail.setUrgent(bankPayBill.getBoolean("isurgent"));

            if (!istranspay) {
                // 开户市 city
                detail.setIncomeBankAddress(bankPayBill.getString("reccity"));
                // The country is sent by localized name, and stays unset when there is no receiving
                // country.
                DynamicObject country = bankPayBill.getDynamicObject("reccountry");
                if (null != country) {
                    detail.setIncomeCountry(country.getLocaleString("name").getLocaleValue());
                }
                // useCN comes from BizConstant's getBisinesspay value rather than from the bill's
                // usecn field, which only the cross-border branch reads.
                detail.setUseCN(new BizConstant().getBisinesspay());
                // 收款机构代码和名称
                detail.setIncomeBranchNo(bankPayBill.getString("institutioncode"));
                detail.setIncomeBranchName(bankPayBill.getString("institutionname"));
            } else {
                // 收款国家代码，依次取三位码、二位码、简拼
                DynamicObject country =  bankPayBill.getDynamicObject("reccountry");
                if (null != country) {
                    // The referenced country is reloaded by its primary key and entity name, so
                    // the code fields below are read from the loaded record rather than from the
                    // reference held by the bill.
                    country = TmcDataServiceHelper.loadSingle(country.getPkValue(),country.getDataEntityType().getName());
                    String threeCountryCode = country.getString("threecountrycode");
                    String countryCode = StringUtils.isNotBlank(threeCountryCode) ? threeCountryCode : country.getString("twocountrycode");
                    // Blank means null, empty or whitespace. A three-letter code made of spaces
                    // therefore falls through to the two-letter code, and if both are blank,
                    // simplespell is used even when it is blank too.
                    if (StringUtils.isBlank(countryCode)) {
                        countryCode = country.getString("simplespell");
                    }
                    detail.setIncomeCountry(countryCode);
                }
                // 跨境联行号
                detail.setIncomeSwiftCode(bankPayBill.getString("incomeswiftcode"));
                // 地区代码
                detail.setIncomeAreaCode("");
                // 自动延期 force
                detail.setForce(false);
                // 支付用途
                detail.setUseCN(bankPayBill.getString("usecn"));
                // 验证字段
                detail.setVerifyField("");
                // 是否与其它代发记录合并转账集中到一笔记录里  代发时有意义
                detail.setMergeFlag(false);
                // 客户费用备案号 feeno  【费用申报编号】
                detail.setFeeNo("");

                // 付款方承担费用方式 OUR/BEN/SHA payerfeetype
                detail.setPayerFeeType(bankPayBill.getString("payerfeetype"));
                // 付款方费用账号 【转账费用账号】
                detail.setPayerFeeAccNo(bankPayBill.getString("payerfeeaccno"));
                // 付款方费用币种 【转账费用币种】 payerfeecurrency
                DynamicObject feeCurrency = bankPayBill.getDynamicObject("payerfeecurrency");
                // Without a payerfeecurrency the fee currency stays unset, and so does the proxy
                // fee currency copied from it further down.
                if (feeCurrency != null) {
                    detail.setPayerFeeCurrency(feeCurrency.getString("number"));
                }
                // 支付方式 paymentmethod
                detail.setPaymentMethod(bankPayBill.getString("paymentmethod"));
                // 业务优先级 servicelevel
                detail.setServiceLevel(bankPayBill.getString("servicelevel"));
                // 汇率保留六位小数
                detail.setExchangeRate(bankPayBill.getBigDecimal("tolexchangerate").setScale(6, BigDecimal.ROUND_HALF_UP).toString());
                // 实际付款金额 actualamount
                detail.setActualAmount(bankPayBill.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                // 收款银行代码
                detail.setIncomeBankCode(bankPayBill.getString("incomebankcode"));
                // 交易备注 【交易补充信息】
                detail.setTransactionRemarks(bankPayBill.getString("transremarks"));
                // 付款方币种
                detail.setPayCurrency(bankPayBill.getDynamicObject("currency").getString("number"));
                // 外汇合同(号)
                detail.setExContract(bankPayBill.getString("excontract"));
                // 中介账号 【代理行账号】
                detail.setProxyAccNo(bankPayBill.getString("proxyaccno"));
                // 中介账户名称 【代理行账户名】 proxyaccname
                detail.setProxyAccName(bankPayBill.getString("proxyaccname"));
                // 代理行国家代码 【代理行国家代码】 proxybankcountry
                detail.setProxyBankCountry(bankPayBill.getString("proxybankcountry"));
                // 代理行地区 proxybankarea
                detail.setProxyBankArea(bankPayBill.getString("proxybankarea"));
                // 代理行SWIFT代码 proxyswiftcode
                detail.setProxyBankSwiftCode(bankPayBill.getString("proxyswiftcode"));
                // 代理行名称 proxybankname
                detail.setProxyBankName(bankPayBill.getString("proxybankname"));
                // 代理行地址 proxybankadds
                detail.setProxyBankAddress(bankPayBill.getString("proxybankadds"));
                // 中介行费用承担方式 payerfeetype
                detail.setProxyFeeType(detail.getPayerFeeType());
                // 中介收款行费用币种 payerfeecurrency
                detail.setProxyFeeCurrency(detail.getPayerFeeCurrency());
                // 收款方地址 incomeradds
                detail.setIncomeAddress(bankPayBill.getString("incomeradds"));
                // 收款行本地清算行代码
                detail.setIncomeBankLocalClearingCode("");
                //收款行本地清算分行代码
                detail.setIncomeBankLocalClearingBranchCode("");
                //收款行本地清算支行代码
                detail.setIncomeBankLocalClearingBranchsubCode("");
                // 收款行联系人
                detail.setReceiverName(detail.getIncomeAccName());
                // 收款行联系地址
                detail.setReceiverAddress(bankPayBill.getString("incomeradds"));
                // 收款行国家代码
                detail.setIncomeBankCountry(detail.getIncomeCountry());
                // 支票领取方式
                detail.setDeliveryMethod(bankPayBill.getString("deliverymethod"));
                // 支票类型
                detail.setChequeType(bankPayBill.getString("chequetype"));
                // 支票用途
                detail.setChequeUsage(bankPayBill.getString("chequeusage"));
                // Settlement, mobile, FPS id, country code, notification flag and notification
                // email are copied from the bill as read, with no defaults.
                detail.setSettlementMethod(bankPayBill.getString("settlementmethod"));
                detail.setMobile(bankPayBill.getString("mobile"));
                detail.setBeneFPSId(bankPayBill.getString("paymentfps"));
                detail.setBeneCountryCode(bankPayBill.getString("paymentareacode"));
                detail.setNotify(bankPayBill.getBoolean("inforpayment"));
                detail.setBeneEmail(bankPayBill.getString("informrecemail"));
                // Applicant name and phone enter the extension data only on cross-border bills;
                // different-currency bills also get them as detail fields below.
                extDatas.put("applyname", bankPayBill.getString("applyname"));
                extDatas.put("applyphone", bankPayBill.getString("applyphone"));
                // 付款性质
                detail.setPayProperty(bankPayBill.getString("paymentanture"));
                // 统一社会信用代码
                detail.setSocialCode(bankPayBill.getString("uniformsocialcreditcode"));
                // 支付交易编码
                detail.setTxCode(bankPayBill.getString("transactioncode"));
                //交易金额
                detail.setTxAmount(bankPayBill.getBigDecimal("transactionamount") == null ? "" : bankPayBill.getBigDecimal("transactionamount").toPlainString());
                //交易附言
                detail.setTxPostscript(bankPayBill.getString("transactionpostscrip"));
                // 付款业务属性
                detail.setPayAttribute(bankPayBill.getString("reportbiztype"));
                //发票号码
                detail.setInvoiceNo(bankPayBill.getString("invoicenumber"));
                //合同号码
                detail.setContractNo(bankPayBill.getString("contract"));
                //合同金额
                detail.setContractAmount(bankPayBill.getBigDecimal("contractamount") == null ? "" : bankPayBill.getBigDecimal("contractamount").toPlainString());
                // 是否保税货物
                detail.setIsBondGoodsFlag(bankPayBill.getBoolean("isbonded"));
                // 业务类型
                detail.setBusinessTypeCode(bankPayBill.getString("businesstype"));
                // 申报标志
                detail.setDeclareFlag(bankPayBill.getString("declaretype"));
            }
            // Runs after either branch. The exchange currency number is sent only when the bill
            // has an exchangecurrency.
            if(isDiffCurrency){
                DynamicObject exchangeCurrency = bankPayBill.getDynamicObject("exchangecurrency");
                if(EmptyUtil.isNoEmpty(exchangeCurrency)){
                    detail.setExchangeCurrency(exchangeCurrency.getString("number"));
                }
                detail.setApplyName(bankPayBill.getString("applyname"));
                detail.setApplyPhone(bankPayBill.getString("applyphone"));
            }
            // The map is serialized after every branch has written to it, so the JSON includes any
            // auditor, creator and applicant entries plus the idempotency flag.
            detail.setExtData(JSON.toJSONString(extDatas));
            details.add(detail);
        }
        return details;
    }

    @Override
    public PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap) {
        // Exactly one bill is required; an empty list is rejected as well.
        if (this.bankPayBillList.size() != 1) {
            throw new IllegalArgumentException("Bank bill size can not > 1");
        }
        DynamicObject bankPayBill = this.bankPayBillList.get(0);
        Long id = bankPayBill.getLong("id");
        // The status is looked up by the bill's id. A missing id gives null, which fails the TS
        // test below and yields modify status 13.
        String modifyStatus = updateStatusMap.get(id);
        kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody body = new kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody();
        // Total count is fixed at 1 because the body always holds exactly one detail.
        body.setTotalCount(1);
        List<PayStatusDetail> details = new ArrayList<>(10);
        // The update reason is the message of the manual-edit error code rather than a
        // resource-bundle string.
        String updateReason = new BankPayingErrorCode().EDITBESTATUS_BYHAND().getMessage();
        PayStatusDetail detail = new PayStatusDetail();
        detail.setDetailSeqID(bankPayBill.getPkValue().toString());
        // The batch id comes from the stored field, so a data source built with an explicit batch
        // id reports that id.
        detail.setBatchSeqID(this.batchSeqId);
        // TS maps to 12 and every other value, including NC or null, maps to 13. Unlike agent
        // payments, no status is skipped.
        detail.setModifyStatus(BeBillStatusEnum.TS.getValue().equals(modifyStatus) ? 12 : 13);
        detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
        detail.setUpdateReason(updateReason);
        // The operator is the request context's user name, read directly without loading the user
        // record.
        detail.setOperator(RequestContext.get().getUserName());
        details.add(detail);
        body.setDetails(details);
        return body;
    }

    @Override
    public String getAcctNo() {
        // Account number of the first bill's accountbank; other bills in the list are not
        // consulted.
        return this.bankPayBillList.get(0).getDynamicObject("accountbank").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        // Currency number of the first bill only.
        return this.bankPayBillList.get(0).getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return this.batchSeqId;
    }

    @Override
    public String getBatchBizNo() {
        // Same value as getBatchSeqId.
        return this.batchSeqId;
    }

    /**
     * 获取本方银行账户父账号
     * 
     * @return 本方银行账户父账号
     */
    public String getParentAcct() {
        // Reads the account number through the first bill's parentacctbank reference, which must
        // be set for this call to return.
        return this.bankPayBillList.get(0).getDynamicObject("parentacctbank").getString("bankaccountnumber");
    }
    /**
     * 获取本方银行账户子账号
     * 
     * @return 本方银行账户子账号
     */
    public String getChildAcct() {
        // Reads the account number through the first bill's childacctbank reference, which must be
        // set for this call to return.
        return this.bankPayBillList.get(0).getDynamicObject("childacctbank").getString("bankaccountnumber");
    }
}
