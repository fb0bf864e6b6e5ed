/*
 * Configures force querying for internal-account transfer bills on top of
 * AbstractForceQueryValidator. It adds header, internal-account entry and bank-transfer fields to
 * the selected list and names paystate as the pay-state field.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.List;

import kd.tmc.bei.business.validate.forcequery.AbstractForceQueryValidator;

/**
 * description: 银企内部账户转账：强制查询操作校验器
 * 
 */
public class BankTransForceQueryValidator extends AbstractForceQueryValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's list rather than replacing it, so the fields the parent selects are
        // kept.
        List<String> selectors = super.getSelector();
        selectors.add("isbitback");
        selectors.add("sourcebillid");
        selectors.add("billstatus");
        selectors.add("payunique");
        selectors.add("isupdatestate");
        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bitbackopinion");
        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        // 内部账户
        selectors.add("entrys");
        selectors.add("status");
        selectors.add("transamt");
        selectors.add("subacct");
        selectors.add("sourceentryid");
        // 网银转账
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");
        selectors.add("amount");
        return selectors;
    }

    /**
     * paystate is also added to the selector above, so the field named here is loaded.
     */
    @Override
    protected String getPayStatusField() {
        return "paystate";
    }

}
