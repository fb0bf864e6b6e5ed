// Stand-in for the bank behind the bank-enterprise gateway: its accounts, balances, transactions and the payments it received, held in the store as "bank_*" records seeded from the data file's "$bank" section.
package kd.tmc.fbp.service.ebservice.gateway;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.MemStore;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.util.DateUtils;

public class MemBank {
    public static final String SUCCESS = "EB_SUCCESS";
    public static final String FAIL = "EB_FAIL";
    public static final String PROCESSING = "EB_PROCESSING";

    /**
     * Turns the "$bank" section, {"accounts": [{accNo, accName, currency, balance, bankName, logins}],
     * "balances": [{accNo, currency, date, balance}], "transactions": [{accNo, currency, date, debit, credit,
     * oppAccNo, oppAccName, oppBankName, explanation, receiptNo}], "payments": [{batchSeqId, detailSeqId, accNo,
     * amount, incomeAccNo, incomeAccName, bookingDate}]}, into the bank's records; the payments received earlier
     * are settled as any payment is.
     */
    public static void seed(MemStore store) {
        Object section = store.section("bank");
        if (!(section instanceof JSONObject)) {
            return;
        }
        JSONObject bank = (JSONObject) section;
        for (Object acct : array(bank, "accounts")) {
            DynamicObject record = record("bank_account", (JSONObject) acct);
            Object logins = ((JSONObject) acct).get("logins");
            if (logins instanceof JSONArray) {
                record.set("logins", String.join(",", ((JSONArray) logins).toJavaList(String.class)));
            }
            store.save(record);
        }
        for (Object balance : array(bank, "balances")) {
            store.save(record("bank_balance", (JSONObject) balance));
        }
        JSONArray transactions = array(bank, "transactions");
        for (int i = 0; i < transactions.size(); i++) {
            DynamicObject record = record("bank_transaction", transactions.getJSONObject(i));
            record.set("transtime", record.getDate("date"));
            if (record.getString("detailid").isEmpty()) {
                // the bank's own number of the transaction, the same on every run of the data
                record.set("detailid", "D-" + record.getString("accno") + "-" + (i + 1));
            }
            store.save(record);
        }
        for (Object item : array(bank, "payments")) {
            DynamicObject payment = record("bank_payment", (JSONObject) item);
            DynamicObject acct = account(payment.getString("accno"));
            payment.set("currency", acct == null ? null : acct.getString("currency"));
            receive(payment.values());
        }
    }

    private static JSONArray array(JSONObject bank, String key) {
        return bank.getJSONArray(key) == null ? new JSONArray() : bank.getJSONArray(key);
    }

