/*
 * Sends bank payment bills to the bank-enterprise service and records, for each bill, whether the
 * bank accepted it. process reloads the selected bills with the fields from getSelector and passes
 * them to pay in one batch. It then indexes the returned results by bank bill id and by payment
 * entry id. Each bill is matched through the ids its subclass supplies from getMatchId, and
 * getSrcBillNo gives the bill number shown in error messages.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 提交银企操作：按字段列表加载单据，交银企服务付款，并将每张单据的银行结果写入操作结果
 */
public abstract class AbstractCommitBeOpService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(AbstractCommitBeOpService.class);

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list. These fields are loaded by reload and carried into pay,
        // so a field missing here is not on the bills the bank service receives.
        List<String> lst = super.getSelector();
        lst.add("id");
        lst.add("billno");
        lst.add("billstatus");
        lst.add("company");
        lst.add("accountbank");
        lst.add("currency");
        lst.add("sourcebillid");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Returns early on an empty selection, because reload and the log line both read
        // dataEntities[0].
        if (dataEntities.length == 0) {
            return;
        }
        // The bills sent to the bank come from a fresh load by primary key, not from the in-memory
        // entities the operation received.
        DynamicObject[] bills = reload(dataEntities, getSelector());
        logger.info("提交银企：" + dataEntities[0].getDataEntityType().getName()
                + Arrays.toString(Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray()));
        // The second argument is passed as true on every call from this class.
        List<SyncStatusInfo> results = EBServiceFacadeFactory.getBankService().pay(Arrays.asList(bills), true);
        // 银行结果按单据id及分录id索引
        Map<String, SyncStatusInfo> resultMap = new HashMap<>(results.size());
        // A result can be reached by its bank bill id or by any payment entry id in its detail
        // list. For a bank bill id, putIfAbsent keeps the first result seen. For an entry id, put
        // lets a later result replace an earlier one with the same key.
        for (SyncStatusInfo result : results) {
            if (result.getBankBillId() != null) {
                resultMap.putIfAbsent(result.getBankBillId().toString(), result);
            }
            if (result.getDetailList() != null) {
                for (SyncStatusDetail detail : result.getDetailList()) {
                    if (detail.getPayBillEntryId() != null) {
                        resultMap.put(detail.getPayBillEntryId().toString(), result);
                    }
                }
            }
        }
        for (DynamicObject bill : bills) {
            String errMsg = null;
            boolean answered = false;
            for (String matchId : getMatchId(bill)) {
                // Looks up each match id first. If the id has no entry, the result stored under
                // the bill's own primary key is used. Example: match ids ["11","12"] with only key
                // "900" (the bill pk) present means both lookups return the result for "900".
                SyncStatusInfo result = resultMap.getOrDefault(matchId, resultMap.get(bill.getPkValue().toString()));
                if (result == null) {
                    continue;
                }
                answered = true;
                // Only the first failure message is kept. If the bank gave an empty message, the
                // status code's text is used instead.
                if (result.getStatusCode() != EBResultStatusCode.SUCCESS && errMsg == null) {
                    errMsg = EmptyUtil.isEmpty(result.getErrMsg()) ? String.valueOf(result.getStatusCode()) : result.getErrMsg();
                }
            }
            // A bill that no match id, and not its own pk, could find in the results is treated as
            // failed with a fixed message.
            if (!answered) {
                errMsg = ResManager.loadKDString("银行未返回付款结果。", "AbstractCommitBeOpService_0", "tmc-bei-business");
            }
            if (errMsg == null) {
                operationResult.getSuccessPkIds().add(bill.getPkValue());
                continue;
            }
            // Uses the source bill number when the subclass returns one, and otherwise falls back
            // to the bill's own billno.
            String billNo = getSrcBillNo(bill);
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("单据%1$s提交银企失败：%2$s", "AbstractCommitBeOpService_1",
                    "tmc-bei-business"), EmptyUtil.isEmpty(billNo) ? bill.getString("billno") : billNo, errMsg));
            operationResult.addErrorInfo(errorInfo);
            // A single failed bill marks the whole operation unsuccessful. The bills that
            // succeeded are still listed in the success ids.
            operationResult.setSuccess(false);
        }
    }

    /**
     * 按字段列表重新加载单据，取数据库中的最新状态
     */
    protected static DynamicObject[] reload(DynamicObject[] dataEntities, List<String> selector) {
        // Requires a non-empty array whose entries all share the first entry's entity type,
        // because the entity name is taken from index 0. The selector list becomes the
        // comma-separated field list of the load.
        Object[] ids = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        return BusinessDataServiceHelper.load(dataEntities[0].getDataEntityType().getName(), String.join(",", selector),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 银行结果的匹配标识
     */
    protected abstract List<String> getMatchId(DynamicObject bankPayBill);

    /**
     * 提示信息中的源单编号
     */
    protected abstract String getSrcBillNo(DynamicObject bankPayBill);
}
