/*
 * Configures force querying for online-banking payment bills on top of
 * AbstractForceQueryValidator, which supplies the checks. getSelector extends the parent's field
 * list with header, source-bill and bank-transaction fields so they are loaded with each bill.
 * getPayStatusField points the parent at bankpaystate.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.List;

import kd.tmc.bei.business.validate.forcequery.AbstractForceQueryValidator;

/**
 * @description 网银接口：操作（强制查询）校验器
 * 
 *
 */
public class BankPayingForceQueryValidator extends AbstractForceQueryValidator {

    @Override
    public List<String> getSelector() {
        // Appends to the parent's list so that the fields the parent selects are kept.
        List<String> lst= super.getSelector();
        lst.add("billstatus");//单据状态
        lst.add("sourcebillid");//源头单据id
        lst.add("payunique");
        lst.add("srcbilltype");
        lst.add("isupdatestate");
        lst.add("amount");
        lst.add("billno");
        lst.add("billstatus");
        lst.add("srcbillno");
        lst.add("company");
        lst.add("payeeacct");
        lst.add("isrefund");
        lst.add("submittime");
        lst.add("accountbank");
        lst.add("serialnumber");
        lst.add("bankreturnmsg");
        lst.add("batchseqid");
        lst.add("sourcebillid");
        lst.add("statementrefno");
        lst.add("currency");//币别
        lst.add("paytime"); // 付款时间
        lst.add("returntime");
        // 网银交易字段
        lst.add("incomeradds");
        lst.add("incomeswiftcode");
        lst.add("incomebankcode");
        lst.add("istranspay");
        lst.add("usecn");
        lst.add("excontract");
        lst.add("payerfeeaccno");
        lst.add("paymentmethod");
        lst.add("servicelevel");
        lst.add("transremarks");
        lst.add("proxyaccno");
        lst.add("proxyaccname");
        lst.add("proxybankcountry");
        lst.add("proxybankarea");
        lst.add("proxyswiftcode");
        lst.add("proxybankname");
        lst.add("proxybankadds");
        lst.add("deliverymethod");
        lst.add("chequetype");
        lst.add("chequeusage");
        lst.add("payerfeetype");
        lst.add("payerfeecurrency");
        lst.add("tolexchangerate");
        lst.add("srcbilltype");
        // netbankacct, islinkpay and the parent and child account bank fields are selected only by
        // this variant, not by the bank-agent or internal-transfer selectors.
        lst.add("netbankacct");
        lst.add("islinkpay");
        lst.add("parentacctbank");
        lst.add("childacctbank");
        return lst;
    }

    /**
     * This bill keeps its pay state in bankpaystate, unlike the paystate used by the bank-agent
     * and internal-transfer validators.
     */
    @Override
    protected String getPayStatusField() {
        return "bankpaystate";
    }



}