    private static DynamicObject record(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = MemStore.value(e.getKey(), e.getValue());
            if (v instanceof Number) {
                v = new BigDecimal(v.toString());
            }
            if (!(v instanceof JSONArray)) {
                record.set(e.getKey().toLowerCase(), v);
            }
        }
        return record;
    }

    public static DynamicObject account(String accNo) {
        return first("bank_account", r -> r.getString("accno").equals(accNo));
    }

    /** The account in each currency the bank holds it in (an "accounts" entry a currency). */
    public static List<DynamicObject> accounts(String accNo) {
        return all("bank_account", r -> r.getString("accno").equals(accNo));
    }

    public static List<DynamicObject> payments(String batchSeqId) {
        return all("bank_payment", p -> p.getString("batchseqid").equals(batchSeqId));
    }

    public static DynamicObject payment(String batchSeqId, String detailSeqId) {
        return first("bank_payment", p -> p.getString("batchseqid").equals(batchSeqId) && p.getString("detailseqid").equals(detailSeqId));
    }

    private static DynamicObject first(String entity, java.util.function.Predicate<DynamicObject> test) {
        for (DynamicObject r : MemStore.get().records(entity)) {
            if (test.test(r)) {
                return r;
            }
        }
        return null;
    }

    private static List<DynamicObject> all(String entity, java.util.function.Predicate<DynamicObject> test) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject r : MemStore.get().records(entity)) {
            if (test.test(r)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Records a payment received; it is settled on its booking day. */
    public static DynamicObject receive(Map<String, Object> values) {
        DynamicObject payment = new DynamicObject(EntityMetadataCache.getDataEntityType("bank_payment"));
        values.forEach((k, v) -> {
            if (!"id".equals(k)) {
                payment.set(k, v);
            }
        });
        payment.set("status", PROCESSING);
        payment.set("receivetime", DateUtils.getCurrentTime());
        DynamicObject held = MemStore.get().save(payment);
        settle(held, false);
        return held;
    }

    /**
     * Settles a payment still in process once its booking day has come (or at once where forced): the payer
     * account is debited, a payee account the bank holds credited; without the funds the payment fails.
     */
    public static void settle(DynamicObject payment, boolean force) {
        if (!PROCESSING.equals(payment.getString("status"))) {
            return;
        }
        Date booking = payment.getDate("bookingdate");
        if (!force && booking != null && booking.after(DateUtils.getCurrentDate())) {
            return;
        }
        BigDecimal amount = payment.getBigDecimal("amount");
        String parentAccNo = payment.getString("parentaccno");
        DynamicObject payer = account(parentAccNo.isEmpty() ? payment.getString("accno") : parentAccNo);
        if (payer == null || payer.getBigDecimal("balance").compareTo(amount) < 0) {
            payment.set("status", FAIL);
            payment.set("bankmsg", payer == null ? ResManager.loadKDString("账户不存在", "MemBank_0", "tmc-fbp-mservice")
                    : ResManager.loadKDString("账户余额不足", "MemBank_1", "tmc-fbp-mservice"));
            MemStore.get().save(payment);
            return;
        }
        String kdFlag = "BK" + payment.getPkValue();
        if (!parentAccNo.isEmpty()) {
            DynamicObject child = account(payment.getString("accno"));
            transfer(payer, child, amount, kdFlag + "-D", "联动下拨");
            payer = child;
            payment.set("transdownflag", kdFlag + "-D");
        }
        DynamicObject payee = account(payment.getString("incomeaccno"));
        transfer(payer, payee, amount, kdFlag, payment.getString("explanation"));
        if (payee == null) {
            DynamicObject debit = lastTransaction(payer);
            debit.set("oppaccno", payment.getString("incomeaccno"));
            debit.set("oppaccname", payment.getString("incomeaccname"));
            debit.set("oppbankname", payment.getString("incomebankname"));
            MemStore.get().save(debit);
        }
        payment.set("status", SUCCESS);
        payment.set("bankdetailseqid", kdFlag);
        payment.set("settletime", DateUtils.getCurrentTime());
        MemStore.get().save(payment);
    }

    /** Moves an amount from one account to another (null where the other is at another bank), with a transaction on each. */
    private static void transfer(DynamicObject from, DynamicObject to, BigDecimal amount, String kdFlag, String explanation) {
        from.set("balance", from.getBigDecimal("balance").subtract(amount));
        MemStore.get().save(from);
        transaction(from, to, amount, BigDecimal.ZERO, kdFlag, explanation);
        if (to != null) {
            to.set("balance", to.getBigDecimal("balance").add(amount));
            MemStore.get().save(to);
            transaction(to, from, BigDecimal.ZERO, amount, kdFlag, explanation);
        }
    }

    private static void transaction(DynamicObject acct, DynamicObject opp, BigDecimal debit, BigDecimal credit, String kdFlag, String explanation) {
        DynamicObject t = new DynamicObject(EntityMetadataCache.getDataEntityType("bank_transaction"));
        t.set("accno", acct.getString("accno"));
        t.set("currency", acct.getString("currency"));
        t.set("transtime", DateUtils.getCurrentTime());
        t.set("debit", debit);
        t.set("credit", credit);
        t.set("balance", acct.getBigDecimal("balance"));
        if (opp != null) {
            t.set("oppaccno", opp.getString("accno"));
            t.set("oppaccname", opp.getString("accname"));
            t.set("oppbankname", opp.getString("bankname"));
        }
        t.set("explanation", explanation);
        t.set("kdflag", kdFlag);
        t = MemStore.get().save(t);
        t.set("detailid", "D" + t.getPkValue());
        t.set("receiptno", "R" + t.getPkValue());
        MemStore.get().save(t);
    }

    private static DynamicObject lastTransaction(DynamicObject acct) {
        DynamicObject last = null;
        for (DynamicObject t : MemStore.get().records("bank_transaction")) {
            if (t.getString("accno").equals(acct.getString("accno"))) {
                last = t;
            }
        }
        return last;
    }

    /**
     * A detail query the gateway puts to the bank at once (a "bank_query" record); without one the gateway answers
     * from the transactions it already holds, here kept in step with the bank.
     */
    public static void asked(String accNo, String currency, Date from, Date to) {
        DynamicObject query = new DynamicObject(EntityMetadataCache.getDataEntityType("bank_query"));
        query.set("accno", accNo);
        query.set("currency", currency);
        query.set("startdate", from);
        query.set("enddate", to);
        MemStore.get().save(query);
    }

    /** The account's transactions in the currency from the start of one day to the end of another, in time order. */
    public static List<DynamicObject> transactions(String accNo, String currency, Date from, Date to) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject t : MemStore.get().records("bank_transaction")) {
            Date time = t.getDate("transtime");
            if (t.getString("accno").equals(accNo) && (currency == null || t.getString("currency").equals(currency))
                    && !time.before(DateUtils.getDataFormat(from, true)) && !time.after(DateUtils.getDataFormat(to, false))) {
                found.add(t);
            }
        }
        found.sort((a, b) -> a.getDate("transtime").compareTo(b.getDate("transtime")));
        return found;
    }

    /** The state of the account's balance statement of a month ("bank_balancestatement"), open (OP) until reconciled. */
    public static DynamicObject balanceStatement(DynamicObject acct, Date month) {
        String statementNo = acct.getString("accno") + "-" + DateUtils.formatString(month, "yyyyMM");
        DynamicObject state = first("bank_balancestatement", r -> r.getString("statementno").equals(statementNo));
        if (state == null) {
            state = new DynamicObject(EntityMetadataCache.getDataEntityType("bank_balancestatement"));
            state.set("statementno", statementNo);
            state.set("accno", acct.getString("accno"));
            state.set("month", DateUtils.formatString(month, "yyyyMM"));
            state.set("balance", balanceAt(acct, DateUtils.getLastDateOfAnyMonth(month)));
            state.set("status", "OP");
        }
        return state;
    }

    /** The most details the bank gives a page ("$bank" "pageSize"), else no limit. */
    public static int pageSize() {
        Object bank = MemStore.get().section("bank");
        Integer size = bank instanceof JSONObject ? ((JSONObject) bank).getInteger("pageSize") : null;
        return size == null || size <= 0 ? Integer.MAX_VALUE : size;
    }

    /** The account's balance just after a transaction: the one kept with it, else today's less what moved since. */
    public static BigDecimal balanceAfter(DynamicObject acct, DynamicObject trans) {
        if (trans.get("balance") != null) {
            return trans.getBigDecimal("balance");
        }
        BigDecimal balance = acct.getBigDecimal("balance");
        for (DynamicObject t : MemStore.get().records("bank_transaction")) {
            int order = t.getDate("transtime").compareTo(trans.getDate("transtime"));
            if (t.getString("accno").equals(acct.getString("accno")) && (order > 0 || order == 0 && t.getLong("id") > trans.getLong("id"))) {
                balance = balance.subtract(t.getBigDecimal("credit")).add(t.getBigDecimal("debit"));
            }
        }
        return balance;
    }

    /**
     * The balance at the end of a day in the account's currency: the one the bank keeps for the day, else today's
     * less what moved since.
     */
    public static BigDecimal balanceAt(DynamicObject acct, Date day) {
        DynamicObject kept = first("bank_balance", b -> b.getString("accno").equals(acct.getString("accno"))
                && b.getString("currency").equals(acct.getString("currency")) && DateUtils.isSameDay(b.getDate("date"), day));
        if (kept != null) {
            return kept.getBigDecimal("balance");
        }
        BigDecimal balance = acct.getBigDecimal("balance");
        for (DynamicObject t : MemStore.get().records("bank_transaction")) {
            if (t.getString("accno").equals(acct.getString("accno")) && t.getString("currency").equals(acct.getString("currency"))
                    && t.getDate("transtime").after(DateUtils.getDataFormat(day, false))) {
                balance = balance.subtract(t.getBigDecimal("credit")).add(t.getBigDecimal("debit"));
            }
        }
        return balance;
    }
}
