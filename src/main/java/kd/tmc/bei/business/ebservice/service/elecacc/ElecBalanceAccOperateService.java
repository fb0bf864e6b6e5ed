/*
 * Performs one balance-reconciliation operation on a single statement bill. The caller names the
 * operation, and it becomes the request sub-type under business type balanceStatement. The body
 * carries the statement number, month and balance, merged with extra caller fields. A non-empty
 * bankstatus in the response is written back to the bill and saved. Whichever handler runs sets
 * the status of a single result object, and the log always describes just this one bill.
 */
package kd.tmc.bei.business.ebservice.service.elecacc;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.request.AbstractEBRequestBuilder;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 余额对账单的银行操作：提交（commit）、反馈相符与否（feedback）、同步对账状态（sync）、勾对（match）；
 * 银行返回的对账状态写回余额对账单
 */
public class ElecBalanceAccOperateService implements IEBService<ElecBalanceResult> {
    /**
     * The caller's operation name is sent unchanged as the sub-type.
     */
    private final String operation;
    private final DynamicObject elecBalanceBill;
    /**
     * Merged last into the body, so any key here replaces a standard one. For example, extra
     * holding balance "0" overrides the bill amount.
     */
    private final Map<String, Object> extra;
    private final ElecBalanceResult result = new ElecBalanceResult();

    public ElecBalanceAccOperateService(String operation, DynamicObject elecBalanceBill, Map<String, Object> extra) {
        this.operation = operation;
        this.elecBalanceBill = elecBalanceBill;
        this.extra = extra;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new AbstractEBRequestBuilder() {
            @Override
            protected String getBizType() {
                return "balanceStatement";
            }

            @Override
            protected String getSubBizType() {
                return operation;
            }

            @Override
            protected String getAcctNo() {
                // The account and currency references are read without null checks, so the bill
                // must have both set.
                return elecBalanceBill.getDynamicObject("accountbank").getString("bankaccountnumber");
            }

            @Override
            protected String getCurrency() {
                return elecBalanceBill.getDynamicObject("currency").getString("number");
            }

            @Override
            protected Object buildBody() {
                JSONObject body = new JSONObject(true);
                body.put("statementNo", elecBalanceBill.getString("stateno"));
                // The period is sent as yyyyMM, so only its month and year reach the bank.
                body.put("month", DateUtils.formatString(elecBalanceBill.getDate("period"), "yyyyMM"));
                // Plain decimal text avoids exponent notation for large or small amounts.
                body.put("balance", elecBalanceBill.getBigDecimal("amount").toPlainString());
                body.putAll(extra);
                return body;
            }
        };
    }

    @Override
    public void handleResultBody(String resultBody) {
        JSONObject body = JSON.parseObject(resultBody);
        String bankStatus = body == null ? null : body.getString("bankstatus");
        // A missing or empty status leaves the bill unsaved and unchanged, yet the call still
        // reports success with a count of 1.
        if (EmptyUtil.isNoEmpty(bankStatus)) {
            elecBalanceBill.set("bankstatus", bankStatus);
            // The bill is saved immediately, inside the result handler, whenever the bank returns
            // a status.
            SaveServiceHelper.save(new DynamicObject[]{elecBalanceBill});
        }
        result.setStatusCode(EBResultStatusCode.SUCCESS);
        result.setCount(1);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Errors and rollbacks differ only in the status code recorded; neither touches the bill.
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The log carries a single detail with no amount, which mirrors
        // BankLogInfoFactory.generateBankAcctLog.
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_elecbalancestate_acc");
        bankLogInfo.setBillNo(elecBalanceBill.getString("billno"));
        DynamicObject company = elecBalanceBill.getDynamicObject("company");
        // The org falls back to the current request's org when the bill has no company, the same
        // rule BankLogInfoFactory.orgId applies.
        bankLogInfo.setOrgid(company == null ? RequestContext.get().getOrgId() : company.getLong("id"));
        BankLogDetail detail = new BankLogDetail();
        detail.setBillId(elecBalanceBill.getLong("id"));
        detail.setBillType(bankLogInfo.getEntityName());
        detail.setBillNumber(bankLogInfo.getBillNo());
        detail.setBillOrgId(bankLogInfo.getOrgid());
        bankLogInfo.setLogDetailList(Collections.singletonList(detail));
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }
}
