// Stand-in for the fund security application's duplicate-payment check: finds, in the store, the records that look like a bill's payment made twice.
package kd.bos.servicehelper.apps.fcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class SuspectRepeatService {

    /**
     * params: {entity, bill ids, (unused), target entity}. For each bill, the target records (transaction
     * details) paid from the bill's account, of the bill's amount, to the bill's payee account, on or after
     * the bill's submit day, are saved as "fcs_suspectrepeat" records {srcentity, srcbillid, tarentity,
     * tarbillid}, replacing those found before.
     */
    public static Object suspectRepeatGen(Object[] params) {
        String entity = (String) params[0];
        Collection<?> billIds = (Collection<?>) params[1];
        String target = (String) params[3];
        MemStore store = MemStore.get();
        List<DynamicObject> found = new ArrayList<>();
        for (Object billId : billIds) {
            DynamicObject bill = store.find(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject old : new ArrayList<>(store.records("fcs_suspectrepeat"))) {
                if (old.getLong("srcbillid") == bill.getLong("id")) {
                    store.delete("fcs_suspectrepeat", old.getPkValue());
                }
            }
            for (DynamicObject detail : store.records(target)) {
                if (isRepeat(bill, detail)) {
                    DynamicObject suspect = BusinessDataServiceHelper.newDynamicObject("fcs_suspectrepeat");
                    suspect.set("srcentity", entity);
                    suspect.set("srcbillid", bill.getLong("id"));
                    suspect.set("tarentity", target);
                    suspect.set("tarbillid", detail.getLong("id"));
                    found.add(suspect);
                }
            }
        }
        SaveServiceHelper.save(found.toArray(new DynamicObject[0]));
        return null;
    }

    private static boolean isRepeat(DynamicObject bill, DynamicObject detail) {
        DynamicObject acct = bill.getDynamicObject("accountbank");
        DynamicObject detailAcct = detail.getDynamicObject("accountbank");
        if (acct == null || detailAcct == null || acct.getLong("id") != detailAcct.getLong("id")) {
            return false;
        }
        if (bill.getBigDecimal("amount").compareTo(detail.getBigDecimal("debitamount")) != 0) {
            return false;
        }
        if (!bill.getString("payeeacct").equals(detail.getString("oppbanknumber"))) {
            return false;
        }
        Date submitTime = bill.getDate("submittime");
        Date bizDate = detail.getDate("bizdate");
        return submitTime == null || bizDate == null || !bizDate.before(DateUtils.truncateDate(submitTime));
    }
}
