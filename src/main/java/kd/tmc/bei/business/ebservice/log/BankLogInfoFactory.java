/*
 * Builds the log record attached to a bank-enterprise request: the entity name, an org, the bill
 * numbers and one detail row per bill or account. For pay-type bills, each row carries that bill's
 * amount, and the header carries their sum. The public methods differ only in which entry field
 * backs up a zero header amount. Bank-account logs carry no amount at all. Every org comes from
 * the object's company, or from the current request context when company is empty.
 */
package kd.tmc.bei.business.ebservice.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 银企日志信息：请求涉及的单据、组织与付款金额
 */
public class BankLogInfoFactory {

    /**
     * 银行单据（付款单、代发单、上划、下拨等）：每张单据一行，金额取单据金额，无单据金额时取分录金额合计
     * （资金调拨单据取划拨金额 transamt，其他取收款金额 recamount）
     */
    public static BankLogInfo generateBankLogInfo(List<DynamicObject> bankBills) {
        // The first bill's entity name stands for the whole list, so the list must be non-empty. A
        // name beginning bei_banktrans selects transamt, and any other name selects recamount.
        String entity = bankBills.get(0).getDataEntityType().getName();
        return generate(bankBills, "amount", entity.startsWith("bei_banktrans") ? "transamt" : "recamount");
    }

    /**
     * 资金调拨单据（上划、下拨）：金额取分录划拨金额合计
     */
    public static BankLogInfo generateBankTransLog(List<DynamicObject> bankBills) {
        return generate(bankBills, "amount", "transamt");
    }

    /**
     * 银行账户同步
     */
    public static BankLogInfo generateBankAcctLog(DynamicObject bankAcct) {
        BankLogInfo info = new BankLogInfo();
        // The account number fills both the header bill number and the detail bill number, so an
        // account log reads like a one-bill log.
        info.setEntityName("bd_accountbanks");
        info.setBillNo(bankAcct.getString("bankaccountnumber"));
        info.setOrgid(orgId(bankAcct));
        BankLogDetail detail = new BankLogDetail();
        detail.setBillId(bankAcct.getLong("id"));
        detail.setBillType("bd_accountbanks");
        detail.setBillNumber(info.getBillNo());
        detail.setBillOrgId(info.getOrgid());
        List<BankLogDetail> details = new ArrayList<>(1);
        details.add(detail);
        info.setLogDetailList(details);
        return info;
    }

    /**
     * Expects a non-empty list. The first bill supplies the header entity name and org, each bill
     * adds one detail row, and the detail bill type repeats the header entity name.
     */
    private static BankLogInfo generate(List<DynamicObject> bankBills, String amountField, String entryAmountField) {
        BankLogInfo info = new BankLogInfo();
        info.setEntityName(bankBills.get(0).getDataEntityType().getName());
        info.setOrgid(orgId(bankBills.get(0)));
        // Bill numbers are joined with commas in list order. For example, bills P1 and P2 give
        // "P1,P2".
        info.setBillNo(bankBills.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
        List<BankLogDetail> details = new ArrayList<>(bankBills.size());
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : bankBills) {
            BigDecimal amount = bill.getBigDecimal(amountField);
            // Entries are used only when the header amount is exactly zero and the bill has an
            // entrys property. Header 0 with entries 100 and 50 logs 150, while header 80 logs 80
            // whatever its entries hold.
            if (amount.signum() == 0 && bill.containsProperty("entrys")) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                    amount = amount.add(entry.getBigDecimal(entryAmountField));
                }
            }
            BankLogDetail detail = new BankLogDetail();
            detail.setBillId(bill.getLong("id"));
            detail.setBillType(info.getEntityName());
            detail.setBillNumber(bill.getString("billno"));
            detail.setBillOrgId(orgId(bill));
            detail.setPayAmt(amount);
            details.add(detail);
            total = total.add(amount);
        }
        info.setLogDetailList(details);
        // The total sums the per-bill amounts after the entry fallback. Bills logging 150 and 80
        // give 230.
        info.setPayTotalAmt(total);
        return info;
    }

    /**
     * A null company falls back to the org of the current request context, so logs built outside a
     * bill's company still get an org.
     */
    private static Long orgId(DynamicObject bill) {
        DynamicObject company = bill.getDynamicObject("company");
        return company == null ? RequestContext.get().getOrgId() : company.getLong("id");
    }
}
