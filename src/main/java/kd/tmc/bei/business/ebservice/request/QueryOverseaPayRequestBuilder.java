/*
 * Queries overseas payment status: the pay-status query with sub-type overseaPay. Force query is
 * fixed to false, so the operation is always query.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 境外付款状态查询请求
 */
public class QueryOverseaPayRequestBuilder extends QueryPayRequestBuilder {

    public QueryOverseaPayRequestBuilder(IEBRequestDataSource dataSource) {
        super(dataSource, false);
    }

    @Override
    protected String getSubBizType() {
        return "overseaPay";
    }
}
