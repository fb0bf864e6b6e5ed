/*
 * Sends a pay batch as an overseas payment: the inherited pay body and operation name, with
 * business type overseaPay and sub-type oversea_pay.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 境外付款请求
 */
public class OverseaPayRequestBuilder extends PayRequestBuilder {

    public OverseaPayRequestBuilder(IEBRequestDataSource dataSource, boolean isBatchPay) {
        super("oversea_pay", dataSource, isBatchPay);
    }

    @Override
    protected String getBizType() {
        return "overseaPay";
    }
}
