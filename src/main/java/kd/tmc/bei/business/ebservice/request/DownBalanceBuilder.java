/*
 * Builds a batch balance query (business type balance, sub-type batch_balance). The header names
 * one account and its currency. The body lists one or more account numbers and the start and end
 * days of the range as yyyyMMdd text.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 余额查询请求：账号（可多个）在起止日期内每日的余额
 */
public class DownBalanceBuilder extends AbstractEBRequestBuilder {
    private final BalanceQueryInfo queryInfo;

    public DownBalanceBuilder(BalanceQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    protected String getBizType() {
        return "balance";
    }

    @Override
    protected String getSubBizType() {
        return "batch_balance";
    }

    @Override
    protected String getAcctNo() {
        return queryInfo.getBankAcct().getString("bankaccountnumber");
    }

    @Override
    protected String getCurrency() {
        return queryInfo.getCurrency().getString("number");
    }

    @Override
    protected Object buildBody() {
        // Copying into a new list lets the fallback add an entry without changing the query info.
        // When the info lists no accounts, only the header account is sent: an empty list with
        // header account A gives accNos [A].
        List<String> accNos = new ArrayList<>(queryInfo.getBankAccts());
        if (accNos.isEmpty()) {
            accNos.add(getAcctNo());
        }
        JSONObject body = new JSONObject(true);
        body.put("accNos", accNos);
        // Both dates are formatted to the day, so the times within the begin and end days do not
        // affect the request.
        body.put("startDate", DateUtils.formatString(queryInfo.getBalanceQueryParam().getBeginDate(), "yyyyMMdd"));
        body.put("endDate", DateUtils.formatString(queryInfo.getBalanceQueryParam().getEndDate(), "yyyyMMdd"));
        return body;
    }
}
