/*
 * Builds an electronic statement download (business type statement, sub-type ofd_statement) for
 * one account. The body holds the range's start and end days as yyyyMMdd. Unlike the balance and
 * receipt builders, it accepts a parameter with no currency.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 电子对账单下载请求：账号在起止日期内的对账单文件
 */
public class DownElecStatementBuilder extends AbstractEBRequestBuilder {
    private final ElecStatementPram queryInfo;

    public DownElecStatementBuilder(ElecStatementPram queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    protected String getBizType() {
        return "statement";
    }

    @Override
    protected String getSubBizType() {
        return "ofd_statement";
    }

    @Override
    protected String getAcctNo() {
        return queryInfo.getBankAcct().getString("bankaccountnumber");
    }

    @Override
    protected String getCurrency() {
        // With no currency set, the header currency is null instead of the read failing; with one
        // set, its number is sent.
        return queryInfo.getCurrency() == null ? null : queryInfo.getCurrency().getString("number");
    }

    @Override
    protected Object buildBody() {
        JSONObject body = new JSONObject(true);
        body.put("startDate", DateUtils.formatString(queryInfo.getBeginDate(), "yyyyMMdd"));
        body.put("endDate", DateUtils.formatString(queryInfo.getEndDate(), "yyyyMMdd"));
        return body;
    }
}
