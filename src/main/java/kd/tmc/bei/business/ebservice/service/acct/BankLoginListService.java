/*
 * Fetches the list of bank-enterprise logins available to one bank account. The account number and
 * default currency go in the header, and the body is empty. A successful response fills the login
 * list in a single result object. Error and rollback paths set their own status and message on
 * that same object. The log entry is the account log from BankLogInfoFactory.
 */
package kd.tmc.bei.business.ebservice.service.acct;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.AbstractEBRequestBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 银行账户可用的银企登录（前置机）列表
 */
public class BankLoginListService implements IEBService<EBGetLoginListResult> {
    private final DynamicObject bankAcct;
    /**
     * Created once per service and filled by whichever handler runs, so getEBResult returns the
     * outcome of the last handled call.
     */
    private final EBGetLoginListResult result = new EBGetLoginListResult();

    public BankLoginListService(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    @Override
    public boolean validate() {
        // No precondition is checked; every account is accepted.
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
                return "loginList";
            }

            @Override
            protected String getSubBizType() {
                return "default";
            }

            @Override
            protected String getAcctNo() {
                return bankAcct.getString("bankaccountnumber");
            }

            @Override
            protected String getCurrency() {
                // The default currency is optional; when it is absent the header currency is null.
                DynamicObject currency = bankAcct.getDynamicObject("defaultcurrency");
                return currency == null ? null : currency.getString("number");
            }

            @Override
            protected Object buildBody() {
                // The body is an empty JSON object, because the account travels only in the
                // header.
                return new JSONObject();
            }
        };
    }

    @Override
    public void handleResultBody(String resultBody) {
        JSONObject body = JSON.parseObject(resultBody);
        List<String> logins = new ArrayList<>();
        // An absent body or a missing logins array yields an empty list, still reported as
        // success.
        if (body != null && body.getJSONArray("logins") != null) {
            logins.addAll(body.getJSONArray("logins").toJavaList(String.class));
        }
        result.setLoginList(logins);
        result.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Bank errors and rollbacks differ only in the status code recorded; both keep the
        // message.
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
        return BankLogInfoFactory.generateBankAcctLog(bankAcct);
    }

    @Override
    public EBGetLoginListResult getEBResult() {
        return result;
    }
}
