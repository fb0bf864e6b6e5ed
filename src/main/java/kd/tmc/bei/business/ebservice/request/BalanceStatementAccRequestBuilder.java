/*
 * Builds a balance-statement query (business type balanceStatement, sub-type query) for one
 * account and currency. Both are read from the parameter's account and currency objects, neither
 * of which is null-checked. The body holds only the begin and end months as yyyyMM text, and the
 * operation name falls back to the business type.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 余额对账单查询请求：账号在起止月份的月末余额对账单
 */
public class BalanceStatementAccRequestBuilder extends AbstractEBRequestBuilder {
    private final ElecBalanceAccQueryParam queryParam;

    public BalanceStatementAccRequestBuilder(ElecBalanceAccQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    protected String getBizType() {
        return "balanceStatement";
    }

    @Override
    protected String getSubBizType() {
        return "query";
    }

    @Override
    protected String getAcctNo() {
        return queryParam.getBankAcct().getString("bankaccountnumber");
    }

    @Override
    protected String getCurrency() {
        return queryParam.getCurrency().getString("number");
    }

    @Override
    protected Object buildBody() {
        JSONObject body = new JSONObject(true);
        // The yyyyMM pattern drops the day, so any two dates within the same month give the same
        // text and the range covers whole months.
        body.put("beginMonth", DateUtils.formatString(queryParam.getBeginMonth(), "yyyyMM"));
        body.put("endMonth", DateUtils.formatString(queryParam.getEndMonth(), "yyyyMM"));
        return body;
    }
}
