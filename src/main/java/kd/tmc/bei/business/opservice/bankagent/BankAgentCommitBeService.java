/*
 * Bank-side commit operation for bank agent pay bills, built on AbstractCommitBeOpService. It
 * widens the field selection to the header, encryption and entry fields the commit needs. It also
 * overrides two parent methods: one supplies the per-entry match ids, and the other takes the
 * source bill number from agentpaybillno.
 */
package kd.tmc.bei.business.opservice.bankagent;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.opservice.bankpay.AbstractCommitBeOpService;

/**
 * 提交银企操作
 *
 */
public class BankAgentCommitBeService extends AbstractCommitBeOpService {

    private static final Log logger = LogFactory.getLog(BankAgentCommitBeService.class);

    /**
     * Extends the parent's field list with bill header fields, the encryption pair isencryption
     * and enc_recamountfake, payee and cross-border entry fields, and contact and certificate
     * fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("company");

        selectors.add("currency");
        selectors.add("count");
        selectors.add("amount");
        selectors.add("accountbank");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("sourcebillid");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("isbitback");
        selectors.add("ispersonpay");
        selectors.add("paystate");

        selectors.add("LASTSOURCEBILLID");

        selectors.add("isencryption");
        selectors.add("enc_recamountfake");

        selectors.add("entrys");
        selectors.add("recname");
        selectors.add("recaccountbank");
        selectors.add("recbank");
        selectors.add("reccity");
        selectors.add("recprovince");

        selectors.add("expectdealtime");
        selectors.add("remark");
        selectors.add("sourceentryid");
        selectors.add("bankcheckflag");


        selectors.add("recname");
        selectors.add("recbanknumber");
        selectors.add("recaccountbank");
        selectors.add("bankreturnmsg");
        selectors.add("recbank");
        selectors.add("reccity");
        selectors.add("recprovince");

        selectors.add("recamount");

        selectors.add("expectdealtime");
        selectors.add("remark");
        selectors.add("sourceentryid");
        selectors.add("bankcheckflag");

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

        selectors.add("recemail");
        selectors.add("settlementmethod");
        selectors.add("mobile");
        selectors.add("applyname");
        selectors.add("applyphone");
        selectors.add("description");
        selectors.add("paymentfps");
        selectors.add("paymentareacode");
        selectors.add("informrecemail");
        selectors.add("inforpayment");
        selectors.add("agentpaybillno");
        selectors.add("isurgent");
        selectors.add("businesstype");
        selectors.add("certtype");
        selectors.add("certnum");
        return selectors;
    }

    /**
     * Returns one string per entry, in the order of the entrys collection, built from the entry
     * pk; a bill with no entries yields an empty list. Entries with pks 101 and 102 give ["101",
     * "102"].
     */
    @Override
    protected List<String> getMatchId(DynamicObject bankPayBill) {
        return bankPayBill.getDynamicObjectCollection("entrys").stream().map(s -> s.getPkValue().toString()).collect(Collectors.toList());
    }

    /**
     * The source bill number is read from the bill's agentpaybillno field, not from its own
     * billno.
     */
    @Override
    protected String getSrcBillNo(DynamicObject bankPayBill) {
        return bankPayBill.getString("agentpaybillno");
    }

}
