// Stand-in for the SDK's rec/pay rule match: matches details against the cas_recpayrule rules in the store.
package kd.sdk.tmc.bei.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A detail is a receipt ("rec") where its credit amount is not zero, else a payment ("pay"). Its rules
 * are the enabled cas_recpayrule records of that biztype whose org_entry names the detail's company,
 * then those with no org. The first entry (in order) with the asked handling scheme whose data filter
 * holds for the detail is its match. e_datafilter_TAG, where set, is
 * {"filterRow": [{"fieldName": "oppunit", "compareType": "=", "value": "..."}]}: every row must hold
 * (compareType: =, !=, >, >=, <, <=, in, like...).
 */
public class RecPayRuleMatchUtil {

    /** The matches of the details for the claim notice scheme ("claim"); details that match none are left out. */
    public static List<MatchResultBean> matchNoticeClaim(Object[] detailIds) {
        return match(detailIds, "claim");
    }

    private static List<MatchResultBean> match(Object[] detailIds, String scheme) {
        List<MatchResultBean> result = new ArrayList<>();
        for (Object id : detailIds) {
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(id, "bei_transdetail_cas");
            if (detail == null) {
                continue;
            }
            String type = detail.getBigDecimal("creditamount").signum() != 0 ? "rec" : "pay";
            QFilter common = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1"));
            List<DynamicObject> rules = new ArrayList<>();
            rules.addAll(List.of(BusinessDataServiceHelper.load("cas_recpayrule", "id",
                    new QFilter[]{common, new QFilter("org_entry.u_org", "=", detail.get("company"))})));
            rules.addAll(List.of(BusinessDataServiceHelper.load("cas_recpayrule", "id",
                    new QFilter[]{common, QFilter.isNull("org_entry.u_org")})));
            MatchResultBean bean = null;
            for (int i = 0; i < rules.size() && bean == null; i++) {
                for (DynamicObject entry : rules.get(i).getDynamicObjectCollection("entryentity")) {
                    if (scheme.equals(entry.getString("e_handlescheme")) && holds(entry.getString("e_datafilter_TAG"), detail)) {
                        bean = new MatchResultBean(detail.getPkValue(), rules.get(i).getPkValue(), entry.getPkValue(), entry.getString("e_rulesname"));
                        break;
                    }
                }
            }
            if (bean != null) {
                result.add(bean);
            }
        }
        return result;
    }

    private static boolean holds(String filter, DynamicObject detail) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        JSONArray rows = JSON.parseObject(filter).getJSONArray("filterRow");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Object value = row.get("value") instanceof JSONArray ? row.getJSONArray("value").toArray() : row.get("value");
            QFilter f = new QFilter(row.getString("fieldName"), row.getString("compareType"), value);
            if (!f.test(path -> MemQuery.navigate(detail, path))) {
                return false;
            }
        }
        return true;
    }
}
