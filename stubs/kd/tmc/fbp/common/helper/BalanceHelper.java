// Stand-in for the base library's bank balance helper: works out a balance's end date from the store.
package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class BalanceHelper {
    private static final Date LAST_DAY = DateUtils.stringToDate("2999-12-31", DateUtils.FORMAT_YMD);

    /**
     * The end date of the balance at bizDates[index]: the day before the next balance date (of the
     * list, else of the stored balances of the account and currency), or the last day where none
     * follows. For the first of the list, the stored balance just before it is cut to end the day
     * before, and added to updateList.
     */
    public static Date dealEndDate(int index, List<Date> bizDates, Date bizDate, long acctId, Object currencyId,
                                   List<DynamicObject> updateList) {
        QFilter acct = new QFilter("accountbank", "=", acctId).and(new QFilter("currency", "=", currencyId));
        Date day = DateUtils.truncateDate(bizDate);
        if (index == 0) {
            DynamicObject[] before = BusinessDataServiceHelper.load("bei_bankbalance", "bizdate,enddate",
                    new QFilter[]{acct, new QFilter("bizdate", "<", day)}, "bizdate desc", 1);
            if (before.length > 0) {
                Date end = before[0].getDate("enddate");
                if (end == null || !end.before(day)) {
                    before[0].set("enddate", DateUtils.getLastDay(day, 1));
                    updateList.add(before[0]);
                }
            }
        }
        if (index + 1 < bizDates.size()) {
            return DateUtils.getLastDay(DateUtils.truncateDate(bizDates.get(index + 1)), 1);
        }
        DynamicObject[] after = BusinessDataServiceHelper.load("bei_bankbalance", "bizdate",
                new QFilter[]{acct, new QFilter("bizdate", ">", day)}, "bizdate", 1);
        return after.length > 0 ? DateUtils.getLastDay(DateUtils.truncateDate(after[0].getDate("bizdate")), 1) : LAST_DAY;
    }
}
