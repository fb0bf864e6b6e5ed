// Stand-in for the bank-enterprise gateway server: takes a request as the wire would carry it (JSON), answers it
// from the in-memory bank (MemBank) and returns the response body; a refusal is an EBBizNCException.
package kd.tmc.fbp.service.ebservice.gateway;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.MemStore;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.balance.Balance;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.querylinkpay.QueryLinkPayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.querylinkpay.QueryLinkPayResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.QueryReceiptResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.ReceiptDetail;
import kd.tmc.fbp.webapi.ebentity.biz.statement.ElecStatementResposeBody;
import kd.tmc.fbp.webapi.ebentity.biz.statement.StatementDetail;

public class BankGateway {
    private static final String SUBMITTED = "EB_SUBMITTED";
    private static final String UNKNOWN = "EB_UNKNOWN";

    /** Sends a request; the answer is the response body by the request's business type. */
    public static synchronized String send(EBRequest request) {
        JSONObject wire = JSON.parseObject(JSON.toJSONString(request));
        JSONObject header = wire.getJSONObject("header");
        JSONObject body = wire.getJSONObject("body") == null ? new JSONObject() : wire.getJSONObject("body");
        String bizType = header.getString("bizType");
        switch (bizType) {
            case "pay":
            case "overseaPay":
            case "linkpay":
                return pay(header, body);
            case "queryPay":
                return queryPay(header, body);
            case "updatePayStatus":
                return updatePayStatus(body);
            case "detail":
                return details(header, body);
            case "balance":
                return balances(header, body);
            case "receipt":
                return receipts(header, body);
            case "statement":
                return statements(header, body);
            case "syncAccount":
                return syncAccounts(body);
            case "balanceStatement":
                if ("query".equals(header.getString("subBizType"))) {
                    return balanceStatements(header, body);
                }
                return balanceStatementOperate(header, body);
            case "testConnect":
                JSONObject connected = new JSONObject(true);
                connected.put("success", true);
                connected.put("accounts", MemStore.get().records("bank_account").size());
                return connected.toJSONString();
            case "loginList":
                JSONObject logins = new JSONObject();
                logins.put("logins", heldAccount(header).getString("logins").isEmpty() ? new JSONArray()
                        : JSON.toJSON(heldAccount(header).getString("logins").split(",")));
                return logins.toJSONString();
            default:
                throw new EBBizNCException(new EBBizErrorCode().UNSUPPORTED_REQUEST(), bizType + "/" + header.getString("subBizType"));
        }
    }

    /** The header names no currency, or the account's. */
    private static boolean inCurrency(JSONObject header, DynamicObject acct) {
        return header.getString("currency") == null || header.getString("currency").equals(acct.getString("currency"));
    }

    private static DynamicObject heldAccount(JSONObject header) {
        DynamicObject acct = MemBank.account(header.getString("accNo"));
        if (acct == null) {
            throw new EBBizNCException(new EBBizErrorCode().UNKNOWN_ACCOUNT(), header.getString("accNo"));
        }
        return acct;
    }

