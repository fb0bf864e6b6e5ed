/*
 * Reports manually confirmed pay statuses to the bank under business type updatePayStatus and
 * sub-type pay. The account and currency come from the data source, and the data source also
 * builds the body from the status map given at construction.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.Map;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 付款状态修改请求：把手工核实后的状态告知银企
 */
public class UpdateRequestBuilder extends AbstractEBRequestBuilder {
    private final IEBRequestDataSource dataSource;
    private final Map<Long, String> updateStatusMap;

    public UpdateRequestBuilder(IEBRequestDataSource dataSource, Map<Long, String> updateStatusMap) {
        this.dataSource = dataSource;
        this.updateStatusMap = updateStatusMap;
    }

    @Override
    protected String getBizType() {
        return "updatePayStatus";
    }

    @Override
    protected String getSubBizType() {
        return "pay";
    }

    @Override
    protected String getAcctNo() {
        return dataSource.getAcctNo();
    }

    @Override
    protected String getCurrency() {
        return dataSource.getCurrency();
    }

    @Override
    protected Object buildBody() {
        // The whole body is delegated to the data source. Per that interface, the map's keys are
        // bill or entry ids and its values are the new statuses.
        return dataSource.getUpdateBody(updateStatusMap);
    }
}
