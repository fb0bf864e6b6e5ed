/*
 * Forces a fresh bank check on bills that are being sent back or paid again, but only for
 * companies whose BEI application parameter "bei016" is on. Audited bills that carry no
 * update-state flag go to a forced bank payment query. After the query, their pay status is read
 * again from the database through the subclass's getPayStatusField. A bill is rejected if the
 * query failed for it or if its status moved outside the two accepted values. Every other bill
 * triggers a forced, synchronous download of transaction details. For bei_bankpaybill, a
 * suspect-repeat check then runs against bei_transdetail, and bills under control for the current
 * operation are rejected.
 */
package kd.tmc.bei.business.validate.forcequery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public abstract class AbstractForceQueryValidator extends AbstractTmcBizOppValidator {

    private static Log logger = LogFactory.getLog(AbstractForceQueryValidator.class);

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Distinct company ids, so the parameter is read once per company rather than once per
        // bill. Every bill must have a company set, because getDynamicObject("company") is
        // dereferenced directly.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity()
                .getDynamicObject("company")
                .getLong("id"))
                .collect(Collectors.toSet());
        // 判断是否开启业务重检参数
        Set<Long> needCheckOrgIds = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            boolean isCtrl = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), orgId, "bei016");
            if (isCtrl) {
                needCheckOrgIds.add(orgId);
            }
        }
        // Bills whose company has the parameter off are dropped here and pass with no check at
        // all.
        List<ExtendedDataEntity> needCheckDataEntities = Arrays.stream(dataEntities).filter(s -> needCheckOrgIds.contains(s.getDataEntity()
                .getDynamicObject("company")
                .getLong("id")))
                .collect(Collectors.toList());
        // With no bill left to check, validation ends without adding any error.
        if (needCheckDataEntities.size() > 0) {
            logger.info("强制查询开始：" + this.getOperateKey());
            // The entity type is taken from the first bill and applied to the whole batch.
            String entityName = needCheckDataEntities.get(0).getDataEntity().getDataEntityType().getName();
            List<Long> idList;
            // On pay bills the update-state flag sits on the header, so it can be filtered in
            // memory.
            if ("bei_bankpaybill".equals(entityName)) {
                idList = needCheckDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                        // 排除掉修改状态的付款单
                        .filter(o -> !o.getBoolean("isupdatestate") && BillStatusEnum.AUDIT.getValue()
                                .equals(o.getString("billstatus")))
                        .map(o -> (Long) o.getPkValue())
                        .collect(Collectors.toList());
            } else {
                // On other types the flag sits on entries. Bills with any flagged entry are found
                // by a query and removed. For example, ids [1,2,3] where bill 2 has a flagged
                // entry leave [1,3].
                idList = needCheckDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                        .filter(o -> BillStatusEnum.AUDIT.getValue().equals(o.getString("billstatus")))
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList());
                // 查询存在修改状态分录的单据
                QFilter filter = new QFilter("id", "in", idList);
                filter = filter.and("entrys.isupdatestate", "=", true);
                DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id", filter.toArray());
                List<Long> ids = bills.stream()
                        .map(o -> Long.parseLong(o.get("id").toString()))
                        .collect(Collectors.toList());
                // 在所有重检的ID中移除掉存在修改状态分录的单据ID
                idList.removeAll(ids);
            }
            // Maps a bank bill id to its error message, and holds failures only.
            Map<Long, String> errorInfoMap = new HashMap<>();
            // An empty idList skips the bank query, so errorInfoMap stays empty.
            if (idList.size() > 0) {
                List<DynamicObject> forceQueryDataList = needCheckDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                        .filter(o -> idList.contains(o.getLong("id"))).collect(Collectors.toList());

                // 向银行强制查询付款状态
                List<EBResult> resultList = EBServiceFacadeFactory.getBankService().queryPay(forceQueryDataList, true);
                for (EBResult result : resultList) {
                    if (result.getStatusCode() != EBResultStatusCode.SUCCESS) {
                        // The key comes from getBankBillId and is later matched against each
                        // bill's own id.
                        errorInfoMap.put(result.getBankBillId(), result.getErrMsg());
                    }
                }
            }

            // Status is re-read after queryPay, so it reflects whatever the forced query wrote
            // back.
            DynamicObjectCollection bankBills = QueryServiceHelper.query(entityName, "id," + this.getPayStatusField(),
                    new QFilter[]{new QFilter("id", "in", idList)});
            /*
             * 付款状态不在TF、PS范围内的单据，视为付款状态已发生变化。
             */
            List<String> validStatus = Arrays.asList(BeBillStatusEnum.TF.getValue(),
                    BeBillStatusEnum.PS.getValue());
            // A bill whose status field holds any value other than the two listed ones is flagged
            // as changed.
            Set<Long> patStateUpdateIds = bankBills.stream()
                    .filter(s -> !validStatus.contains(s.getString(this.getPayStatusField())))
                    .map(s -> s.getLong("id"))
                    .collect(Collectors.toSet());
            // Bills left out of idList (not audited, or carrying the update-state flag) appear in
            // neither the error map nor the changed set. They therefore fall through to the
            // download branch and into billIds.
            List<Long> billIds = new ArrayList<>(needCheckDataEntities.size());
            for (ExtendedDataEntity dataEntity : needCheckDataEntities) {
                DynamicObject dataInfo = dataEntity.getDataEntity();
                Long billId = dataInfo.getLong("id");
                // A query error takes precedence over a status change, so this loop gives each
                // bill at most one message.
                if (errorInfoMap.containsKey(billId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("打回或失败重付防重检查不通过：%s",
                            "ForceQueryValidator_0", "tmc-bei-business", new Object[]{errorInfoMap.get(billId)}));
                } else if (patStateUpdateIds.contains(billId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("打回或失败重付防重检查不通过：付款状态发生变化。",
                            "ForceQueryValidator_1", "tmc-bei-business", new Object[]{errorInfoMap.get(billId)}));
                } else {
                    Long currencyId = dataInfo.getDynamicObject("currency").getLong("id");
                    // A null submittime makes downloadTransDetail start at the current date.
                    Date bizDate = dataInfo.getDate("submittime");
                    // The id is added before any download, so a bill still reaches the repeat
                    // check if its download throws.
                    billIds.add(billId);
                    Long bankAcctId;
                    try {
                        // Transfer-up bills download once per distinct entry sub-account. Each
                        // entry must have a subacct.
                        if ("bei_banktransupbill".equals(entityName)) {
                            DynamicObjectCollection entrys = dataInfo.getDynamicObjectCollection("entrys");
                            Set<Long> bankAcctIds = entrys.stream()
                                    .map(s -> ((DynamicObject) s.get("subacct")).getLong("id"))
                                    .collect(Collectors.toSet());
                            for (Long subAcctId : bankAcctIds) {
                                this.downloadTransDetail(subAcctId, bizDate, currencyId);
                            }
                        } else {
                            bankAcctId = dataInfo.getDynamicObject("accountbank").getLong("id");
                            this.downloadTransDetail(bankAcctId, bizDate, currencyId);
                        }
                    } catch (Exception e) {
                        logger.error("打回或失败重付强制下载明细异常", e);
                    }
                }
            }
            // The repeat check runs only for pay bills, and only when at least one bill passed the
            // checks above.
            if ("bei_bankpaybill".equals(entityName) && EmptyUtil.isNoEmpty(billIds)) {
                // 防重重检
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "suspectRepeatService", "suspectRepeatGen", new Object[]{entityName, billIds, null, "bei_transdetail" });

                // The returned map holds a message per bill id, plus an "operateKey" entry that
                // lists the controlled operations.
                Map<Object, Object> controlMap = SuspectRepeatHelper.getControlMessageInfo(new HashSet<>(billIds));
                if (!controlMap.isEmpty()) {
                    for (ExtendedDataEntity dataEntity : needCheckDataEntities
                    ) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        Long pkId = bill.getLong("id");
                        String controlMessage = (String) controlMap.getOrDefault(pkId, null);
                        // 受控的操作
                        List<String> controlList = (List<String>) controlMap.get("operateKey");
                        // A bill is rejected only if it has a control message and the current
                        // operation key is in the controlled list.
                        if (controlMessage != null && controlList != null && controlList.contains(getOperateKey())) {
                            logger.info("严控提示信息：" + controlMessage);
                            this.addErrorMessage(dataEntity, controlMessage);
                        }
                    }
                }
            }
        }

    }

    /**
     * Gives the field name that holds pay status in the subclass's entity. It is used both in the
     * query select and in the status filter.
     */
    protected abstract String getPayStatusField();

    /**
     * Builds a detail query for one bank account, loaded from cache, from the bill's submit date
     * (or today) up to today. Example: a bill submitted three days ago covers those three days
     * through today. The caller ignores the result.
     */
    private TransDetailResult downloadTransDetail(Long bankAcctId, Date bizDate, Long currencyId) {
        DetailQueryInfo queryInfo = new DetailQueryInfo();
        DynamicObject bankAcct = TmcDataServiceHelper.loadSingleFromCache(bankAcctId, "bd_accountbanks");
        queryInfo.setBankAcct(bankAcct);
        queryInfo.setIdList(Collections.singletonList(bankAcct.getLong("id")));
        DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        queryInfo.setCurr(currency);

        // The query's org is the org that TmcAccountHelper derives from the bank account.
        queryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(bankAcct));
        queryInfo.setBeginDate(EmptyUtil.isNoEmpty(bizDate) ? bizDate : DateUtils.getCurrentDate());
        queryInfo.setEndDate(DateUtils.getCurrentDate());
        // A synchronous call, so details are fetched before validation continues.
        queryInfo.setAsyncTask(false);
        queryInfo.setDownloadFromBank(true);//强制从银行下载
        return EBServiceFacadeFactory.getBankService().downTransDetails(queryInfo);
    }
}