    /**
     * A batch of payments from the header's account. Refused as a whole before processing where the bank does
     * not hold the account (or the parent account of a linked payment), its currency differs or an amount is not
     * positive; else each payment is recorded and answered as submitted. A payment already received is not paid
     * again: its present state is answered.
     */
    private static String pay(JSONObject header, JSONObject body) {
        String accNo = header.getString("accNo");
        DynamicObject acct = MemBank.account(accNo);
        String parentAccNo = body.getString("parentAccNo");
        List<PayDetail> details = body.getJSONArray("details").toJavaList(PayDetail.class);
        Map<String, String> refused = new LinkedHashMap<>();
        for (PayDetail detail : details) {
            String reason = null;
            if (acct == null) {
                reason = ResManager.loadKDString("银行不存在付款账户%s", "BankGateway_0", "tmc-fbp-mservice", accNo);
            } else if (!inCurrency(header, acct)) {
                reason = ResManager.loadKDString("付款账户%1$s不是%2$s账户", "BankGateway_1", "tmc-fbp-mservice", accNo, header.getString("currency"));
            } else if (parentAccNo != null && MemBank.account(parentAccNo) == null) {
                reason = ResManager.loadKDString("银行不存在母账户%s", "BankGateway_2", "tmc-fbp-mservice", parentAccNo);
            } else if (!detail.getAmount().matches("\\d+(\\.\\d+)?") || new BigDecimal(detail.getAmount()).signum() <= 0) {
                reason = ResManager.loadKDString("付款金额无效：%s", "BankGateway_3", "tmc-fbp-mservice", detail.getAmount());
            }
            if (reason != null) {
                refused.put(detail.getDetailSeqID(), reason);
            }
        }
        if (!refused.isEmpty()) {
            throw new EBBizNCException(new EBBizErrorCode().BEFORE_PROCESS_FAIL(), ":" + JSON.toJSONString(refused));
        }
        PayBody answer = new PayBody();
        answer.setBatchSeqID(body.getString("batchSeqID"));
        for (PayDetail detail : details) {
            DynamicObject payment = MemBank.payment(detail.getBatchSeqID(), detail.getDetailSeqID());
            if (payment == null) {
                Map<String, Object> values = new HashMap<>();
                values.put("batchseqid", detail.getBatchSeqID());
                values.put("detailseqid", detail.getDetailSeqID());
                values.put("biztype", header.getString("bizType"));
                values.put("accno", accNo);
                values.put("parentaccno", parentAccNo);
                values.put("currency", acct.getString("currency"));
                values.put("amount", new BigDecimal(detail.getAmount()));
                values.put("incomeaccno", detail.getIncomeAccNo());
                values.put("incomeaccname", detail.getIncomeAccName());
                values.put("incomebankname", detail.getIncomeBankName());
                values.put("explanation", detail.getExplanation());
                values.put("bookingdate", bookingDate(detail.getBookingTime()));
                payment = MemBank.receive(values);
                answer.getDetails().add(answer(payment, SUBMITTED));
            } else {
                answer.getDetails().add(answer(payment, payment.getString("status")));
            }
        }
        answer.setTotalCount(answer.getDetails().size());
        return JSON.toJSONString(answer);
    }

    /** yyyyMMdd, or milliseconds; none is today. */
    private static Date bookingDate(String bookingTime) {
        if (bookingTime == null || bookingTime.isEmpty()) {
            return DateUtils.getCurrentDate();
        }
        return bookingTime.length() == 8 ? DateUtils.stringToDate(bookingTime, "yyyyMMdd")
                : DateUtils.truncateDate(new Date(Long.parseLong(bookingTime)));
    }

    private static PayDetail answer(DynamicObject payment, String ebStatus) {
        PayDetail detail = new PayDetail();
        detail.setBatchSeqID(payment.getString("batchseqid"));
        detail.setDetailSeqID(payment.getString("detailseqid"));
        detail.setEbSeqId(String.valueOf(payment.getPkValue()));
        detail.setEbStatus(ebStatus);
        detail.setEbStatusMsg(statusText(ebStatus));
        detail.setBankBatchSeqId(payment.getString("batchseqid"));
        if (MemBank.FAIL.equals(ebStatus)) {
            detail.setBankMsg(payment.getString("bankmsg"));
        } else if (MemBank.SUCCESS.equals(ebStatus)) {
            detail.setBankDetailSeqId(payment.getString("bankdetailseqid"));
            detail.setKdFlagID(payment.getString("bankdetailseqid"));
            detail.setActualAmount(payment.getBigDecimal("amount").toPlainString());
        }
        return detail;
    }

    private static String statusText(String ebStatus) {
        switch (ebStatus) {
            case SUBMITTED:
                return ResManager.loadKDString("银行已受理", "BankGateway_4", "tmc-fbp-mservice");
            case MemBank.PROCESSING:
                return ResManager.loadKDString("银行处理中", "BankGateway_5", "tmc-fbp-mservice");
            case MemBank.SUCCESS:
                return ResManager.loadKDString("交易成功", "BankGateway_6", "tmc-fbp-mservice");
            case MemBank.FAIL:
                return ResManager.loadKDString("交易失败", "BankGateway_7", "tmc-fbp-mservice");
            default:
                return ResManager.loadKDString("银行未收到该笔付款", "BankGateway_8", "tmc-fbp-mservice");
        }
    }

