// Stand-in for the SDK's receipt/payment rule match: matches details against the cas_recpayrule rules of the store.
package kd.sdk.tmc.bei.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.SingleTaskContext;

/**
 * A rule (cas_recpayrule) has biztype "rec" or "pay", enable "1", the orgs it applies to in its
 * org_entry rows (u_org; none means every org), and its entry rows (entryentity) in order, each
 * with e_rulesname, e_handlescheme ("rule" to enter a bill, "claim" to notify a claim) and an
 * optional data filter e_datafilter_TAG, a conversion rule condition as rule entry reads it
 * ({"filterCondition": {"filterRow": [{"fieldName", "compareType", "value"}]}, "expression": ...})
 * that must hold on the detail. A receipt detail (credit amount not zero) is matched against "rec" rules, others
 * against "pay" rules; the rules of the detail's company come before the rules of every org, and
 * the first entry row that holds wins.
 */
public class RecPayRuleMatchUtil {

    /** The rule entry each detail matches, whatever its handling scheme; details matching none are left out. */
    public static List<MatchResultBean> match(Object[] ids) {
        return match(ids, null);
    }

    /** The claim-notice rule entry each detail matches; details matching none are left out. */
    public static List<MatchResultBean> matchNoticeClaim(Object[] ids) {
        return match(ids, "claim");
    }

    private static List<MatchResultBean> match(Object[] ids, String scheme) {
        List<MatchResultBean> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject detail = MemStore.get().findById(DynamicObject.toLong(id));
            if (detail == null) {
                continue;
            }
            String bizType = detail.getBigDecimal("creditamount").signum() != 0 ? "rec" : "pay";
            long company = DynamicObject.toLong(detail.get("company"));
            DynamicObject entry = firstEntry(detail, rules(bizType, company, false), scheme);
            if (entry == null) {
                entry = firstEntry(detail, rules(bizType, company, true), scheme);
            }
            if (entry != null) {
                result.add(new MatchResultBean(id, entry.getPkValue(), entry.getString("e_rulesname")));
            }
        }
        return result;
    }

    /** The enabled rules of the type for the company, or those for every org. */
    private static List<DynamicObject> rules(String bizType, long company, boolean allOrgs) {
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : MemStore.get().records("cas_recpayrule")) {
            if (!bizType.equals(rule.getString("biztype")) || !rule.getBoolean("enable")) {
                continue;
            }
            boolean forCompany = false;
            boolean anyOrg = false;
            for (DynamicObject org : rows(rule, "org_entry")) {
                long orgId = DynamicObject.toLong(org.get("u_org"));
                anyOrg = anyOrg || orgId != 0L;
                forCompany = forCompany || orgId != 0L && orgId == company;
            }
            if (allOrgs ? !anyOrg : forCompany) {
                rules.add(rule);
            }
        }
        return rules;
    }

    private static DynamicObject firstEntry(DynamicObject detail, List<DynamicObject> rules, String scheme) {
        for (DynamicObject rule : rules) {
            for (DynamicObject entry : rows(rule, "entryentity")) {
                if ((scheme == null || scheme.equals(entry.getString("e_handlescheme")))
                        && holds(detail, entry.getString("e_datafilter_TAG"))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The entry rows of a held rule, read without adding an empty collection to it. */
    private static List<DynamicObject> rows(DynamicObject rule, String entry) {
        Object rows = rule.get(entry);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<>();
    }

    /** The entry's filter, saved as a conversion rule condition, evaluated on the detail as rule entry does. */
    private static boolean holds(DynamicObject detail, String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        CRCondition condition = JSON.parseObject(filter, CRCondition.class);
        String formula = condition.buildFullFormula(EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        return formula.isEmpty() || new FormulaGetHandle<>(new SingleTaskContext(), formula, Boolean.FALSE).GetVchFldValue(null, detail, null);
    }
}
