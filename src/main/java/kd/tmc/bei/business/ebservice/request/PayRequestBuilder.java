/*
 * Sends the data source's payment details to the bank as one batch, together with its batch
 * sequence id, business number, detail count and exact total amount. The account, currency and
 * details all come from the data source. The business type is pay, the sub-type is chosen by the
 * caller, and the operation name reports batch or single payment.
 */
package kd.tmc.bei.business.ebservice.request;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 付款请求：数据源的付款明细作为一个批次提交银行
 */
public class PayRequestBuilder extends AbstractEBRequestBuilder {
    protected final String subBizType;
    protected final IEBRequestDataSource dataSource;
    /** 批量付款（代发、资金调拨）：一个批次多笔明细；否则为逐笔付款 */
    protected final boolean isBatchPay;

    public PayRequestBuilder(String subBizType, IEBRequestDataSource dataSource, boolean isBatchPay) {
        this.subBizType = subBizType;
        this.dataSource = dataSource;
        this.isBatchPay = isBatchPay;
    }

    @Override
    protected String getBizType() {
        return "pay";
    }

    @Override
    protected String getSubBizType() {
        return subBizType;
    }

    /**
     * The batch flag only changes the operation name; the body is built the same way in both
     * cases.
     */
    @Override
    protected String getOperationName() {
        return isBatchPay ? "batch_pay" : "pay";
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
        List<PayDetail> details = dataSource.getPayDetail();
        BigDecimal total = BigDecimal.ZERO;
        for (PayDetail detail : details) {
            // Each amount is parsed from its decimal text and summed without rounding. Details of
            // 100.50 and 20 give totalCount 2 and totalAmount 120.50, and an empty list gives 0
            // and 0.
            total = total.add(new BigDecimal(detail.getAmount()));
        }
        PayBody body = new PayBody();
        body.setBatchSeqID(dataSource.getBatchSeqId());
        body.setBatchBizNo(dataSource.getBatchBizNo());
        body.setTotalCount(details.size());
        // toPlainString keeps the total free of exponent notation; 1E+3 would be sent as 1000.
        body.setTotalAmount(total.toPlainString());
        body.setDetails(details);
        return body;
    }
}
