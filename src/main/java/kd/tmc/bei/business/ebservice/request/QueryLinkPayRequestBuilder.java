/*
 * Queries link-pay status: the pay-status query with sub-type linkpay instead of pay. Force query
 * is fixed to false, so the operation is always query.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 联动支付状态查询请求：银行按环节返回状态
 */
public class QueryLinkPayRequestBuilder extends QueryPayRequestBuilder {

    public QueryLinkPayRequestBuilder(IEBRequestDataSource dataSource) {
        super(dataSource, false);
    }

    @Override
    protected String getSubBizType() {
        return "linkpay";
    }
}
