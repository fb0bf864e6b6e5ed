/*
 * Asks the bank-enterprise service for the payment status of the selected bills and reports each
 * bill as a success or a failure. process reloads the bills through
 * AbstractCommitBeOpService.reload and sends them to queryPay in one batch. Each bank bill id that
 * has a non-success result gets one error. Every reloaded bill whose primary key is not among
 * those failed ids counts as a success.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 同步付款状态操作：按字段列表加载单据，向银行查询付款结果，并将每张单据的查询结果写入操作结果
 */
public abstract class AbstractQueryOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> lst = super.getSelector();
        lst.add("id");
        lst.add("sourcebillid");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if (dataEntities.length == 0) {
            return;
        }
        // Reuses the commit operation's reload, so the same rule applies: the bills are read fresh
        // by primary key using this class's selector.
        DynamicObject[] bills = AbstractCommitBeOpService.reload(dataEntities, getSelector());
        // 手工同步为实时查询，结果即时同步到业务单据
        List<EBResult> results = EBServiceFacadeFactory.getBankService().queryPay(Arrays.asList(bills), true);
        // The insertion-ordered set makes sure a bank bill id that appears in several failed
        // results produces only one error, the first one.
        Set<Object> failedIds = new LinkedHashSet<>();
        for (EBResult result : results) {
            // A failed result stops later failures for the same bank bill id from adding more
            // errors.
            if (result.getStatusCode() == EBResultStatusCode.SUCCESS || failedIds.contains(result.getBankBillId())) {
                continue;
            }
            failedIds.add(result.getBankBillId());
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, result.getBankBillId());
            errorInfo.setMessage(result.getErrMsg());
            operationResult.addErrorInfo(errorInfo);
            operationResult.setSuccess(false);
        }
        for (DynamicObject bill : bills) {
            // Compares the bill primary key with the bank bill ids from the results. A bill that
            // had no result at all is therefore counted as a success.
            if (!failedIds.contains(bill.getPkValue())) {
                operationResult.getSuccessPkIds().add(bill.getPkValue());
            }
        }
    }
}
