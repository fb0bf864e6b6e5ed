/*
 * Supplies what the pay, pay-query and status-update builders read: payment details, a
 * status-update body built from an id-to-status map, the paying account number, currency code,
 * batch sequence id and batch business number.
 */
package kd.tmc.bei.business.ebservice.request.datasource;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 银企付款请求数据源：付款明细、状态修改明细、付款账号、币别与批次
 */
public interface IEBRequestDataSource {

    List<PayDetail> getPayDetail();

    /**
     * @param updateStatusMap 单据或分录 id 到修改后状态
     */
    PayStatusBody getUpdateBody(Map<Long, String> updateStatusMap);

    String getAcctNo();

    String getCurrency();

    String getBatchSeqId();

    String getBatchBizNo();
}
