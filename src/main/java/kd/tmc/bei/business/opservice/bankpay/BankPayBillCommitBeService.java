/*
 * Commit operation service for bank payment bills. It extends the parent's field selector with the
 * bill's state, payee, cross-border, proxy-bank and cheque fields. It also answers two hooks
 * declared by the parent: the bill's primary key serves as the match id, and its srcbillno value
 * serves as the source bill number.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description
 * 提交银行付款单
 */
public class BankPayBillCommitBeService extends AbstractCommitBeOpService {

    /**
     * Appends to the list the parent returns, so that list must be mutable or add throws
     * UnsupportedOperationException. Every entry is a field key, and the same list object is
     * returned after the additions.
     */
    public List<String> getSelector() {
        List<String> lst = super.getSelector();
        lst.add("bankpaystate");
        lst.add("submittime");
        lst.add("submituser");

        // Bank result fields such as the serial number and return and pay times sit next to the
        // submission fields, so the commit sees the bill's last bank outcome.
        lst.add("serialnumber");
        lst.add("returntime");
        lst.add("payer");
        lst.add("paytime");

        lst.add("billno");
        lst.add("billstatus");
        lst.add("srcbilltype");
        lst.add("srcbillno");
        lst.add("company");
        lst.add("applyorg");

        lst.add("expectdealtime");
        lst.add("currency");
        lst.add("amount");
        lst.add("usage");
        lst.add("isbitback");
        lst.add("isrefund");

        lst.add("accountbank");
        lst.add("payeename");
        lst.add("payeeacct");
        lst.add("payeebank");
        lst.add("recbanknumber");
        lst.add("reccountry");
        lst.add("recprovince");
        lst.add("reccity");

        lst.add("bankreturnmsg");
        lst.add("submituser");
        lst.add("bitbacker");
        lst.add("bitbacktime");
        lst.add("batchseqid");

        lst.add("isprivatepay");
        lst.add("sourcebillid");
        lst.add("statementrefno");

        lst.add("LASTSOURCEBILLID");
        lst.add("isdiffcur");
        lst.add("exchangecurrency");
        lst.add("exchangeamount");
        lst.add("agreedrate");
        lst.add("payerfee");
        lst.add("paymentanture");

        lst.add("uniformsocialcreditcode");
        lst.add("transactioncode");
        lst.add("transactionamount");
        lst.add("transactionpostscrip");
        lst.add("reportbiztype");
        lst.add("invoicenumber");
        lst.add("contract");
        lst.add("contractamount");
        lst.add("isbonded");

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

        lst.add("tolexchangerate");
        lst.add("recemail");
        lst.add("settlementmethod");
        lst.add("mobile");
        lst.add("netbankacct");
        lst.add("applyname");
        lst.add("applyphone");
        lst.add("paymentfps");
        lst.add("paymentareacode");
        lst.add("informrecemail");
        lst.add("inforpayment");

        lst.add("paybillauditor");
        lst.add("paybillcreator");
        lst.add("payeraddress");
        lst.add("recbankadds");

        lst.add("islinkpay");
        lst.add("parentacctbank");
        lst.add("childacctbank");
        lst.add("isurgent");
        lst.add("businesstype");

        lst.add("institutioncode");
        lst.add("institutionname");
        lst.add("description");
        lst.add("declaretype");
        return lst;
    }

    /**
     * Wraps the primary key as a one-element string list; for example, a bill with key 1001 gives
     * ["1001"]. The list is immutable, so callers cannot add to it, and a bill without a key fails
     * with NullPointerException at toString.
     */
    protected List<String> getMatchId(DynamicObject bankPayBill) {
        return Collections.singletonList(bankPayBill.getPkValue().toString());
    }

    /**
     * Reads srcbillno as a string, which is why srcbillno is part of the selector above.
     */
    protected String getSrcBillNo(DynamicObject bankPayBill) {
        return bankPayBill.getString("srcbillno");
    }
}
