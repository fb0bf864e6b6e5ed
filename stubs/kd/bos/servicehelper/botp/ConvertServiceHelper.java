// Stand-in for the platform's bill conversion: pushes source records into new target bills by a conversion rule of the store, links them and writes back to the sources when the bills are saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemStore;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A rule is a "botp_convertrule" record: {source, target, fieldmap: [{source | value, target}],
 * writeback: [{field, value}]}. A fieldmap target "entry.x" is the field x of the first row of the
 * entry "entry". The links, kept when a pushed bill is saved, are the tracker's "botp_link" records
 * {srcentity (the entity pushed), srcid, tarentity, tarid}, with the rule's id.
 */
public class ConvertServiceHelper {

    /**
     * New target bills, not saved, one per source: ids given, fields mapped, numbered by the target's
     * code rule where the mapping gives no number. An empty rule id takes the first rule from the
     * source entity to the target, else the first from another view of its table.
     */
    public static DynamicObject[] push(String sourceEntity, DynamicObject[] sources, String targetEntity, String ruleId) {
        DynamicObject rule = findRule(sourceEntity, targetEntity, ruleId);
        if (rule == null) {
            throw new KDBizException(String.format("No conversion rule from %s to %s.", sourceEntity, targetEntity));
        }
        List<DynamicObject> bills = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            bill.setPkValue(MemStore.get().nextId());
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                Object value = map.containsProperty("source") ? source.get(map.getString("source"))
                        : map.get("value");
                setValue(bill, map.getString("target"), value);
            }
            if (bill.getString("billno").isEmpty()) {
                String number = CodeRuleServiceHelper.getNumber(targetEntity, bill, null);
                if (number != null) {
                    bill.set("billno", number);
                }
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_link");
            link.set("srcentity", sourceEntity);
            link.set("srcid", DynamicObject.toLong(source.getPkValue()));
            link.set("tarentity", targetEntity);
            link.set("tarid", bill.getPkValue());
            link.set("ruleid", rule.getPkValue());
            pending().put(DynamicObject.toLong(bill.getPkValue()), link);
            bills.add(bill);
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** After a pushed bill is first saved: its link is kept and the rule's write-back done on the source. */
    public static void afterSave(DynamicObject bill) {
        DynamicObject link = pending().remove(DynamicObject.toLong(bill.getPkValue()));
        if (link == null) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{link});
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(link.get("ruleid"), "botp_convertrule");
        DynamicObject source = BusinessDataServiceHelper.loadSingle(link.get("srcid"), link.getString("srcentity"));
        if (rule == null || source == null || rule.getDynamicObjectCollection("writeback").isEmpty()) {
            return;
        }
        for (DynamicObject write : rule.getDynamicObjectCollection("writeback")) {
            source.set(write.getString("field"), write.get("value"));
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
    }

    /** The links of pushed bills not yet saved, by bill id. */
    @SuppressWarnings("unchecked")
    private static Map<Long, DynamicObject> pending() {
        MemStore store = MemStore.get();
        synchronized (store) {
            if (store.section("botp_pending") == null) {
                store.putSection("botp_pending", new HashMap<Long, DynamicObject>());
            }
            return (Map<Long, DynamicObject>) store.section("botp_pending");
        }
    }

    private static DynamicObject findRule(String sourceEntity, String targetEntity, String ruleId) {
        if (ruleId != null && !ruleId.trim().isEmpty()) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId.trim(), "botp_convertrule");
            return rule != null && targetEntity.equals(rule.getString("target")) ? rule : null;
        }
        String base = MemStore.get().base(sourceEntity);
        DynamicObject sameTable = null;
        for (DynamicObject rule : BusinessDataServiceHelper.load("botp_convertrule", null,
                new QFilter[]{new QFilter("target", "=", targetEntity)})) {
            if (sourceEntity.equals(rule.getString("source"))) {
                return rule;
            }
            if (sameTable == null && base.equals(MemStore.get().base(rule.getString("source")))) {
                sameTable = rule;
            }
        }
        return sameTable;
    }

    private static void setValue(DynamicObject bill, String target, Object value) {
        int dot = target.indexOf('.');
        if (dot < 0) {
            bill.set(target, value);
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(target.substring(0, dot));
        // Every entry target lands on one first row, unlike the platform's conversion, which maps
        // source entry rows to target rows.
        DynamicObject row = rows.isEmpty() ? rows.addNew() : rows.get(0);
        row.set(target.substring(dot + 1), value);
    }
}
