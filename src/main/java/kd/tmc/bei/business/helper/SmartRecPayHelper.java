/*
 * Static helpers that write reconciliation results onto records of the bei_transdetail_cas entity:
 * the reconciliation way, rule name, reconciled type, confirmed amounts and the linked bill entry,
 * plus helpers that clear or set these fields on many records. Most savers wrap
 * SaveServiceHelper.save in a new transaction opened with TX.requiresNew. writeDetail saves
 * without opening one and relies on AutoMatchHelper to replace each record's linked bill entries.
 * The last three methods are pure helpers that trim a comma-separated flag list and union maps or
 * sets of bill ids.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SmartRecPayHelper {

    /**
     * @param id 流水明细id
     * @param receredWay 对账方式
     * @param ruleName 规则名
     */
    public static void saveDetailReceredWayAndRuleNameApi(Object id, String receredWay, String ruleName) {
        // Loads the whole record by primary key so that all other fields survive the save
        // unchanged.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
        entity.set("receredway", receredWay);
        entity.set("rulename", ruleName);
        // The handle is closed when the block ends, after the save returns.
        try(TXHandle tx = TX.requiresNew()){
            SaveServiceHelper.save(new DynamicObject[]{entity});
        }
    }

    /**
     * recInfo maps each detail's primary key to its match result, read under the keys ruleWay,
     * ruleName, way, recedbilltype, recedbillnumber, recedbillid, recedbillentryid, amttype and
     * opnumber.
     */
    public static void writeDetail(HashMap<Long, HashMap<String, Object>> recInfo) {
        List<Long> ids = recInfo.keySet().stream().collect(Collectors.toList());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
        HashMap<Object, DynamicObject> dyMap = getDyMap(dynamicObjects);
        // Nothing is saved when the load found no records.
        if(dyMap == null || dyMap.size() == 0 ){
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Existing linked bill entries are removed first, so after the save each record holds
            // only the entry added below.
            AutoMatchHelper.deleteRecedBillEntry(dynamicObject);
            // Each loaded record is expected to have an entry in recInfo under its primary key.
            HashMap<String, Object> info = recInfo.get(dynamicObject.getPkValue());
            Object receredWay = info.get("ruleWay");
            dynamicObject.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            // Way and rule name are overwritten only when a non-empty value was supplied;
            // otherwise the stored values stay.
            if(EmptyUtil.isNoEmpty(receredWay)){
                dynamicObject.set("receredway", (String)receredWay);
            }
            Object ruleName = info.get("ruleName");
            if(EmptyUtil.isNoEmpty(ruleName)){
                dynamicObject.set("rulename", (String)ruleName);
            }
            BigDecimal amt = BigDecimal.ZERO;
            String type = (String) info.get("way");
            String direction = "";
            // Example: way "pay" with debitamount 100 gives confirmamount 100, unconfirmamount 0
            // and direction "pay". Any other way, null included, takes creditamount and direction
            // "rec".
            if("pay".equals(type)){
                amt = dynamicObject.getBigDecimal("debitamount");
                direction = "pay";
            }else {
                amt = dynamicObject.getBigDecimal("creditamount");
                direction = "rec";
            }
            dynamicObject.set("confirmamount", amt);
            dynamicObject.set("unconfirmamount", BigDecimal.ZERO);
            // The id values must be Long (or null) and the rest String, or the casts throw.
            AutoMatchHelper.setRecedBillEntry(dynamicObject, (String)info.get("recedbilltype"), (String)info.get("recedbillnumber"), (Long)info.get("recedbillid"), (Long)info.get("recedbillentryid"),
                   (String)info.get("amttype"), amt,(String)info.get("opnumber"),direction);
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Keys each record by its primary key; writeDetail uses the result only to test whether the
     * load returned anything.
     */
    private static HashMap<Object, DynamicObject> getDyMap(DynamicObject[] arr) {
        HashMap<Object, DynamicObject> dyMap = new HashMap<>(4);
        for (DynamicObject dynamicObject : arr) {
            dyMap.put(dynamicObject.getPkValue(), dynamicObject);
        }
        return dyMap;
    }

    /**
     * @param id 流水明细id
     * @param receredWay 对账方式
     * @param ruleName 规则名
     */
    public static Boolean saveDetailReceredWayAndRuleNameApiTest(Object id, String receredWay, String ruleName) {
        // Returns true on success and never returns false: any exception marks the new transaction
        // for rollback and is rethrown as a KDBizException carrying the original message.
        try (TXHandle tx = TX.requiresNew()){
            try {
                DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
                entity.set("receredway", receredWay);
                entity.set("rulename", ruleName);
                SaveServiceHelper.save(new DynamicObject[]{entity});
                return true;
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 设置对账方式
     */
    public static void setReceredWay(Object[] idArr, String receredWay){
        // Loads only id, receredway and rulename, sets the given way on every match and clears the
        // rule name; if no ids match, nothing is saved.
        QFilter filter = new QFilter("id","in", idArr);
        DynamicObject[] transDetail = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,receredway,rulename", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(transDetail)){
            return;
        }
        for (DynamicObject detailObj : transDetail) {
            detailObj.set("receredway", receredWay);
            detailObj.set("rulename", null);
        }
        try(TXHandle tx = TX.requiresNew()){
            SaveServiceHelper.save(transDetail);
        }
    }

    /**
     * Clears the reconciliation way on each given record and saves them all in one new
     * transaction.
     */
    public static void saveDetails(DynamicObject[] detailObjs) {
        if(EmptyUtil.isEmpty(detailObjs) || detailObjs.length <= 0){
            return;
        }

        for (DynamicObject detailObj : detailObjs) {
            detailObj.set("receredway", null);
        }
        try(TXHandle tx = TX.requiresNew()){
            SaveServiceHelper.save(detailObjs);
        }
    }

    public static void saveDetail(DynamicObject detailObj) {
        if(EmptyUtil.isEmpty(detailObj)){
            return;
        }
        detailObj.set("receredway", null);
        try(TXHandle tx = TX.requiresNew()){
            SaveServiceHelper.save(new DynamicObject[]{detailObj});
        }
    }

    /**
     * Marks each record as accounted, linked by hand, with the hand-match way and no rule name.
     */
    public static void saveHandLinkDetail(DynamicObject[] arr,String billnos) {
        if(EmptyUtil.isEmpty(arr) || arr.length <= 0){ return; }
        for(DynamicObject detail : arr){
            detail.set("receredtype",ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("ishandlink",true);
            detail.set("receredway", ReceredWayEnum.HANDMATCH.getValue());
            detail.set("rulename", null);
        }
        try(TXHandle tx = TX.requiresNew()){
            SaveServiceHelper.save(arr);
        }

    }

    /**
     * Removes deatilFlag from the comma-separated list bussFlag. Example: bussFlag "a,b,c" and
     * deatilFlag "b" gives ",a,b,c," → ",a,c," → "a,c". An exact match returns null; a null
     * bussFlag or a flag not in the list returns bussFlag unchanged.
     */
    public static String dealBankcheckflag(String deatilFlag, String bussFlag) {
        if(bussFlag != null){
            if(bussFlag.equals(deatilFlag)){
                return null;
            }else if(("," + bussFlag + ",").contains("," + deatilFlag + ",")){
                String result = ("," + bussFlag + ",").replace("," + deatilFlag + ",", ",");
                return result.substring(1, result.length() - 1);
            }
        }
        return bussFlag;
    }
    /**
     * Unions the id sets of both maps per key. Example: new {A:[1]} with target {A:[2], B:[3]}
     * gives {A:[1,2], B:[3]}. The sets are not copied, so addAll below also changes the set held
     * in newTargetBills.
     */
    public static Map<String, HashSet<Long>> mergerMap(Map<String, HashSet<Long>> targetBills, Map<String, HashSet<Long>> newTargetBills) {
        HashMap<String, HashSet<Long>> returnMap = new HashMap<>();
        if(!EmptyUtil.isEmpty(newTargetBills) && newTargetBills.size() > 0){
            Iterator it = newTargetBills.entrySet().iterator();
            Map.Entry<String, HashSet<Long>> setEntry;
            while (it.hasNext()){
                setEntry = (Map.Entry)it.next();
                returnMap.put(setEntry.getKey(),setEntry.getValue());
            }
        }
        if(!EmptyUtil.isEmpty(targetBills) && targetBills.size() > 0){
            Iterator it = targetBills.entrySet().iterator();
            Map.Entry<String, HashSet<Long>>setEntry;
            while (it.hasNext()){
                setEntry = (Map.Entry)it.next();
                String key = setEntry.getKey();
                HashSet<Long> set = returnMap.get(key);
                // A key that is missing, or that maps to an empty set, takes the targetBills set
                // as is.
                if(EmptyUtil.isEmpty(set)){
                    returnMap.put(key, setEntry.getValue());
                    continue;
                }
                set.addAll(setEntry.getValue());
                returnMap.put(key, set);
            }
        }
        return returnMap;
    }

    /**
     * Returns a new set holding the union of the three; null or empty inputs are skipped.
     */
    public static Set<Long> mergerSet(Set<Long> srcBillByDestBill, Set<Long> paysrcBillByDestBill, Set<Long> recsrcBillByDestBill) {
        HashSet<Long> set = new HashSet<>();
        if(!EmptyUtil.isEmpty(srcBillByDestBill)){
            set.addAll(srcBillByDestBill);
        }
        if(!EmptyUtil.isEmpty(paysrcBillByDestBill)){
            set.addAll(paysrcBillByDestBill);
        }
        if(!EmptyUtil.isEmpty(recsrcBillByDestBill)){
            set.addAll(recsrcBillByDestBill);
        }
        return set;
    }
}
