/*
 * Query operation service for bank payment bills that syncs bill information from payment query
 * results. It widens the parent's selector with bill, payee, cross-border, proxy-bank and
 * payment-state fields, plus any extension field names that BankPayQueryExtHelper supplies.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.bei.business.helper.BankPayQueryExtHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description
 * 支付查询同步单据信息
 */
public class BankPaySyncStatusService  extends AbstractQueryOpService {

    /**
     * Appends to the list the parent returns, so that list must be mutable. The fixed fields are
     * added first and the extension fields last.
     */
    public List<String> getSelector() {
        List<String> lst = super.getSelector();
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
        lst.add("currency");
        lst.add("paytime");
        lst.add("returntime");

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
        lst.add("amount");

        lst.add("netbankacct");

        lst.add("exchangeamount");
        lst.add("agreedrate");
        lst.add("payerfee");

        lst.add("islinkpay");
        lst.add("parentacctbank");
        lst.add("childacctbank");

        lst.add("bankpaystate");

        // Takes the values of the extension field map, drops those that EmptyUtil reports as
        // empty, and collapses repeats through the Set. For example, values "a", "" and "a" yield
        // just "a". A value already listed above can still appear a second time in the result.
        Set<String> extFields = BankPayQueryExtHelper.getPayQueryResultExtFields().values().stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // With no configured extension fields the list is returned as built above.
        if (!extFields.isEmpty()){
            lst.addAll(extFields);
        }
        return lst;
    }
}
