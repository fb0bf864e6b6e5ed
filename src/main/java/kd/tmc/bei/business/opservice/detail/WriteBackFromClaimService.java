/*
 * Writes claim results onto bank transaction details (`bei_transdetail_cas`) and undoes them. Each
 * method loads the details by id and then changes their received-bill state. The write-back
 * methods call `AutoMatchHelper.deleteRecedBillEntry`, set the received fields to "received via
 * claim", and add one entry through `setRecedBillEntry`. The cancel methods call the same delete
 * and reset those fields to unreceived, while `cancelWriteBackBillno` only changes `rulename`. The
 * single-bill methods and `cancelWriteBackBillno` save inside a `TX.requiresNew` block; the two
 * batch methods save without opening their own transaction.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 工作流认领回写银行流水
 */
public class WriteBackFromClaimService {
    /**
     * Returns FALSE when `bill` is null or no detail loads; otherwise it updates every loaded
     * detail and returns TRUE after the save.
     */
    public Boolean writeBack(Object[] detailId, DynamicObject bill) {
        if (bill == null) {
            return Boolean.FALSE;
        }

        DynamicObject[] details = TmcDataServiceHelper.load(detailId, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (!EmptyUtil.isEmpty(details)) {
            // One batch number is generated per call and shared by every detail written in it.
            String thisOpnumber = DB.genGlobalLongId() + "";//新生成一个批次号
            for (DynamicObject detail : details) {
                // `deleteRecedBillEntry` runs before `setRecedBillEntry` for each detail; keep
                // that order when editing this loop.
                AutoMatchHelper.deleteRecedBillEntry(detail);

                detail.set("recedbilltype", bill.getDataEntityType().getName());
                detail.set("recedbillnumber", bill.getString("billno"));
                detail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
                detail.set("receredway", ReceredWayEnum.CLAIM.getValue());
                detail.set("isreced", "1");

                BigDecimal amt = BigDecimal.ZERO;
                String direction = "";
                // Only a `cas_recbill` bill takes the credit amount with direction "rec"; any
                // other bill type takes the debit amount with direction "pay".
                if ("cas_recbill".equals(bill.getDataEntityType().getName())) {
                    amt = detail.getBigDecimal("creditamount");
                    direction = "rec";
                } else {
                    amt = detail.getBigDecimal("debitamount");
                    direction = "pay";
                }
                // The bill id, amount, batch number and direction vary per call, while `0L` and ""
                // are always passed as fixed arguments.
                AutoMatchHelper.setRecedBillEntry(detail, bill.getDataEntityType().getName(), bill.getString("billno"), bill.getLong("id"), 0L, "", amt, thisOpnumber, direction);
            }
            // The save commits in its own new transaction, and try-with-resources closes the
            // handle.
            try (TXHandle tx = TX.requiresNew()) {
                TmcDataServiceHelper.save(details);
            }
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * The map is keyed by detail id, and each value map must supply `recedbilltype`,
     * `recedbillnumber` and a Long `billId`. A null or empty map returns at once.
     */
    public void writeBackBatch(Map<Long, Map<String, Object>> map) {
        if (map == null || map.size() == 0) {
            return;
        }

        List<Long> ids = map.keySet().stream().collect(Collectors.toList());

        DynamicObject[] details = TmcDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (!EmptyUtil.isEmpty(details)) {
            String thisOpnumber = DB.genGlobalLongId() + "";//新生成一个批次号
            for (DynamicObject detail : details) {
                AutoMatchHelper.deleteRecedBillEntry(detail);

                // The lookup uses `detail.getLong("id")`, so every loaded detail's id must be a
                // key, or the chained `get` throws.
                detail.set("recedbilltype", map.get(detail.getLong("id")).get("recedbilltype"));
                detail.set("recedbillnumber", map.get(detail.getLong("id")).get("recedbillnumber"));
                detail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
                detail.set("receredway", ReceredWayEnum.CLAIM.getValue());
                detail.set("isreced", "1");

                BigDecimal amt = BigDecimal.ZERO;
                String direction = "";
                // Same branching as `writeBack`, but keyed on the type string from the map, so
                // only "cas_recbill" selects the credit side.
                if ("cas_recbill".equals(map.get(detail.getLong("id")).get("recedbilltype"))) {
                    amt = detail.getBigDecimal("creditamount");
                    direction = "rec";
                } else {
                    amt = detail.getBigDecimal("debitamount");
                    direction = "pay";
                }
                AutoMatchHelper.setRecedBillEntry(detail, (String) map.get(detail.getLong("id")).get("recedbilltype"), (String) map.get(detail.getLong("id")).get("recedbillnumber"), (Long) map.get(detail.getLong("id")).get("billId"), 0L, "", amt, thisOpnumber, direction);
            }

            // No new transaction is opened here, unlike `writeBack`.
            TmcDataServiceHelper.save(details);
        }
    }

    /**
     * Resets the loaded details to unreceived: type and number become empty, way becomes null,
     * `isreced` becomes "0". Null or empty loads return without saving.
     */
    public void cancelWriteBackBatch(Object[] detailIds) {
        DynamicObject[] details =
                TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (details == null || details.length == 0) {
            return;
        }
        for (DynamicObject detail : details) {
            AutoMatchHelper.deleteRecedBillEntry(detail);
            detail.set("recedbilltype", "");
            detail.set("recedbillnumber", "");
            detail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
            detail.set("receredway", null);
            detail.set("isreced", "0");
        }

        TmcDataServiceHelper.save(details);
    }

    /**
     * Resets fields the same way as `cancelWriteBackBatch`, but returns FALSE for a null bill or
     * nothing loaded, and saves in a new transaction.
     */
    public Boolean cancelWriteBack(Object[] detailId, DynamicObject bill) {
        if (bill == null) {
            return Boolean.FALSE;
        }

        DynamicObject[] details = TmcDataServiceHelper.load(detailId, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (!EmptyUtil.isEmpty(details)) {

            for (DynamicObject detail : details) {
                AutoMatchHelper.deleteRecedBillEntry(detail);

                detail.set("recedbilltype", "");
                detail.set("recedbillnumber", "");
                detail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
                detail.set("receredway", null);
                detail.set("isreced", "0");
            }
            try (TXHandle tx = TX.requiresNew()) {
                TmcDataServiceHelper.save(details);
            }
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Sets each detail's `rulename` from the map value for its id. The lookup key comes from
     * `getLong`, so the map's keys must be Long values to match; a key stored as another type
     * leaves `rulename` null.
     */
    public Boolean cancelWriteBackBillno(Map<Object, String> detailIdRuleName) {
        if (detailIdRuleName == null || detailIdRuleName.size() == 0) {
            return Boolean.FALSE;
        }
        DynamicObject[] details = TmcDataServiceHelper.load(detailIdRuleName.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (!EmptyUtil.isEmpty(details)) {
            for (DynamicObject detail : details) {
                detail.set("rulename", detailIdRuleName.get(detail.getLong("id")));
            }
            try (TXHandle tx = TX.requiresNew()) {
                TmcDataServiceHelper.save(details);
            }
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
}