    /**
     * The state of the payments of a batch (those asked, else all). A batch the bank never received is
     * refused (UNKNOWN_BATCH); a payment of a known batch that the bank did not receive is answered unknown.
     */
    private static String queryPay(JSONObject header, JSONObject body) {
        String batchSeqId = body.getString("batchSeqID");
        List<DynamicObject> payments = MemBank.payments(batchSeqId);
        if (payments.isEmpty()) {
            throw new EBBizNCException(new EBBizErrorCode().UNKNOWN_BATCH(), batchSeqId);
        }
        List<String> asked = new ArrayList<>();
        for (PayDetail detail : body.getJSONArray("details").toJavaList(PayDetail.class)) {
            asked.add(detail.getDetailSeqID());
        }
        if (asked.isEmpty()) {
            payments.forEach(p -> asked.add(p.getString("detailseqid")));
        }
        boolean linkPay = "linkpay".equals(header.getString("subBizType"));
        PayBody answer = new PayBody();
        QueryLinkPayResponseBody linkAnswer = new QueryLinkPayResponseBody();
        answer.setBatchSeqID(batchSeqId);
        for (String detailSeqId : asked) {
            DynamicObject payment = MemBank.payment(batchSeqId, detailSeqId);
            if (payment != null) {
                MemBank.settle(payment, false);
            }
            if (linkPay) {
                linkAnswer.getDetails().add(linkAnswer(batchSeqId, detailSeqId, payment));
            } else if (payment == null) {
                PayDetail unknown = new PayDetail();
                unknown.setBatchSeqID(batchSeqId);
                unknown.setDetailSeqID(detailSeqId);
                unknown.setEbStatus(UNKNOWN);
                unknown.setEbStatusMsg(statusText(UNKNOWN));
                answer.getDetails().add(unknown);
            } else {
                answer.getDetails().add(answer(payment, payment.getString("status")));
            }
        }
        answer.setTotalCount(answer.getDetails().size());
        return linkPay ? JSON.toJSONString(linkAnswer) : JSON.toJSONString(answer);
    }

    private static QueryLinkPayDetail linkAnswer(String batchSeqId, String detailSeqId, DynamicObject payment) {
        QueryLinkPayDetail detail = new QueryLinkPayDetail();
        detail.setBatchSeqID(batchSeqId);
        detail.setDetailSeqID(detailSeqId);
        String status = payment == null ? UNKNOWN : payment.getString("status");
        detail.setStatus(status);
        detail.setStatusMsg(payment == null || payment.getString("bankmsg").isEmpty() ? statusText(status) : payment.getString("bankmsg"));
        if (payment != null && MemBank.SUCCESS.equals(status)) {
            if (!payment.getString("transdownflag").isEmpty()) {
                detail.getDetails().add(leg("linkPay_transDown", payment.getString("transdownflag")));
                detail.getDetails().add(leg("linkPay_pay", payment.getString("bankdetailseqid")));
            } else {
                detail.getDetails().add(leg("linkPay_native", payment.getString("bankdetailseqid")));
            }
        }
        return detail;
    }

    private static PayDetail leg(String type, String kdFlag) {
        PayDetail leg = new PayDetail();
        leg.setType(type);
        leg.setKdFlagID(kdFlag);
        return leg;
    }

