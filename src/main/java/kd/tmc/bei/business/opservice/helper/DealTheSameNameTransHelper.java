/*
 * When a matching rule is cancelled for a pay or receive bill, this code undoes the links between
 * same-name bank transaction details and business bills. dealCancleRuleSameNameTrans loads the
 * details for the bill's direction. filterTheSameNameTrans keeps only those that
 * TransDetailHelper.updateSynonym flags and whose counterparty account belongs to the same company
 * as the own account. For each kept detail, the downstream bills are traced back to their source
 * details in both directions. updateDetail resets accounted details to pending and saves them.
 * Details of the opposite direction are collected, and deleteOtherDetailCasBill then deletes the
 * pay or receive bills generated from them that are still in saved state.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DealTheSameNameTransHelper {

    private static Log logger = LogFactory.getLog(DealTheSameNameTransHelper.class);

    /**
     * These are the bill types whose generated bills deleteOtherDetailCasBill may delete.
     */
    private static final Set<String>        PAY_REC_BILL_TYPE = Stream.of("cas_paybill", "cas_recbill").collect(Collectors.toSet());

    /**
     * 取消匹配规则时处理重名交易与付款单/收款单的关系
     * @param cas_bei_Details 银行交易明细和付款单的关联关系
     * @param entityName 业务单据实体编码
     */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> cas_bei_Details, String entityName) {

        String botpDetailEntityName = "";//明细实体编码
        String otherBotpDetailEntityName = "";//另一方向的明细实体编码
        // Any entityName other than cas_paybill, compared ignoring case, is handled as a receive
        // bill. For example, "cas_recbill" gives this direction bei_intelrec and the other
        // direction bei_intelpay.
        if("cas_paybill".equalsIgnoreCase(entityName)) {
            //付款单
            botpDetailEntityName = "bei_intelpay";
            otherBotpDetailEntityName = "bei_intelrec";
        }else {
            //收款单
            botpDetailEntityName = "bei_intelrec";
            otherBotpDetailEntityName = "bei_intelpay";
        }

        //加载关联的交易明细
        List<Long> detailIds = cas_bei_Details.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // The ids come from the "id" of each passed relation object and are loaded as details of
        // this direction.
        DynamicObject[] thisDetails = BusinessDataServiceHelper.load(detailIds.toArray(),
                MetadataServiceHelper.getDataEntityType(botpDetailEntityName));

        //过滤出重名交易
        Set<DynamicObject> filterThisDetails = filterTheSameNameTrans(thisDetails);
        // filterTheSameNameTrans returns null instead of an empty set, and this check covers both.
        if(CollectionUtils.isEmpty(filterThisDetails)){
            return;
        }

        //查找明细的下游单据
        Set<Long> allotherdetailIds = new HashSet<>();
        for (DynamicObject thisDetail : filterThisDetails) {
            // Targets are looked up one detail at a time. A detail with no targets is skipped and
            // the remaining details are still processed.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(botpDetailEntityName, new Long[] {(Long) thisDetail.getPkValue()});
            if(CollectionUtils.isEmpty(targetBills)){
                continue;
            }

            // Target ids from every target entity are merged into one set, while only the first
            // key supplies the entity name used for the source lookups below.
            Set<Long> bizBillIds = targetBills.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection :: stream).collect(Collectors.toSet());
            String targetEntityName = targetBills.keySet().stream().findFirst().orElseGet(() -> {return null;});

            //找出关联的付款/收款业务单据对应的交易明细
            for (Long bizBillId : bizBillIds) {
                //该付款/收款单关联的本方向明细
                Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill(bizBillId, targetEntityName, botpDetailEntityName);
                // Same-direction details are only reset. Their bills are not queued for deletion.
                if(!CollectionUtils.isEmpty(detailSet)){
                    //取消本方向明细的关联
                    updateDetail(detailSet, botpDetailEntityName);
                }

                //该付款/收款单关联的另一方向明细
                Set<Long> otherDetailSet = CasBotpHelper.getSrcBillByDestBill(bizBillId, targetEntityName, otherBotpDetailEntityName);
                if(!CollectionUtils.isEmpty(otherDetailSet)){
                    //取消另一方向明细的关联
                    updateDetail(otherDetailSet, otherBotpDetailEntityName);
                    // Only other-direction detail ids are gathered. They drive the bill deletion
                    // after the loop.
                    allotherdetailIds.addAll(otherDetailSet);
                }
            }
        }

        //删除另一方向明细关联的付款/收款单
        try(TXHandle requiresNew = TX.requiresNew()){
            // Deletion runs in a new transaction of its own, separate from the caller's and from
            // the saves done in updateDetail.
            deleteOtherDetailCasBill(otherBotpDetailEntityName, allotherdetailIds);
        }
    }

    /**
     * 删除明细关联生成的付款/收款单
     * @param otherBotpDetailEntityName 明细实体编码
     * @param allotherdetailIds 明细id列表
     */
    private static void deleteOtherDetailCasBill(String otherBotpDetailEntityName, Set<Long> allotherdetailIds) {
        // An empty id set leaves nothing to delete.
        if( allotherdetailIds.size() > 0 ) {
            // The query yields one row per received-bill entry whose bill type is cas_paybill or
            // cas_recbill.
            QFilter filter = new QFilter("id", "in", allotherdetailIds)
                    .and("recedbillentry.e_recedbilltype", "in", PAY_REC_BILL_TYPE);
            DynamicObjectCollection otherDetailRecedEntryList = QueryServiceHelper.query(
                    otherBotpDetailEntityName,
                    "id,recedbillentry.e_recedbillid,recedbillentry.e_recedbilltype",
                    filter.toArray()
            );
            if(CollectionUtils.isEmpty(otherDetailRecedEntryList)) return;
            //根据单据类型分组为了调用删除操作
            Map<String, List<DynamicObject>> needDelRecedDetails = otherDetailRecedEntryList.stream()
                    .collect(Collectors.groupingBy(r -> r.getString("recedbillentry.e_recedbilltype")));
            //按单据类型循环删除
            for (Map.Entry<String, List<DynamicObject>> recedBillEntry : needDelRecedDetails.entrySet()) {
                // Rows are grouped by bill type, so each deletework call targets a single entity.
                String recedBillType = recedBillEntry.getKey();
                Set<Long> recedIds = recedBillEntry.getValue().stream()
                        .map(r -> r.getLong("recedbillentry.e_recedbillid"))
                        .collect(Collectors.toSet());
                //只删除暂存状态的单据
                QFilter recedFilter = new QFilter("id", "in", recedIds)
                        .and("billstatus", "=", BillStatusEnum.SAVE.getValue());
                // Only bills still in SAVE status are selected. Bills in any other status stay in
                // place and keep their links.
                DynamicObjectCollection recedBills = QueryServiceHelper.query(
                        recedBillType,
                        "id,billstatus",
                        recedFilter.toArray()
                );
                if(EmptyUtil.isNoEmpty(recedBills)) {
                    // The whole id batch for one bill type goes to a single deletework call. The
                    // operation result is not inspected.
                    Long[] ids = recedBills.stream().map(d -> d.getLong("id")).toArray(Long[] :: new);
                    //需要调用删除操作的单据
                    OperationServiceHelper.executeOperate("deletework", recedBillType, ids,
                            OperateOption.create());
                }
            }
        }
    }


    /**
     * 取消明细与付款/收款单的关联
     * @param detailSet 明细id列表
     * @param entityName 明细实体编码
     */
    private static void updateDetail(Set<Long> detailSet, String entityName)
    {
        // All given ids are loaded and all of them are saved, but only details whose receredtype
        // is ACCOUNTED are changed.
        DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(
                detailSet.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));

        //已入账的明细重置为待处理
        Arrays.stream(thisSrcDetails).filter(o -> ReceredtypeEnum.ACCOUNTED.getValue().equals(o.getString("receredtype"))).forEach(v -> {
            // The entry is returned to pending. Its received flag, bill type, bill number and way
            // are cleared, and its received-bill entry rows are removed so no link to the bill
            // remains.
            v.set("receredtype", ReceredtypeEnum.Pending.getValue());
            v.set("isreced", "0");
            v.set("recedbilltype", null);
            v.set("recedbillnumber", null);
            v.set("receredway", null);
            //删除明细与付款单关联的记录
            AutoMatchHelper.deleteRecedBillEntry(v);
        });
        // The save runs in a new transaction of its own.
        try(TXHandle requiresNew = TX.requiresNew()){
            SaveServiceHelper.save(thisSrcDetails);
        }
    }

    /**
     * 过滤重名交易
     * @param thisSrcDetail 明细列表
     * @return 重名交易明细
     */
    private static Set<DynamicObject> filterTheSameNameTrans(DynamicObject[] thisSrcDetail){
        //找到重名交易
        Set<DynamicObject> sameNameTransList = Arrays.stream(thisSrcDetail)
                .filter(detail -> TransDetailHelper.updateSynonym(detail,
                        detail.getDynamicObject("accountbank"),
                        detail.getDynamicObject("company"))).collect(Collectors.toSet());
        // Each early exit returns null, not an empty set.
        if(CollectionUtils.isEmpty(sameNameTransList)){
            return  null;
        }
        Set<DynamicObject> dynamicObjects = sameNameTransList.stream()
                .filter(e -> EmptyUtil.isNoEmpty(e.getString("oppbanknumber")))
                .collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return  null;
        }

        DynamicObjectCollection acctDynamics = QueryServiceHelper.query(
                "bd_accountbanks",
                "id,bankaccountnumber,company.id",
                    new QFilter[]{
                            new QFilter(
                                    "bankaccountnumber", "in",dynamicObjects.stream()
                                    .map(a -> a.getString("oppbanknumber")).collect(Collectors.toSet()))}
        );
        Map<String,Long> map = new HashMap<>(dynamicObjects.size());
        // Maps counterparty account number to company id. If a number appears on several account
        // rows, the last row read wins.
        acctDynamics.forEach(e -> map.put(e.getString("bankaccountnumber"),e.getLong("company.id"))
        );

        // The own accounts are looked up by the id of each detail's accountbank.
        DynamicObjectCollection thisAccts = QueryServiceHelper.query(
                "bd_accountbanks",
                "id,bankaccountnumber,company.id",
                new QFilter[]{
                        new QFilter(
                                "id", "in",dynamicObjects.stream()
                                .map(a -> a.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet()))}
        );

        if(CollectionUtils.isEmpty(thisAccts)){
            return  null;
        }
        Map<Long,Long> thisMaps = new HashMap<>(thisAccts.size());
        thisAccts.forEach(e -> thisMaps.put(e.getLong("id"),e.getLong("company.id")));
        //对方账号和本方账号属于同一公司
        return dynamicObjects.stream().filter(
                e -> map.get(e.getString("oppbanknumber")) != null
                        && map.get(e.getString("oppbanknumber"))
                            .equals(thisMaps.get(e.getDynamicObject("accountbank").getLong("id")))
        ).collect(Collectors.toSet());
    }
}
