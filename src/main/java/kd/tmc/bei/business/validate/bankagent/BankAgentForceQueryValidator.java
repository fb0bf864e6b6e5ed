/*
 * Configures force querying for bank-agent payment bills by reusing AbstractForceQueryValidator
 * with only two overrides. getSelector widens the parent's field list so that each bill loads with
 * its header, its payee entries and its online-banking transfer details. getPayStatusField tells
 * the parent to read the pay state from paystate. The class adds no checks of its own, so whether
 * a bill passes or fails is decided by the parent.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.List;

import kd.tmc.bei.business.validate.forcequery.AbstractForceQueryValidator;

/**
 * description: 银企代理：强制查询操作校验器
 *
 */
public class BankAgentForceQueryValidator extends AbstractForceQueryValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the parent's list and appends to it, so the parent's own fields stay
        // selected and only this entity's extras are added; returning a new list here would drop
        // whatever the parent selects.
        List<String> selectors = super.getSelector();
        selectors.add("isbitback");
        selectors.add("sourcebillid");
        selectors.add("status");
        selectors.add("isrefund");
        selectors.add("payunique");
        selectors.add("sourcebillid");
        selectors.add("billstatus");
        selectors.add("entrys");
        // Dotted path that selects sourceentryid inside the entrys collection, next to the
        // collection itself.
        selectors.add("entrys.sourceentryid");
        selectors.add("isupdatestate");
        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bitbackopinion");
        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actpayamount");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        // 收款人信息
        selectors.add("entrys");
        selectors.add("status");
        selectors.add("recamount");
        selectors.add("sourceentryid");
        // 网银转账
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");
        selectors.add("isrefund");
        selectors.add("incomeradds");
        selectors.add("incomeswiftcode");
        selectors.add("incomebankcode");
        selectors.add("istranspay");
        selectors.add("usecn");
        selectors.add("excontract");
        selectors.add("payerfeeaccno");
        selectors.add("paymentmethod");
        selectors.add("servicelevel");
        selectors.add("transremarks");
        selectors.add("proxyaccno");
        selectors.add("proxyaccname");
        selectors.add("proxybankcountry");
        selectors.add("proxybankarea");
        selectors.add("proxyswiftcode");
        selectors.add("proxybankname");
        selectors.add("proxybankadds");
        selectors.add("deliverymethod");
        selectors.add("chequetype");
        selectors.add("chequeusage");
        selectors.add("payerfeetype");
        selectors.add("payerfeecurrency");
        selectors.add("tolexchangerate");
        selectors.add("isagencypersonpay");
        selectors.add("amount");
        selectors.add("payamt");
        return selectors;
    }

    /**
     * paystate is also added to the selector above, so the field named here is loaded for the
     * parent to read.
     */
    @Override
    protected String getPayStatusField() {
        return "paystate";
    }



}