    /**
     * A status confirmed by hand (12 success, 13 failure). A payment still in process takes it (a success is
     * settled now); a settled payment keeps its state and the change is accepted only where it agrees.
     */
    private static String updatePayStatus(JSONObject body) {
        List<PayStatusDetail> changes = body.getJSONArray("details").toJavaList(PayStatusDetail.class);
        PayBody answer = new PayBody();
        for (PayStatusDetail change : changes) {
            if (MemBank.payments(change.getBatchSeqID()).isEmpty()) {
                throw new EBBizNCException(new EBBizErrorCode().UNKNOWN_BATCH(), change.getBatchSeqID());
            }
            answer.setBatchSeqID(change.getBatchSeqID());
            DynamicObject payment = MemBank.payment(change.getBatchSeqID(), change.getDetailSeqID());
            PayDetail detail;
            if (payment == null) {
                detail = new PayDetail();
                detail.setBatchSeqID(change.getBatchSeqID());
                detail.setDetailSeqID(change.getDetailSeqID());
                detail.setEbStatus(UNKNOWN);
                detail.setEbStatusMsg(statusText(UNKNOWN));
                detail.setUpdateStatus(BankReturnStatusEnum.BANK_FAIL.getValue());
            } else {
                String wanted = change.getModifyStatus() == 12 ? MemBank.SUCCESS : MemBank.FAIL;
                MemBank.settle(payment, false);
                if (MemBank.PROCESSING.equals(payment.getString("status"))) {
                    if (MemBank.SUCCESS.equals(wanted)) {
                        MemBank.settle(payment, true);
                    } else {
                        payment.set("status", MemBank.FAIL);
                        payment.set("bankmsg", change.getUpdateReason());
                        MemStore.get().save(payment);
                    }
                }
                boolean agreed = wanted.equals(payment.getString("status"));
                detail = answer(payment, payment.getString("status"));
                detail.setUpdateStatus((agreed ? BankReturnStatusEnum.BANK_SUCCESS : BankReturnStatusEnum.BANK_FAIL).getValue());
                if (!agreed) {
                    detail.setEbStatusMsg(ResManager.loadKDString("银行付款状态为%s，不能修改", "BankGateway_9", "tmc-fbp-mservice",
                            statusText(payment.getString("status"))));
                }
            }
            answer.getDetails().add(detail);
        }
        answer.setTotalCount(answer.getDetails().size());
        return JSON.toJSONString(answer);
    }

    /**
     * A page of the account's transactions between two days; the bank gives at most its page size ("$bank"
     * "pageSize") a page. An amount is given on its side only, with the balance after the transaction. The bank is
     * asked at once only where the request says "downloadFromBank".
     */
    private static String details(JSONObject header, JSONObject body) {
        DynamicObject acct = heldAccount(header);
        Date start = DateUtils.stringToDate(body.getString("startDate"), "yyyyMMdd");
        Date end = DateUtils.stringToDate(body.getString("endDate"), "yyyyMMdd");
        if (body.getBooleanValue("downloadFromBank") && body.getIntValue("pageNum") <= 1) {
            MemBank.asked(acct.getString("accno"), header.getString("currency"), start, end);
        }
        List<DynamicObject> found = MemBank.transactions(acct.getString("accno"), header.getString("currency"), start, end);
        int pageSize = Math.max(1, Math.min(body.getIntValue("pageSize"), MemBank.pageSize()));
        int pageNum = Math.max(1, body.getIntValue("pageNum"));
        DetailResponseBody answer = new DetailResponseBody();
        answer.setTotalCount(found.size());
        answer.setLastPage(pageNum * pageSize >= found.size());
        answer.setProgress(100);
        for (DynamicObject t : found.subList(Math.min(found.size(), (pageNum - 1) * pageSize), Math.min(found.size(), pageNum * pageSize))) {
            Detail detail = new Detail();
            detail.setId(t.getString("detailid"));
            detail.setUniqueSeq(t.getString("detailid"));
            detail.setAccNo(t.getString("accno"));
            detail.setCurrency(t.getString("currency"));
            detail.setDebitAmount(amount(t.getBigDecimal("debit")));
            detail.setCreditAmount(amount(t.getBigDecimal("credit")));
            detail.setBalance(MemBank.balanceAfter(acct, t).toPlainString());
            detail.setExplanation(t.getString("explanation"));
            detail.setTransDate(DateUtils.formatString(t.getDate("transtime"), "yyyyMMdd"));
            detail.setDetailDateTime(DateUtils.formatString(t.getDate("transtime"), "yyyyMMddHHmmss"));
            detail.setOppAccNo(t.getString("oppaccno"));
            detail.setOppAccName(t.getString("oppaccname"));
            detail.setOppBankName(t.getString("oppbankname"));
            detail.setPayBankDetailSeqID(t.getString("kdflag").isEmpty() ? null : t.getString("kdflag"));
            detail.setReceiptNo(t.getString("receiptno").isEmpty() ? null : t.getString("receiptno"));
            answer.getDetails().add(detail);
        }
        return JSON.toJSONString(answer);
    }

