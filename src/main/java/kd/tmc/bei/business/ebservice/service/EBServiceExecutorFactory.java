/*
 * Creates the executors that run bank-enterprise services. Any operation type maps to an executor
 * keyed by its value, and only the direct status-update type is flagged to answer without the
 * bank. For batch payment, bills are grouped by a composite key, each group becomes one
 * BankPayService, and all groups share a single PAY executor.
 */
package kd.tmc.bei.business.ebservice.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.service.pay.BankPayService;
import kd.tmc.bei.common.enums.EBOperateTypeEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceBatchExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

/**
 * 银企服务执行器工厂
 */
public class EBServiceExecutorFactory {

    /**
     * 按操作类型取执行器；直接修改状态（UPDATE_STATUS_DIRECT）不经银行，按请求的状态应答
     */
    public static IEBServiceExecutor getEBServiceExecutor(EBOperateTypeEnum operateType) {
        // The second argument is true only for UPDATE_STATUS_DIRECT.
        return new EBServiceExecutor(operateType.getValue(), operateType == EBOperateTypeEnum.UPDATE_STATUS_DIRECT);
    }

    /**
     * 银行付款单批量付款：付款账户、币别、境外/联动标识与业务类型相同的单据为一个批次，每批一个付款服务
     */
    public static EBServiceBatchExecutor<List<SyncStatusInfo>> createBatchPayExecutor(List<DynamicObject> bankBillList, boolean isBankPay) {
        // A LinkedHashMap lists the services in the order each key first appears in the input.
        Map<String, List<DynamicObject>> batches = new LinkedHashMap<>();
        for (DynamicObject bankBill : bankBillList) {
            // Bills that differ in any part of the key land in separate batches. For example,
            // account A, currency C, not transfer pay, link pay and type T give
            // "A|C|false|true|T".
            String key = bankBill.getString("accountbank") + "|" + bankBill.getString("currency") + "|"
                    + bankBill.getBoolean("istranspay") + "|" + bankBill.getBoolean("islinkpay") + "|" + bankBill.getString("businesstype");
            batches.computeIfAbsent(key, k -> new ArrayList<>()).add(bankBill);
        }
        List<IEBService<List<SyncStatusInfo>>> services = new ArrayList<>(batches.size());
        for (List<DynamicObject> batch : batches.values()) {
            services.add(new BankPayService(batch, isBankPay));
        }
        // Every batch service shares the one executor built for EBOperateTypeEnum.PAY.
        return new EBServiceBatchExecutor<>(services, getEBServiceExecutor(EBOperateTypeEnum.PAY));
    }
}
