/*
 * Turns a bank pay batch into a link-pay request: the ordinary pay body plus the parent and child
 * account numbers, under business type linkpay and sub-type link_pay.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;

/**
 * 联动支付请求：母账户下拨子账户后由子账户付款，请求体带母、子账号
 */
public class LinkPayRequestBuilder extends PayRequestBuilder {

    public LinkPayRequestBuilder(BankPayRequestDataSource dataSource, boolean isBatchPay) {
        super("link_pay", dataSource, isBatchPay);
    }

    @Override
    protected String getBizType() {
        return "linkpay";
    }

    @Override
    protected Object buildBody() {
        // fastjson converts the parent's PayBody into a JSONObject, so the two account keys sit
        // beside the batch fields in one object.
        JSONObject body = (JSONObject) JSON.toJSON(super.buildBody());
        // The cast always succeeds, because the constructor accepts only a
        // BankPayRequestDataSource and the field is final.
        BankPayRequestDataSource source = (BankPayRequestDataSource) dataSource;
        body.put("parentAccNo", source.getParentAcct());
        body.put("childAccNo", source.getChildAcct());
        return body;
    }
}