    /** An amount that moved, or null for the side without one. */
    private static String amount(BigDecimal amount) {
        return amount.signum() == 0 ? null : amount.toPlainString();
    }

    /**
     * Each asked account's balance at the end of each day between two days (up to today), in each currency the bank
     * holds it in; an error for an account it does not hold in the header's currency.
     */
    private static String balances(JSONObject header, JSONObject body) {
        Date start = DateUtils.stringToDate(body.getString("startDate"), "yyyyMMdd");
        Date end = DateUtils.stringToDate(body.getString("endDate"), "yyyyMMdd");
        if (end.after(DateUtils.getCurrentDate())) {
            end = DateUtils.getCurrentDate();
        }
        List<Balance> balances = new ArrayList<>();
        for (String accNo : body.getJSONArray("accNos").toJavaList(String.class)) {
            List<DynamicObject> accts = MemBank.accounts(accNo);
            if (accts.stream().noneMatch(acct -> inCurrency(header, acct))) {
                Balance error = new Balance();
                error.setAccNo(accNo);
                error.setCurrency(header.getString("currency"));
                error.setError(String.format(new EBBizErrorCode().UNKNOWN_ACCOUNT().getMessage(), accNo));
                balances.add(error);
                continue;
            }
            for (DynamicObject acct : accts) {
                for (Date day = start; !day.after(end); day = DateUtils.getNextDay(day, 1)) {
                    Balance balance = new Balance();
                    balance.setAccNo(accNo);
                    balance.setCurrency(acct.getString("currency"));
                    balance.setBalanceDateTime(DateUtils.formatString(day, "yyyy-MM-dd"));
                    String amount = MemBank.balanceAt(acct, day).toPlainString();
                    balance.setCurrentBalance(amount);
                    balance.setAvailableBalance(amount);
                    balance.setLastDayAvailableBalance(MemBank.balanceAt(acct, DateUtils.getLastDay(day, 1)).toPlainString());
                    balance.setFreezeBalance("0");
                    balances.add(balance);
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("balances", JSON.toJSON(balances));
        return answer.toJSONString();
    }

    /**
     * A receipt for each of the account's transactions between two days that has a receipt number, as the bank
     * issues it: from the payer (accNo) to the payee (oppAccNo), its file (a PDF) put in the file service.
     */
    private static String receipts(JSONObject header, JSONObject body) {
        DynamicObject acct = heldAccount(header);
        QueryReceiptResponseBody answer = new QueryReceiptResponseBody();
        answer.setFileFlag(1);
        answer.setCompleteFlag("1");
        for (DynamicObject t : MemBank.transactions(acct.getString("accno"), header.getString("currency"),
                DateUtils.stringToDate(body.getString("startDate"), "yyyyMMdd"), DateUtils.stringToDate(body.getString("endDate"), "yyyyMMdd"))) {
            if (t.getString("receiptno").isEmpty()) {
                continue;
            }
            boolean income = t.getBigDecimal("credit").signum() != 0;
            ReceiptDetail receipt = new ReceiptDetail();
            receipt.setReceiptNo(t.getString("receiptno"));
            receipt.setAccNo(income ? t.getString("oppaccno") : acct.getString("accno"));
            receipt.setAccName(income ? t.getString("oppaccname") : acct.getString("accname"));
            receipt.setBankName(income ? t.getString("oppbankname") : acct.getString("bankname"));
            receipt.setOppAccNo(income ? acct.getString("accno") : t.getString("oppaccno"));
            receipt.setOppAccName(income ? acct.getString("accname") : t.getString("oppaccname"));
            receipt.setOppBankName(income ? acct.getString("bankname") : t.getString("oppbankname"));
            receipt.setDebitAmount(amount(t.getBigDecimal("debit")));
            receipt.setCreditAmount(amount(t.getBigDecimal("credit")));
            receipt.setExplanation(t.getString("explanation"));
            receipt.setTransDate(DateUtils.formatString(t.getDate("transtime"), "yyyyMMdd"));
            receipt.setDetailDateTime(DateUtils.formatString(t.getDate("transtime"), "yyyyMMddHHmmss"));
            receipt.setTranSerialNo(t.getString("detailid"));
            receipt.setValidateCode(DigestUtils.md5Hex(receipt.getReceiptNo() + receipt.getAccNo() + receipt.getOppAccNo()).substring(0, 8).toUpperCase());
            receipt.setUploadFileName(BankFiles.receipt(receipt));
            answer.getDetails().add(receipt);
        }
        return JSON.toJSONString(answer);
    }

    /**
     * The account's statement of each month between two days that has ended, as an OFD file in the file service:
     * its lines are the month's transactions with the balance after each.
     */
    private static String statements(JSONObject header, JSONObject body) {
        DynamicObject acct = heldAccount(header);
        String currency = header.getString("currency") == null ? acct.getString("currency") : header.getString("currency");
        ElecStatementResposeBody answer = new ElecStatementResposeBody();
        Date month = DateUtils.getFirstDateOfAnyMonth(DateUtils.stringToDate(body.getString("startDate"), "yyyyMMdd"));
        Date end = DateUtils.stringToDate(body.getString("endDate"), "yyyyMMdd");
        for (; !month.after(end); month = DateUtils.getNextDay(DateUtils.getLastDateOfAnyMonth(month), 1)) {
            Date monthEnd = DateUtils.getLastDateOfAnyMonth(month);
            if (!monthEnd.before(DateUtils.getCurrentDate())) {
                break;
            }
            Reconciliation statement = new Reconciliation();
            statement.setAccNo(acct.getString("accno"));
            statement.setCurrency(currency);
            statement.setYear(String.valueOf(DateUtils.getYear(month)));
            statement.setMonth(String.valueOf(DateUtils.getMonth(month)));
            for (DynamicObject t : MemBank.transactions(acct.getString("accno"), currency, month, monthEnd)) {
                Map<String, String> line = new LinkedHashMap<>();
                line.put("e_bookdate", DateUtils.formatString(t.getDate("transtime"), "yyyy-MM-dd"));
                line.put("e_remark", t.getString("explanation"));
                line.put("e_debitamount", t.getBigDecimal("debit").toPlainString());
                line.put("e_creditamount", t.getBigDecimal("credit").toPlainString());
                line.put("e_acctamount", MemBank.balanceAfter(acct, t).toPlainString());
                line.put("e_oppositeacct", t.getString("oppaccno"));
                line.put("e_oppositeacctname", t.getString("oppaccname"));
                line.put("e_oppositebank", t.getString("oppbankname"));
                statement.getDetails().add(line);
            }
            StatementDetail file = new StatementDetail();
            file.setUploadFileName(BankFiles.statement(statement));
            answer.getDetails().add(file);
        }
        return JSON.toJSONString(answer);
    }

    /** The account's closing balance of each month between two months that has ended; refused in another currency. */
    private static String balanceStatements(JSONObject header, JSONObject body) {
        DynamicObject acct = heldAccount(header);
        if (!inCurrency(header, acct)) {
            throw new EBBizNCException(new EBBizErrorCode().UNKNOWN_ACCOUNT(), header.getString("accNo"));
        }
        BalanceStatementResponseBody answer = new BalanceStatementResponseBody();
        Date month = DateUtils.stringToDate(body.getString("beginMonth"), "yyyyMM");
        Date last = DateUtils.stringToDate(body.getString("endMonth"), "yyyyMM");
        for (; !month.after(last); month = DateUtils.getNextDay(DateUtils.getLastDateOfAnyMonth(month), 1)) {
            Date monthEnd = DateUtils.getLastDateOfAnyMonth(month);
            if (!monthEnd.before(DateUtils.getCurrentDate())) {
                break;
            }
            BalanceStatementDetail statement = new BalanceStatementDetail();
            statement.setAccNo(acct.getString("accno"));
            statement.setCurrency(acct.getString("currency"));
            statement.setMonth(DateUtils.formatString(month, "yyyyMM"));
            statement.setBalance(MemBank.balanceAt(acct, monthEnd).toPlainString());
            statement.setStatementNo(acct.getString("accno") + "-" + statement.getMonth());
            answer.getBalanceStatements().add(statement);
        }
        return JSON.toJSONString(answer);
    }

    /**
     * The enterprise's side of a month's balance statement: "commit" hands the bank its balance, "feedback"
     * (agree) and "match" say whether it agrees, "sync" asks the state. The bank reconciles (OC) on an agreement
     * where the balance equals its closing balance of the month, refuses an agreement on another balance, and
     * keeps the statement open (OP) otherwise; a month not ended is refused.
     */
    private static String balanceStatementOperate(JSONObject header, JSONObject body) {
        DynamicObject acct = heldAccount(header);
        String operation = header.getString("subBizType");
        Date month = DateUtils.stringToDate(body.getString("month"), "yyyyMM");
        Map<String, String> refused = new LinkedHashMap<>();
        if (month == null || !DateUtils.getLastDateOfAnyMonth(month).before(DateUtils.getCurrentDate())) {
            refused.put(body.getString("statementNo"), ResManager.loadKDString("对账月份未结束", "BankGateway_10", "tmc-fbp-mservice"));
        }
        DynamicObject state = refused.isEmpty() ? MemBank.balanceStatement(acct, month) : null;
        String agreeKey = "feedback".equals(operation) ? "agree" : "match";
        BigDecimal balance = body.getString("balance") == null ? null : new BigDecimal(body.getString("balance"));
        switch (operation) {
            case "commit":
                if (state != null) {
                    state.set("entbalance", balance);
                    state.set("status", "OP");
                }
                break;
            case "feedback":
            case "match":
                if (state != null && !body.getBooleanValue(agreeKey)) {
                    state.set("status", "OP");
                    state.set("reason", body.getString("reason"));
                } else if (state != null && (balance == null || balance.compareTo(state.getBigDecimal("balance")) != 0)) {
                    refused.put(body.getString("statementNo"), ResManager.loadKDString("余额与银行月末余额%s不符", "BankGateway_11",
                            "tmc-fbp-mservice", state.getBigDecimal("balance").toPlainString()));
                } else if (state != null) {
                    state.set("status", "OC");
                }
                break;
            case "sync":
                break;
            default:
                throw new EBBizNCException(new EBBizErrorCode().UNSUPPORTED_REQUEST(), "balanceStatement/" + operation);
        }
        if (!refused.isEmpty()) {
            throw new EBBizNCException(new EBBizErrorCode().BEFORE_PROCESS_FAIL(), ":" + JSON.toJSONString(refused));
        }
        if (!"sync".equals(operation)) {
            // a sync only asks: a month never handed over stays unknown to the bank
            MemStore.get().save(state);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("statementNo", state.getString("statementno"));
        answer.put("balance", state.getBigDecimal("balance").toPlainString());
        answer.put("bankstatus", state.getString("status"));
        return answer.toJSONString();
    }

    /** Registers (1) or removes (2) the accounts for the gateway; refused before processing where it holds one not. */
    private static String syncAccounts(JSONObject body) {
        Map<String, String> refused = new LinkedHashMap<>();
        List<DynamicObject> accts = new ArrayList<>();
        for (Object item : body.getJSONArray("accounts")) {
            String accNo = ((JSONObject) item).getString("accNo");
            DynamicObject acct = MemBank.account(accNo);
            if (acct == null) {
                refused.put(accNo, ResManager.loadKDString("银行不存在该账户", "BankGateway_12", "tmc-fbp-mservice"));
            } else {
                accts.add(acct);
            }
        }
        if (!refused.isEmpty()) {
            throw new EBBizNCException(new EBBizErrorCode().BEFORE_PROCESS_FAIL(), ":" + JSON.toJSONString(refused));
        }
        JSONArray synced = new JSONArray();
        for (DynamicObject acct : accts) {
            acct.set("synced", body.getIntValue("operationCode") == 1);
            MemStore.get().save(acct);
            synced.add(acct.getString("accno"));
        }
        JSONObject answer = new JSONObject();
        answer.put("accounts", synced);
        return answer.toJSONString();
    }
}
