/*
 * Looks up upstream and downstream bills in the bill-tracking relations for one bill id. When no
 * bill of the requested entity is linked, it returns an empty set. getBotpRtansDetails merges the
 * source bills of four transaction detail entities into one set.
 */
package kd.tmc.bei.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据转换关系查询：交易明细与由其生成的业务单据之间的上下游关系
 */
public class CasBotpHelper {

    /** 交易明细的各个实体 */
    private static final List<String> DETAIL_ENTITIES = Arrays.asList("bei_transdetail", "bei_transdetail_cas",
            "bei_intelpay", "bei_intelrec");

    /**
     * 源单生成的指定类型下游单据
     */
    public static Set<Long> getDestBillBySrcBill(Long srcBillId, String srcEntity, String destEntity) {
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcBillId});
        // A missing entity key gives a new empty set, never null.
        return targets.containsKey(destEntity) ? targets.get(destEntity) : new HashSet<>();
    }

    /**
     * 生成下游单据的指定类型源单
     */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntity, String srcEntity) {
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destBillId});
        // Same null-free lookup as above, in the source direction.
        return sources.containsKey(srcEntity) ? sources.get(srcEntity) : new HashSet<>();
    }

    /**
     * 生成该业务单据的交易明细
     */
    public static Set<Long> getBotpRtansDetails(Long billId, String billType) {
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{billId});
        Set<Long> detailIds = new HashSet<>();
        // Ids from all four detail entities are merged, and duplicates collapse in the set.
        for (String detailEntity : DETAIL_ENTITIES) {
            if (sources.containsKey(detailEntity)) {
                detailIds.addAll(sources.get(detailEntity));
            }
        }
        return detailIds;
    }
}
