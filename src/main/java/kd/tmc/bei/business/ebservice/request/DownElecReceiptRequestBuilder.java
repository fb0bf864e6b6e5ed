/*
 * Builds an electronic receipt query (business type receipt, sub-type receipt_query) for one
 * account and currency. The body carries only the start and end days of the range, taken from the
 * receipt query parameter and formatted yyyyMMdd. The account and currency objects are read
 * without null checks, so both must be present.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 电子回单下载请求：账号在起止日期内的回单
 */
public class DownElecReceiptRequestBuilder extends AbstractEBRequestBuilder {
    private final ReceiptQueryInfo queryInfo;

    public DownElecReceiptRequestBuilder(ReceiptQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    protected String getBizType() {
        return "receipt";
    }

    @Override
    protected String getSubBizType() {
        return "receipt_query";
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
        JSONObject body = new JSONObject(true);
        body.put("startDate", DateUtils.formatString(queryInfo.getReceiptQueryParam().getBeginDate(), "yyyyMMdd"));
        body.put("endDate", DateUtils.formatString(queryInfo.getReceiptQueryParam().getEndDate(), "yyyyMMdd"));
        return body;
    }
}
