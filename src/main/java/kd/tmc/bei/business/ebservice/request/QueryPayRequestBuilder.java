/*
 * Asks the bank for the status of an earlier pay batch. The data source supplies the account,
 * currency, batch id and details. The body repeats only the identifiers of each detail, and the
 * force flag picks the operation name. Subclasses reuse this and change only the sub-type.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.List;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 付款状态查询请求：按批次与明细流水查询银行的付款状态
 */
public class QueryPayRequestBuilder extends AbstractEBRequestBuilder {
    protected final IEBRequestDataSource dataSource;
    protected final boolean isForceQuery;

    public QueryPayRequestBuilder(IEBRequestDataSource dataSource, boolean isForceQuery) {
        this.dataSource = dataSource;
        this.isForceQuery = isForceQuery;
    }

    @Override
    protected String getBizType() {
        return "queryPay";
    }

    @Override
    protected String getSubBizType() {
        return "pay";
    }

    @Override
    protected String getOperationName() {
        return isForceQuery ? "force_query" : "query";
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
        PayBody body = new PayBody();
        body.setBatchSeqID(dataSource.getBatchSeqId());
        List<PayDetail> details = dataSource.getPayDetail();
        for (PayDetail detail : details) {
            // Each detail is copied into a fresh PayDetail holding only its batch and detail
            // sequence ids. Amounts and payee data stay out of the query, and the source's objects
            // are left as they are.
            PayDetail asked = new PayDetail();
            asked.setBatchSeqID(detail.getBatchSeqID());
            asked.setDetailSeqID(detail.getDetailSeqID());
            body.getDetails().add(asked);
        }
        // The count equals the number of details copied; this body sets no total amount or batch
        // business number.
        body.setTotalCount(body.getDetails().size());
        return body;
    }
}
