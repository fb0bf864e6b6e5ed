/*
 * Rebuilds the daily bank balance rows (bei_bankbalance) for a batch of bank accounts from their
 * transaction details (bei_transdetail), and also offers checks on single details.
 * detailGenerateBalance loads the window's details and accounts. For each account and currency it
 * calls doWhenLogExist when a generation log (bei_genbalance_log) exists for the account#currency
 * key, and doWhenLogNotExist when none does. Both pick an opening balance, delete affected stored
 * rows as needed and run the recursive calculateBalance, sometimes together with
 * calculateBalanceReverseOrder. New rows, completed rows and logs collect in lists shared down the
 * call chain and are saved once at the end.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members. The state of one run lives in the lists and maps that
 * detailGenerateBalance passes down to the calculation methods.
 */
public class TransDetailHelper {

    private static final Log logger = LogFactory.getLog(TransDetailHelper.class);

    /**
     * Fields loaded for each transaction detail. accountbank and currency are later read through
     * their references (bank account number, currency number), and modifytime drives the
     * changed-since-log filter in doWhenLogExist.
     */
    private static final String DETAILS_SELECT_PROPS="id,creditamount,debitamount,bizdate,accountbank,currency,modifytime";

    /**
     * Fields loaded for stored balance rows. amount, valibalance and lstbalance may each be null,
     * and the calculation treats a null as a missing value, not as zero.
     */
    private static final String BANKBANLANCE_SELECT_PROPS = "id,accountbank,currency,bizdate,amount,valibalance," +
            "lstbalance,datasource,modifytime";

    /**
     * Account fields: opendate and closedate bound the calculated range, currency is a collection
     * with one row per currency, and bank is copied onto each new balance row.
     */
    private static final String ACCOUNTBANK_SELECT_PROPS="id,opendate,bankaccountnumber,currency,closedate,bank";

    /**
     * Flags passed to calMoney to choose which of the three balance fields it computes: amount
     * ("0"), valibalance ("1") or lstbalance ("2").
     */
    private static final String CALCULATE_AMOUNT_FLAG = "0";

    private static final String CALCULATE_VALIBALANCE_FLAG = "1";

    /**
     * lstbalance is the previous day's closing, so calMoney ignores the day's net movement when it
     * receives this flag.
     */
    private static final String CALCULATE_LSTBALANCE_FLA = "2";

    /**
     * Largest allowed span in days between the window start and the window end. A cycle that
     * exceeds it makes detailGenerateBalance throw before any data is loaded.
     */
    private static final int PERIOD = 90;


    /**
     * 判断银行流水是否属于无锁单流水
     * @param detail
     * @return
     */
    public static  boolean noneBusiness(DynamicObject detail){
        Boolean isdowntobankstate = detail.getBoolean("isdowntobankstate");
        Boolean isdownbankjournal = detail.getBoolean("isdownbankjournal");
        String receredtype = detail.getString("receredtype");
        boolean ismatchereceipt = detail.getBoolean("ismatchereceipt");
        String claimnoticebillno = detail.getString("claimnoticebillno");
        Boolean istransdown = detail.getBoolean("istransdown");
        Boolean istransup = detail.getBoolean("istransup");
        Boolean isbankwithholding = detail.getBoolean("isbankwithholding");
        Boolean isreced = detail.getBoolean("isreced");
        // True only when every flag is false, receredtype is exactly "0" and claimnoticebillno is
        // blank. A null receredtype, or any value other than "0", counts as business and yields
        // false.
        return !(isdowntobankstate || isdownbankjournal ||
                ("0".equals(receredtype)?false:true) || ismatchereceipt || StringUtils.isNotBlank(claimnoticebillno) ||
                istransdown || istransup || isbankwithholding || isreced);

    }

    /**
     * Runs one batch, logged as i+1, for the given accounts of one company. The window ends today
     * and starts cycle−1 days earlier; cycle defaults to "2", which gives yesterday to today.
     * genBalanceLogGroupByAccCurr maps account number#currency number to generation logs and is
     * only read here. The rows for all accounts are collected first and saved together after the
     * loop.
     */
    public static void detailGenerateBalance(Long companyId,List<Long> accountBankIds, String cycle,CountDownLatch countDownLatch,int i,
                                             Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr) {
        try {
            Date startDate = DateUtils.getCurrentDate();
            Date endDate = DateUtils.getCurrentDate();
            // An empty cycle is replaced by "2", so the later parses of cycle see the same value.
            // Example: cycle "5" gives a start four days before today. A non-numeric cycle throws
            // NumberFormatException, which the catch below rethrows as KDBizException.
            if (StringUtils.isNotEmpty(cycle)) {
                startDate = DateUtils.getLastDay(startDate, Integer.parseInt(cycle)-1);
            }
            else {
                cycle="2";
                startDate = DateUtils.getLastDay(startDate, Integer.parseInt(cycle)-1);
            }
            logger.info("TransDetailHelper的开始日期:{}", startDate);
            logger.info("TransDetailHelper的结束日期:{}", endDate);

            // Both dates are first reduced to their day form, so only whole days count. A window
            // wider than PERIOD is rejected before anything is loaded or deleted.
            if (DateUtils.getDiffDays(DateUtils.getDataFormat(startDate,true), DateUtils.getDataFormat(endDate,true)) > PERIOD) {
                logger.info("TransDetailHelper的开始日期Time:{}", DateUtils.getDataFormat(startDate,true).getTime());
                logger.info("TransDetailHelper的结束日期Time:{}", DateUtils.getDataFormat(endDate,true).getTime());
                throw new KDBizException(ResManager.loadKDString("历史调度计划只能配置90天范围内，请重新设置。", "TransDetailHelper_01",
                        "tmc-bei-business", new Object[0]));
            }

            // Work lists filled by the helpers: new balance rows to save, existing rows completed
            // in place to update, existing logs to refresh, and new logs to create.
            List<DynamicObject> addNewBanlanceList = new ArrayList<>(16);
            List<DynamicObject> updateOldBanlanceList = new ArrayList<>(16);

            List<DynamicObject> genBalanceLogList = new ArrayList<>(16);

            List<DynamicObject> addNewgenBalanceLogList = new ArrayList<>(16);

            Long threadStartTime = System.currentTimeMillis();
            logger.info("多线程批次=[{}]，开始执行。。。", i+1);

            //查询期间内的银行流水
            Date detailStartDay = DateUtils.getLastDay(startDate, Integer.parseInt(cycle)-1);
            // Details are loaded from detailStartDay, which lies a further cycle−1 days before
            // startDate. For cycle "2" that is from two days ago to today. A balance dated before
            // the window is carried forward, or has its closing rebuilt, from the details of days
            // before startDate.
            QFilter transDetailQfilter = new QFilter("bizdate", ">=", DateUtils.getDataFormat(detailStartDay,true))
                    .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate,false)))
                    .and(new QFilter("accountbank", "in", accountBankIds));

            // Loaded sorted by bizdate. The same array is grouped twice below, and it is also
            // passed whole to doWhenLogExist, which filters it by account and currency itself.
            DynamicObject[] transDetails = BusinessDataServiceHelper.load("bei_transdetail", DETAILS_SELECT_PROPS, new QFilter[]{transDetailQfilter},"  bizdate asc ");

            //现金流水按账号、币别分组
            LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrency = Arrays.stream(transDetails)
                    .sorted(Comparator.comparing(t -> t.getDate("bizdate")))
                    .collect(Collectors.groupingBy(e -> (e.getString("accountbank.bankaccountnumber"))+"#"+(e.getDynamicObject("currency").getString("number")), LinkedHashMap::new, Collectors.toList()));

            //现金流水按日期、账号、币别分组
            LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate = Arrays.stream(transDetails)
                    .sorted(Comparator.comparing(t -> t.getDate("bizdate")))
                    .collect(Collectors.groupingBy(e -> DateUtils.getDataFormat(e.getDate("bizdate"),true).getTime()+"#"+e.getString("accountbank.bankaccountnumber")+"#"+(e.getDynamicObject("currency").getString("number")), LinkedHashMap::new,Collectors.toList()));

            // endDate may be pulled back to an account's close date inside the loop. The untouched
            // end is kept so each account's close date is compared against the real window end,
            // and each account starts again from it.
            Date originalEndDate = endDate;
            QFilter accountBankQfilter = new QFilter("id", "in", accountBankIds);
            Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", ACCOUNTBANK_SELECT_PROPS, new QFilter[]{accountBankQfilter});
            // For each account, endDate is first reset to the real window end, so a close date
            // applied to the previous account does not carry over.
            for(DynamicObject accountBank:accountBanks.values()){
                String bankAccountNumber = accountBank.getString("bankaccountnumber");
                Long bankAccountId = accountBank.getLong("id");
                DynamicObjectCollection currencyCollection = accountBank.getDynamicObjectCollection("currency");
                Date bankAccountCloseDate = accountBank.getDate("closedate");
                endDate = originalEndDate;
                // The close date counts only when it falls on or after startDate's day and on or
                // before the window end's day; endDate then becomes the close date for all of this
                // account's currencies. Example: window 1st to 3rd, closed on the 2nd, balances
                // run to the 2nd; closed on the 5th, they run to the 3rd. A close date before
                // startDate leaves endDate unchanged.
                if(null != bankAccountCloseDate && (DateUtils.getDataFormat(bankAccountCloseDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()>=0 &&
                        DateUtils.getDataFormat(bankAccountCloseDate,false).getTime() - DateUtils.getDataFormat(originalEndDate,false).getTime()<=0))
                {endDate = bankAccountCloseDate;}
                // Each currency row of the account holds its currency in fbasedataid. The key
                // account number#currency number matches the keys of the detail groups and of the
                // log map.
                for (DynamicObject currencyData: currencyCollection) {
                    DynamicObject currency = currencyData.getDynamicObject("fbasedataid");
                    String currencyNumber = currency.getString("number");
                    String filterKey = bankAccountNumber + "#" + currencyNumber;
                    List<DynamicObject> genBalanceLogs = genBalanceLogGroupByAccCurr.get(filterKey);
                    // With a log for the key, balances were built by an earlier run, so
                    // doWhenLogExist rebuilds only from the earliest changed or deleted day.
                    // Without a log, doWhenLogNotExist rebuilds the range from the stored balances
                    // or from zero.
                    if (genBalanceLogs != null && genBalanceLogs.size() > 0) {
                        // Balances are queried from the day before startDate because
                        // getPreBankBalance reads the stored balance of the day before the
                        // recalculation start, and that start can be startDate itself.
                        Date balanceQueryStartTime = DateUtils.getLastDay(startDate,1);
                        QFilter inBankBanlanceQfilter = new QFilter("accountbank", "=", bankAccountId);
                        inBankBanlanceQfilter.and(new QFilter("bizdate", ">=",DateUtils.getDataFormat(balanceQueryStartTime,true)));

                        inBankBanlanceQfilter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate,false)));
                        DynamicObject[] inPeriodBankBanlances = BusinessDataServiceHelper.load("bei_bankbalance", BANKBANLANCE_SELECT_PROPS,
                                new QFilter[]{inBankBanlanceQfilter}, "  bizdate desc ");
                        doWhenLogExist(accountBank, currency, startDate, endDate,companyId,genBalanceLogs,inPeriodBankBanlances,transDetails,transDetilsSortedGroupByAccCurrency,
                                genBalanceLogGroupByAccCurr,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);

                    } else {
                        //查询出银行账号、币别对应的余额数据
                        //在无日志记录的情况下，最多往前推一期
                        Date bankBanlanceStartDate = DateUtils.getLastDay(startDate, Integer.parseInt(cycle));
                        // Without a log, balances are queried from cycle days before startDate,
                        // one day earlier than the detail query. A stored row before the window
                        // can then open the calculation. Example: cycle "2" queries from three
                        // days ago.
                        QFilter ountBankBanlanceQfilter = new QFilter("accountbank", "=", bankAccountId);

                        ountBankBanlanceQfilter.and(new QFilter("bizdate", ">=",DateUtils.getDataFormat(bankBanlanceStartDate,true)));

                        ountBankBanlanceQfilter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate,false)));
                        // The query runs before the close-date check that follows. An account
                        // closed before startDate leaves the currency loop through break, so this
                        // currency and any later currency of the account get no balances in this
                        // branch.
                        DynamicObject[] outPeriodBankBanlances = BusinessDataServiceHelper.load("bei_bankbalance", BANKBANLANCE_SELECT_PROPS,
                                new QFilter[]{ountBankBanlanceQfilter}, "  bizdate desc ");
                        //银行账户关闭时间在当前期间的开始时间之前，退出当前循环
                        if (null != bankAccountCloseDate && (DateUtils.getDataFormat(bankAccountCloseDate,
                                true).getTime() - DateUtils.getDataFormat(startDate,true).getTime()<0))
                            break;
                        // Only accounts still open at startDate reach this call, and endDate may
                        // already have been pulled back to the close date.
                        doWhenLogNotExist(accountBank, currency, startDate, endDate,companyId, outPeriodBankBanlances,transDetilsSortedGroupByAccCurrency,
                                genBalanceLogGroupByAccCurr,transDetilsSortedGroupByAccCurrDate,updateOldBanlanceList,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);

                    }

                }

            }

            logger.info("TransDetailHelper的updateOldBanlanceList：{}",updateOldBanlanceList.toArray());
            logger.info("TransDetailHelper的addNewBanlanceList：{}",addNewBanlanceList.toArray());
            logger.info("TransDetailHelper的genBalanceLogList：{}",genBalanceLogList.toArray());
            logger.info("TransDetailHelper的addNewgenBalanceLogList：{}",addNewgenBalanceLogList.toArray());
            // Earliest balances completed by completeEarlistBalance already exist, so they are
            // written back with update. The rows built by the calculation are new and go through
            // save below.
            if (updateOldBanlanceList.size()>0){
                SaveServiceHelper.update(updateOldBanlanceList.toArray(new DynamicObject[0]));
            }
            if(addNewBanlanceList.size()>0){
                List<DynamicObject> updateEndBalances = new ArrayList<>(10);
                // New rows are grouped by account id#currency id and sorted by bizdate, so
                // dealEndDate receives each row's position k together with the group's dates in
                // order. Its return is stored as enddate, and any rows it adds to
                // updateEndBalances are updated after the save.
                Map<String, List<DynamicObject>> groupedAndSorted = addNewBanlanceList.stream().collect(Collectors.groupingBy(
                        balance -> balance.getLong("accountbank") + "#" + balance.getLong("currency"),
                        Collectors.collectingAndThen(Collectors.toList(), list -> list.stream().sorted(Comparator.comparing(t -> t.getDate("bizdate")))
                                .collect(Collectors.toList()))));
                for (List<DynamicObject> balannces : groupedAndSorted.values()) {
                    List<Date> bizDates = balannces.stream().map(s -> s.getDate("bizdate")).collect(Collectors.toList());
                    for(int k =0;k<balannces.size();k++) {
                        DynamicObject balannce  = balannces.get(k);
                        long accountBankId = balannce.getLong("accountbank");
                        long currencyId = balannce.getLong("currency");
                        Date calEndDate = BalanceHelper.dealEndDate(k,bizDates ,balannce.getDate("bizdate"),accountBankId, currencyId, updateEndBalances);
                        balannce.set("enddate",calEndDate);
                    }
                }
                SaveServiceHelper.save(addNewBanlanceList.toArray(new DynamicObject[0]));
                if(updateEndBalances.size()>0){
                    SaveServiceHelper.update(updateEndBalances.toArray(new DynamicObject[0]));
                }
            }
            // Existing logs touched by this run get the current time as lastupdatetime and have
            // both delete times cleared. The next run then measures changes from now, and
            // doWhenLogExist no longer counts those deletes.
            if(genBalanceLogList.size()>0){
                genBalanceLogList.forEach(e1->e1.set("lastupdatetime",new Date()));
                genBalanceLogList.forEach(e1->e1.set("deletetime",null));
                genBalanceLogList.forEach(e1->e1.set("balancedeletetime",null));
                SaveServiceHelper.save(genBalanceLogList.toArray(new DynamicObject[0]));
            }
            if(addNewgenBalanceLogList.size()>0){
                // New logs record startDate as initdate; doWhenLogExist later moves a start that
                // lands on that day to the next day. The copy exists because startDate is
                // reassigned above and cannot be used in the lambda.
                Date finalStartDate = startDate;
                addNewgenBalanceLogList.forEach(e1->e1.set("initdate", finalStartDate));
                addNewgenBalanceLogList.forEach(e1->e1.set("lastupdatetime",new Date()));
                SaveServiceHelper.save(addNewgenBalanceLogList.toArray(new DynamicObject[0]));
            }


            logger.info("多线程批次=[{}]，执行结束，耗时=[{}]", i+1, (System.currentTimeMillis() - threadStartTime));

        } catch (Exception e) {
                // The exception is logged with the company id and then rethrown as a
                // KDBizException built from its message.
                logger.info("组织ID：{}，detailGenerateBalance执行异常:{}", companyId,e);
                throw new KDBizException(e.getMessage());
        }finally {
            // Counted down on success and on failure alike, so a thread awaiting the latch for all
            // batches is always released.
            countDownLatch.countDown();
        }


    }

    /**
     * Rebuilds balances for one account and currency that already has a log, using only the first
     * log in genBalanceLogs. The earliest day to recalculate comes from three sources: details and
     * stored balances modified after the log's lastupdatetime inside the window, and the delete
     * times recorded on the log. It opens from the stored balance of the day before that start, or
     * from zero. It then deletes the stored rows from the start to endDate and runs
     * calculateBalance forward.
     */
    private static void doWhenLogExist(DynamicObject accountBank, DynamicObject currency, Date startDate,
                                       Date endDate, Long companyId, List<DynamicObject> genBalanceLogs, DynamicObject[] inPeriodBankBanlances,
                                       DynamicObject[] transDetails, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrency,
                                       Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate, List<DynamicObject> addNewBanlanceList, List<DynamicObject> genBalanceLogList, List<DynamicObject> addNewgenBalanceLogList) {
        String bankAccountNumber = accountBank.getString("bankaccountnumber");
        Long bankAccountId = accountBank.getLong("id");
        String currencyNumber = currency.getString("number");
        Long currencyId = currency.getLong("id");
        String filterKey =bankAccountNumber+"#"+currencyNumber;
        //日志对象
        DynamicObject genBalanceLog = genBalanceLogs.get(0);
        // Only these four log fields are used. initdate and both delete times may be null and are
        // checked before use.
        Date logLastUpdateTime = genBalanceLog.getDate("lastupdatetime");
        Date logInitDate = genBalanceLog.getDate("initdate");
        Date genBalanceLogDeletetime = genBalanceLog.getDate("deletetime");
        Date logBalanceDeleteTime = genBalanceLog.getDate("balancedeletetime");
        logger.info("存在日志记录的logLastUpdateTime:{}",logLastUpdateTime);
        //按账号、币别、日期分组
        LinkedHashMap<String, List<DynamicObject>> bankBanlanceGroupAccountCurrDateSortedByDate = Arrays.stream(inPeriodBankBanlances).sorted(Comparator.comparing(t -> t.getDate("bizdate"),
                Comparator.reverseOrder())).collect(Collectors.groupingBy(e -> DateUtils.getDataFormat(e.getDate("bizdate"),true).getTime()+"#"+(e.getString("accountbank.bankaccountnumber"))+"#"+(e.getDynamicObject("currency").getString("number")), LinkedHashMap::new,Collectors.toList()));
        // Selects the details of this account and currency modified after lastupdatetime whose
        // bizdate lies between startDate and endDate, earliest first. The first one gives the
        // earliest changed detail day.
        List<DynamicObject> afterLogLastUpdateTimeDetails = Arrays.stream(transDetails).filter(e1 -> (
                e1.getString("accountbank.bankaccountnumber").equals(bankAccountNumber) && (e1.getDynamicObject("currency")
                        .getString("number")).equals(currencyNumber) && (e1.getDate("modifytime").getTime() - logLastUpdateTime.getTime()>0)
                        &&(DateUtils.getDataFormat(e1.getDate("bizdate"),true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()>=0
                        &&DateUtils.getDataFormat(e1.getDate("bizdate"),false).getTime()-DateUtils.getDataFormat(endDate,false).getTime()<=0))
                ).sorted(Comparator.comparing(t -> t.getDate("bizdate"))).collect(Collectors.toList());
        // Applies the same filter to the stored balances. The first entry gives the earliest
        // changed balance day.
        List<DynamicObject> afterLogLastUpdateTimeBalances = Arrays.stream(inPeriodBankBanlances).filter(e1 ->
                (bankAccountNumber.equals(e1.getString("accountbank.bankaccountnumber")) &&
                        (e1.getDynamicObject("currency").getString("number")).equals(currencyNumber) &&
                        (e1.getDate("modifytime").getTime() - logLastUpdateTime.getTime()>0) &&
                        (DateUtils.getDataFormat(e1.getDate("bizdate"),true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()>=0
                                &&DateUtils.getDataFormat(e1.getDate("bizdate"),false).getTime()-DateUtils.getDataFormat(endDate,false).getTime()<=0))
        ).sorted(Comparator.comparing(t -> t.getDate("bizdate"))).collect(Collectors.toList());



        // Tomorrow marks "no change". It stays in minDetailsBizDate or minBalanceBizDate when the
        // matching list is empty, and the branch test below compares both against it.
        Date compareDate = DateUtils.getNextDay(new Date(),1);
        Date minDetailsBizDate = compareDate;
        Date minBalanceBizDate = compareDate;
        if (afterLogLastUpdateTimeDetails.size()>0) {
            minDetailsBizDate = afterLogLastUpdateTimeDetails.get(0).getDate("bizdate");
        }
        if (afterLogLastUpdateTimeBalances.size()>0) {
            minBalanceBizDate = afterLogLastUpdateTimeBalances.get(0).getDate("bizdate");
        }

        //找出账号币别一致的现金流水数据，不存在则为null
        List<DynamicObject> accCurrencyTransDetails = transDetilsSortedGroupByAccCurrency.get(filterKey);
        // Details are grouped by start-of-day millis, the key calculateBalance looks up for each
        // day. When the key has no details the map stays empty, and every day then carries the
        // previous balance.
        LinkedHashMap<Long, List<DynamicObject>> detailsGroupByAccCurrSortedDate   = new LinkedHashMap<>(16);
        // 按照日期分组
        if (accCurrencyTransDetails != null) {
            detailsGroupByAccCurrSortedDate= accCurrencyTransDetails.stream().sorted(Comparator.comparing(t -> t.getDate("bizdate"))).collect(Collectors.groupingBy(r -> DateUtils.getDataFormat(r.getDate("bizdate"),true).getTime(), LinkedHashMap::new, Collectors.toList()));
        }

        // A delete time counts only when it is not later than lastupdatetime. Example: with
        // lastupdatetime 10:00, a deletetime of 09:00 sets the flag and a deletetime of 11:00 does
        // not.
        boolean detailDeleteFlag = (genBalanceLogDeletetime != null && genBalanceLogDeletetime.getTime()-logLastUpdateTime.getTime() <= 0);
        boolean balanceDeleteFlag = (logBalanceDeleteTime != null && logBalanceDeleteTime.getTime()-logLastUpdateTime.getTime() <= 0);
        // finalMumDate holds the delete-driven start, calDate the day recalculation begins, and
        // preBankBalance that day's opening balance.
        Date finalMumDate=null;
        Date calDate;
        DynamicObject preBankBalance;
        //日志更新后流水和余额均无变动
        if (compareDate.compareTo(minDetailsBizDate)==0&&compareDate.compareTo(minBalanceBizDate)==0)
        {
            // Nothing changed since the log, but a delete was recorded. The start is the delete
            // time, or the earlier one when both exist. A delete before startDate's day falls back
            // to the day after lastupdatetime, and a start beyond endDate is clamped to endDate.
            if (detailDeleteFlag || balanceDeleteFlag) {
               if(detailDeleteFlag && balanceDeleteFlag){
                   // Example: deletes on the 4th and on the 6th give the 4th. With startDate on
                   // the 5th the 4th lies before the window, so the day after lastupdatetime is
                   // used instead.
                   Date minDate = (genBalanceLogDeletetime.getTime()-logBalanceDeleteTime.getTime()<= 0)?genBalanceLogDeletetime:logBalanceDeleteTime;
                   finalMumDate = ((DateUtils.getDataFormat(minDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?DateUtils.getNextDay(logLastUpdateTime,1):minDate);
               }else
               if(detailDeleteFlag){

                       finalMumDate = (DateUtils.getDataFormat(genBalanceLogDeletetime,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?
                               DateUtils.getNextDay(logLastUpdateTime,1):genBalanceLogDeletetime;
                   }else {
                   finalMumDate = (DateUtils.getDataFormat(logBalanceDeleteTime,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?
                           DateUtils.getNextDay(logLastUpdateTime,1):logBalanceDeleteTime;

               }
               // The clamp keeps the endDate day itself recomputed when the delete lies beyond the
               // window end.
               if (DateUtils.getDataFormat(finalMumDate,true).getTime()-DateUtils.getDataFormat(endDate,true).getTime()>0){
                   finalMumDate = endDate;
               }
               calDate = finalMumDate;
               preBankBalance = getPreBankBalance(calDate, bankBanlanceGroupAccountCurrDateSortedByDate, bankAccountNumber, currencyNumber);
           }else {
               // Nothing changed and nothing was deleted. Recalculation resumes the day after
               // lastupdatetime and opens from the stored row dated on lastupdatetime's day,
               // taking the latest row first, or from zero when none was loaded.
               if (bankBanlanceGroupAccountCurrDateSortedByDate==null || bankBanlanceGroupAccountCurrDateSortedByDate.size()==0) {
                   preBankBalance = newBalanceWithZeroValue();
               }else {
                   List<DynamicObject> bankBanlanceList = bankBanlanceGroupAccountCurrDateSortedByDate.get(DateUtils.getDataFormat(logLastUpdateTime,true).getTime()+"#"+bankAccountNumber+"#"+currencyNumber);
                   if (null == bankBanlanceList|| bankBanlanceList.size()==0)
                       preBankBalance = newBalanceWithZeroValue();
                   else
                       preBankBalance = bankBanlanceList.get(0);
               }
               calDate = DateUtils.getNextDay(logLastUpdateTime,1);
           }
        }
        else {
            //日志更新后存在流水或余额变动
            if (DateUtils.getDataFormat(minDetailsBizDate,true).getTime()>DateUtils.getDataFormat(logLastUpdateTime,true).getTime()&&DateUtils.getDataFormat(minBalanceBizDate,true).getTime()>=DateUtils.getDataFormat(logLastUpdateTime,true).getTime()){
                // Every change falls after lastupdatetime's day: details strictly after it,
                // balances on or after it. When delete times exist, they choose the start by the
                // same rule as in the no-change branch.
                if (detailDeleteFlag || balanceDeleteFlag) {
                    if(detailDeleteFlag && balanceDeleteFlag){
                        Date minDate = (genBalanceLogDeletetime.getTime()-logBalanceDeleteTime.getTime()<= 0)?genBalanceLogDeletetime:logBalanceDeleteTime;
                        finalMumDate = ((DateUtils.getDataFormat(minDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?DateUtils.getNextDay(logLastUpdateTime,1):minDate);
                    }else
                    if(detailDeleteFlag){
                            finalMumDate = (DateUtils.getDataFormat(genBalanceLogDeletetime,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?
                                    DateUtils.getNextDay(logLastUpdateTime,1):genBalanceLogDeletetime;
                        }else {
                        finalMumDate = (DateUtils.getDataFormat(logBalanceDeleteTime,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?
                                DateUtils.getNextDay(logLastUpdateTime,1):logBalanceDeleteTime;

                    }
                    if (DateUtils.getDataFormat(finalMumDate,true).getTime()-DateUtils.getDataFormat(endDate,true).getTime()>0){
                        finalMumDate = endDate;
                    }
                    calDate = finalMumDate;
                    preBankBalance = getPreBankBalance(calDate, bankBanlanceGroupAccountCurrDateSortedByDate, bankAccountNumber, currencyNumber);
                }else {
                    // With no deletions, calculation resumes the day after the last update,
                    // opening from the last update day's stored balance, or zero.
                    calDate = DateUtils.getNextDay(logLastUpdateTime,1);

                    preBankBalance = getPreBankBalance(calDate, bankBanlanceGroupAccountCurrDateSortedByDate, bankAccountNumber, currencyNumber);
                }



            }else {
                // Some change lies on or before lastupdatetime's day: a detail on or before it, or
                // a balance before it. With deletes, the start is the earliest of the relevant
                // delete times and the changed dates. When that falls before startDate, the day
                // after lastupdatetime is used.
                if (detailDeleteFlag || balanceDeleteFlag) {
                    if(detailDeleteFlag && balanceDeleteFlag){
                        Date minDeleteDate = (genBalanceLogDeletetime.getTime()-logBalanceDeleteTime.getTime()<= 0)?genBalanceLogDeletetime:logBalanceDeleteTime;
                        Date minModifyDate = (DateUtils.getDataFormat(minDetailsBizDate,true).getTime()-DateUtils.getDataFormat(minBalanceBizDate,true).getTime()<= 0)?minDetailsBizDate:minBalanceBizDate;
                        // Example, with startDate on the 1st: a delete on the 5th, a detail change
                        // on the 7th and a balance change on the 3rd give the 3rd. It is a balance
                        // date, so the checks below start on the 4th. These checks compare exact
                        // times, not days.
                        Date tempDate = (minDeleteDate.getTime()-minModifyDate.getTime()<= 0)?minDeleteDate:minModifyDate;
                        Date finalTempDate = ((DateUtils.getDataFormat(tempDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?DateUtils.getNextDay(logLastUpdateTime,1):tempDate);
                        // A changed detail or a delete day is itself recomputed. A changed stored
                        // balance is kept as an anchor, so recalculation starts the following day.
                        // The day after the last update, taken for a day before startDate, is
                        // itself recomputed.
                        if (finalTempDate.getTime()-minDetailsBizDate.getTime()==0||
                                finalTempDate.getTime()-genBalanceLogDeletetime.getTime()==0||
                                finalTempDate.getTime()-logBalanceDeleteTime.getTime()==0){
                            finalMumDate = finalTempDate;
                        }else if(finalTempDate.getTime()-minBalanceBizDate.getTime()==0){
                            finalMumDate = DateUtils.getNextDay(finalTempDate,1);
                        }else {
                            finalMumDate = finalTempDate;
                        }
                    }else
                    if(detailDeleteFlag){
                        // Only detail deletes: the start is the earliest of deletetime and the
                        // changed dates, compared by day. On this path a changed balance date that
                        // wins is itself recomputed.
                        Date minModifyDate = (DateUtils.getDataFormat(minDetailsBizDate,true).getTime()-DateUtils.getDataFormat(minBalanceBizDate,true).getTime()<= 0)?minDetailsBizDate:minBalanceBizDate;
                        Date minTempDate = (DateUtils.getDataFormat(genBalanceLogDeletetime,true).getTime()-DateUtils.getDataFormat(minModifyDate,true).getTime()<= 0)?genBalanceLogDeletetime:minModifyDate;
                        finalMumDate = ((DateUtils.getDataFormat(minTempDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?DateUtils.getNextDay(logLastUpdateTime,1):minTempDate);

                    }else {
                        // Only balance deletes: the same rule, with balancedeletetime in place of
                        // deletetime.
                        Date minModifyDate = (DateUtils.getDataFormat(minDetailsBizDate,true).getTime()-DateUtils.getDataFormat(minBalanceBizDate,true).getTime()<= 0)?minDetailsBizDate:minBalanceBizDate;
                        Date minTempDate =  (DateUtils.getDataFormat(logBalanceDeleteTime,true).getTime()-DateUtils.getDataFormat(minModifyDate,true).getTime()<= 0)?logBalanceDeleteTime:minModifyDate;
                        finalMumDate = ((DateUtils.getDataFormat(minTempDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0)?DateUtils.getNextDay(logLastUpdateTime,1):minTempDate);

                    }

                    if (DateUtils.getDataFormat(finalMumDate,true).getTime()-DateUtils.getDataFormat(endDate,true).getTime()>0){
                        finalMumDate = endDate;
                    }
                    calDate = finalMumDate;

                }else {
                    // No deletes: the start is the earliest changed detail day, but when a changed
                    // balance is strictly earlier, the start is the day after it and that balance
                    // is kept as the anchor. Example: a detail on the 6th and a balance on the 4th
                    // give the 5th. When only balances changed, the marker in minDetailsBizDate is
                    // always later, so the day after the balance is used.
                    calDate = (DateUtils.getDataFormat(minDetailsBizDate,true).getTime()<=DateUtils.getDataFormat(minBalanceBizDate,true).getTime())?minDetailsBizDate:DateUtils.getNextDay(minBalanceBizDate,1);

                }
                // Serves both sub-branches of this path; the delete sub-branch above leaves
                // preBankBalance unset until here.
                preBankBalance = getPreBankBalance(calDate, bankBanlanceGroupAccountCurrDateSortedByDate, bankAccountNumber, currencyNumber);
            }
        }


        // A start before the window, from a last update or delete long ago, is moved to startDate,
        // opening from the stored balance of the day before it.
        if (DateUtils.getDataFormat(calDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0){
            calDate = startDate;
            preBankBalance = getPreBankBalance(calDate, bankBanlanceGroupAccountCurrDateSortedByDate, bankAccountNumber, currencyNumber);
        }
        // The log's initdate day is kept. Calculation moves to the next day and opens from the
        // initdate day's stored row, or from zero when no balances were loaded. Example: initdate
        // and calDate both on the 5th give calDate the 6th, opening from the 5th's row.
        if (null != logInitDate && DateUtils.getDataFormat(logInitDate,true).getTime()-DateUtils.getDataFormat(calDate,true).getTime()==0){
            calDate = DateUtils.getNextDay(calDate,1);
            if (bankBanlanceGroupAccountCurrDateSortedByDate==null || bankBanlanceGroupAccountCurrDateSortedByDate.size()==0)
                preBankBalance = newBalanceWithZeroValue();
            else
                preBankBalance = getPreBankBalance(calDate, bankBanlanceGroupAccountCurrDateSortedByDate, bankAccountNumber, currencyNumber);
        }
        //将计算开始时间之后的银行余额删除
        deleteBalance(bankAccountId,currencyId,calDate,endDate,null);

        // calculateBalance appends one row per day from calDate to endDate and then queues this
        // key's log. The delete above takes effect at once, while the replacement rows are saved
        // only at the end of detailGenerateBalance. When calDate is already past endDate, nothing
        // is deleted or built and only the log is queued.
        calculateBalance(genBalanceLogGroupByAccCurr, detailsGroupByAccCurrSortedDate, calDate,endDate, accountBank, currency,companyId,preBankBalance,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);

    }

    /**
     * Returns the stored balance dated the day before the given date for the account#currency. It
     * takes the first row of that day's group, which is the latest because the groups were built
     * in descending bizdate order, or a new zero balance when the day has none. The zero balance
     * has no bizdate, which calMoney treats as its own case.
     */
    private static DynamicObject getPreBankBalance(Date finalMumDate, LinkedHashMap<String, List<DynamicObject>> bankBanlanceGroupAccountCurrDateSortedByDate, String bankAccountNumber, String currencyNumber) {
        DynamicObject preBankBalance;Date beforeDate = DateUtils.getLastDay(finalMumDate,1);
        List<DynamicObject> banlanceLogDeleteBeforeBalanceList = bankBanlanceGroupAccountCurrDateSortedByDate.get(DateUtils.getDataFormat(beforeDate,true).getTime()+"#"+bankAccountNumber+"#"+currencyNumber);
        if (null ==banlanceLogDeleteBeforeBalanceList || banlanceLogDeleteBeforeBalanceList.size()==0){
            preBankBalance = newBalanceWithZeroValue();
        }else
            preBankBalance=banlanceLogDeleteBeforeBalanceList.get(0);
        return preBankBalance;
    }


    /**
     * Rebuilds balances for one account and currency without a log, using the loaded stored
     * balances as anchors. When the account opened on or after startDate, the range starts at the
     * open date, otherwise at startDate. A usable stored row, meaning one with any of its three
     * amounts non-null, anchors the range: it is completed, the other stored rows are deleted, and
     * balances run backward to the range start and forward to endDate. Without an anchor, the
     * calculation runs forward from zero or from an earlier stored row.
     */
    private static void doWhenLogNotExist(DynamicObject accountBank, DynamicObject currency,
                                          Date startDate, Date endDate, Long companyId, DynamicObject[] outPeriodBankBanlances, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrency, Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate, List<DynamicObject> updateOldBanlanceList, List<DynamicObject> addNewBanlanceList, List<DynamicObject> genBalanceLogList, List<DynamicObject> addNewgenBalanceLogList) {
        Date bankAccountOpenDate=accountBank.getDate("opendate");
        String bankAccountNumber = accountBank.getString("bankaccountnumber");
        Long bankAccountId = accountBank.getLong("id");
        DynamicObject bank = accountBank.getDynamicObject("bank");
        // A missing bank puts id 0 on the rows built later.
        Long bankId = EmptyUtil.isEmpty(bank)?0L:bank.getLong("id");
        String currencyNumber = currency.getString("number");
        Long currencyId = currency.getLong("id");
        String filterKey =bankAccountNumber+"#"+currencyNumber;
        final Date finalStartDate1 = startDate;
        //本期间开始时间与结束时间之间的余额
        Set<DynamicObject> subBetweenBalance = Arrays.stream(outPeriodBankBanlances).filter(e -> (e.getDate(
                "bizdate").getTime()-DateUtils.getDataFormat(finalStartDate1,true).getTime()>=0)&&e.getDate(
                "bizdate").getTime() -DateUtils.getDataFormat(endDate,false).getTime()<=0)
                 .collect(Collectors.toSet());
        // Groups the stored balances whose bizdate lies inside the window by account
        // number#currency number, latest first. Only the branch for accounts opened before
        // startDate reads it.
        LinkedHashMap<String, List<DynamicObject>> subBetweenBalanceGroupAccountCurrencySortedByDate =
                subBetweenBalance.stream().sorted(Comparator.comparing(t -> t.getDate("bizdate"),
                Comparator.reverseOrder())).collect(Collectors.groupingBy(e -> (e.getString("accountbank.bankaccountnumber"))+"#"+(e.getDynamicObject(
                "currency").getString("number")), LinkedHashMap::new,Collectors.toList()));
        //按账号、币别分组，按日期排序
        LinkedHashMap<String, List<DynamicObject>> bankBanlanceGroupAccountCurrencySortedByDate = Arrays.stream(outPeriodBankBanlances).sorted(Comparator.comparing(t -> t.getDate("bizdate"))).
                collect(Collectors.groupingBy(e -> (e.getString("accountbank.bankaccountnumber"))+"#"+(e.getDynamicObject(
                "currency").getString("number")), LinkedHashMap::new,Collectors.toList()));
        //开户日期不早于查询开始时间
        if(DateUtils.getDataFormat(bankAccountOpenDate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()>=0)
        {                   //开户日期至结束时间之间的余额
            // Rows dated before the open date are left out, so balances loaded from before opening
            // never anchor this account.
            Set<DynamicObject> subBetweenOpenEndBalances = Arrays.stream(outPeriodBankBanlances).filter(e -> DateUtils.getDataFormat(e.getDate(
                    "bizdate"),true).getTime()-DateUtils.getDataFormat(bankAccountOpenDate,true).getTime()>=0 &&
                   DateUtils.getDataFormat(e.getDate("bizdate"),false).getTime()
                            -DateUtils.getDataFormat(endDate,false).getTime()<=0 )
                    .collect(Collectors.toSet());

                       // Keeps this account's and currency's rows with at least one non-null
                       // amount, earliest first; the first becomes the anchor.
                       List<DynamicObject> subBetweenOpenEndBalanceList = subBetweenOpenEndBalances.stream().filter(e -> bankAccountNumber.equals(e.getString(
                            "accountbank.bankaccountnumber")) && e.getDynamicObject("currency").getString(
                            "number").equals(currencyNumber) && ((null !=e.getBigDecimal("amount")) ||
                            (null !=e.getBigDecimal("valibalance")) || (null !=e.getBigDecimal("lstbalance"))))
                    .sorted(Comparator.comparing(e -> e.getDate("bizdate"))).collect(Collectors.toList());

                        List<DynamicObject> accCurrencyTransDetails = transDetilsSortedGroupByAccCurrency.get(filterKey);
                        //按照日期分组
                LinkedHashMap<Long, List<DynamicObject>> detailsGroupByAccCurrSortedDate   = new LinkedHashMap<>(16);
                if (accCurrencyTransDetails != null) {
                      detailsGroupByAccCurrSortedDate = accCurrencyTransDetails.stream().sorted(Comparator.comparing(t -> t.getDate("bizdate"))).collect(Collectors.groupingBy(r -> DateUtils.getDataFormat(r.getDate("bizdate"),true).getTime(), LinkedHashMap::new, Collectors.toList()));
                        }
                            // With an anchor, the days from the open date up to the day before it
                            // are rebuilt backward, and the days after it forward to endDate.
                            // Example: open date the 3rd, anchor the 5th and endDate the 7th give
                            // the 4th and 3rd backward, then the 6th and 7th forward.
                            if(subBetweenOpenEndBalanceList.size()>0){
                                DynamicObject miniMumBalance =subBetweenOpenEndBalanceList.get(0);
                                Date miniMumBizDate = miniMumBalance.getDate("bizdate");
                                //存在金额为空的情况，将其余两项补齐
                                completeEarlistBalance(bankAccountNumber, currencyNumber, miniMumBalance, transDetilsSortedGroupByAccCurrDate, updateOldBanlanceList);
                                // The other stored rows from the open date to endDate are deleted,
                                // except those dated exactly at the anchor's original bizdate.
                                // With a single usable row, no delete is issued.
                                if(subBetweenOpenEndBalanceList.size()>1){
                                    deleteBalance(bankAccountId,currencyId,bankAccountOpenDate,endDate,miniMumBizDate);
                                }
                                //从最早余额的前一天向前倒推至开户日期
                                Date lastDay = DateUtils.getLastDay(miniMumBizDate,1);
                                calculateBalanceReverseOrder(detailsGroupByAccCurrSortedDate, lastDay, bankAccountOpenDate, companyId,bankAccountId,currencyId,bankId,miniMumBalance,addNewBanlanceList);
                                Date nextDay = DateUtils.getNextDay(miniMumBizDate,1);
                                // The forward pass starts after the completed anchor, so the
                                // anchor row is not rebuilt, only updated.
                                calculateBalance(genBalanceLogGroupByAccCurr, detailsGroupByAccCurrSortedDate, nextDay,endDate, accountBank, currency,companyId,miniMumBalance,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);


                            }else {
                                // There is no usable stored balance since opening. All stored rows
                                // from the open date to endDate are deleted, and the account is
                                // built forward from a zero balance on the open date. The first
                                // day's lstbalance is therefore zero and its amount equals that
                                // day's net movement.
                                DynamicObject preBalance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                                preBalance.set("amount", BigDecimal.ZERO);
                                preBalance.set("valibalance", BigDecimal.ZERO);
                                preBalance.set("lstbalance", BigDecimal.ZERO);
                                deleteBalance(bankAccountId,currencyId,bankAccountOpenDate,endDate,null);
                                calculateBalance(genBalanceLogGroupByAccCurr, detailsGroupByAccCurrSortedDate, bankAccountOpenDate,endDate, accountBank, currency,companyId,preBalance,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);

                            }

        } else  //开户日期小于开始时间
        {

            // The account opened before startDate, so anchors are sought only inside the window.
            List<DynamicObject> subBetweenBalanceList = subBetweenBalanceGroupAccountCurrencySortedByDate.get(filterKey);
            if (null !=subBetweenBalanceList && subBetweenBalanceList.size()>0){
                // Only rows with at least one non-null amount can anchor the calculation. If every
                // row is empty, those rows are deleted and the path without balances is taken.
                boolean allEmpty = true;
                for (DynamicObject subBetweenBalance1 : subBetweenBalanceList) {
                    if(subBetweenBalance1.getBigDecimal("amount")!=null || subBetweenBalance1.getBigDecimal("valibalance")!=null || subBetweenBalance1.getBigDecimal("lstbalance")!=null){
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty){
                    deleteBalance(bankAccountId,currencyId,startDate,endDate,null);
                    // Every row in the window has all three amounts null. Those rows are deleted,
                    // and the window is built as if no stored balance existed.
                    calDataWithoutBalances(genBalanceLogGroupByAccCurr,filterKey, bankBanlanceGroupAccountCurrencySortedByDate, transDetilsSortedGroupByAccCurrency, startDate, endDate, accountBank, currency,companyId,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
                }else {
                    List<DynamicObject> accCurrencyTransDetails = transDetilsSortedGroupByAccCurrency.get(filterKey);
                    //按照日期分组
                    LinkedHashMap<Long, List<DynamicObject>> detailsGroupByAccCurrSortedDate   = new LinkedHashMap<>(16);
                    if (accCurrencyTransDetails != null) {
                        detailsGroupByAccCurrSortedDate= accCurrencyTransDetails.stream().sorted(Comparator.comparing(t -> t.getDate("bizdate"))).collect(Collectors.groupingBy(r -> DateUtils.getDataFormat(r.getDate("bizdate"),true).getTime(), LinkedHashMap::new, Collectors.toList()));
                    }
                    // Groups the usable rows by exact bizdate in ascending order, so the first
                    // group's first row is the earliest anchor. At least one such row exists here
                    // because allEmpty was false.
                    LinkedHashMap<Date, List<DynamicObject>> balanceOrderByDate = subBetweenBalanceList.stream().filter(e -> null !=e.getBigDecimal("amount") || null !=e.getBigDecimal("valibalance") || null !=e.getBigDecimal("lstbalance")).sorted(Comparator.comparing(t -> t.getDate("bizdate")))
                            .collect(Collectors.groupingBy(e -> e.getDate("bizdate"),LinkedHashMap::new, Collectors.toList()));
                    Optional<List<DynamicObject>> balances = balanceOrderByDate.values().stream().findFirst();
                    DynamicObject earliestBalance = balances.get().get(0);
                    Date earliestBalanceBizdate = earliestBalance.getDate("bizdate");
                    completeEarlistBalance(bankAccountNumber, currencyNumber, earliestBalance, transDetilsSortedGroupByAccCurrDate,updateOldBanlanceList);
                    // Stored rows from startDate to endDate are deleted except those at the
                    // anchor's exact bizdate. The days before the anchor are then rebuilt backward
                    // to startDate, and the days after it forward to endDate.
                    if (balanceOrderByDate.size()>0){
                        deleteBalance(bankAccountId,currencyId,startDate,endDate,earliestBalanceBizdate);
                    }
                    //从最早余额的前一天向前倒推至开始时间
                    Date beforeBizdate = DateUtils.getLastDay(earliestBalanceBizdate,1);
                    calculateBalanceReverseOrder(detailsGroupByAccCurrSortedDate, beforeBizdate, startDate, companyId,bankAccountId,currencyId,bankId,earliestBalance,addNewBanlanceList);
                    Date afterBizdate = DateUtils.getNextDay(earliestBalanceBizdate,1);
                    calculateBalance(genBalanceLogGroupByAccCurr, detailsGroupByAccCurrSortedDate, afterBizdate,endDate, accountBank, currency,companyId,earliestBalance,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
                }

            }else {
                // There is no stored balance inside the window. calDataWithoutBalances opens from
                // the latest usable row before startDate, or from zero, and this path deletes no
                // stored rows.
                calDataWithoutBalances(genBalanceLogGroupByAccCurr,filterKey, bankBanlanceGroupAccountCurrencySortedByDate, transDetilsSortedGroupByAccCurrency, startDate, endDate, accountBank, currency,companyId,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
            }
        }
    }

    /**
     * Builds a new bei_bankbalance with all three amounts zero and no bizdate. It serves as the
     * opening balance when no stored row exists.
     */
    private static DynamicObject newBalanceWithZeroValue() {
        DynamicObject preBankBalance;
        preBankBalance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
        preBankBalance.set("amount", BigDecimal.ZERO);
        preBankBalance.set("valibalance", BigDecimal.ZERO);
        preBankBalance.set("lstbalance", BigDecimal.ZERO);
        return preBankBalance;
    }

    /**
     * Deletes the stored bei_bankbalance rows of one account and currency whose bizdate lies
     * between startDate's day start and endDate's day end. When noDeleteDate is given, rows dated
     * exactly at that instant are kept, so its time part must match the stored bizdate. The delete
     * runs at once, apart from the lists saved later.
     */
    private static void deleteBalance(Long bankAccountId, Long currencyId, Date startDate, Date endDate, Date noDeleteDate) {
        QFilter qFilter = new QFilter("accountbank", "=", bankAccountId);
        qFilter.and("currency", "=", currencyId);
        qFilter.and("bizdate", ">=", DateUtils.getDataFormat(startDate,true));
        qFilter.and("bizdate", "<=", DateUtils.getDataFormat(endDate,false));
        if(EmptyUtil.isNoEmpty(noDeleteDate)){qFilter.and("bizdate", "!=", noDeleteDate);}
        DeleteServiceHelper.delete("bei_bankbalance", qFilter.toArray());

    }

    /**
     * Fills the missing fields of an anchor balance from the fields it has and from that day's
     * details, then reduces its bizdate to the start of the day and queues it for update. amount
     * and valibalance are treated as the day's closing, and lstbalance as the closing minus the
     * day's credits plus its debits. Example: amount 1000 alone, with credits 300 and debits 100,
     * gives valibalance 1000 and lstbalance 800. lstbalance 800 alone gives amount and valibalance
     * 1000.
     */
    private static void completeEarlistBalance(String bankAccountNumber, String currencyNumber,
                                               DynamicObject earliestBalance,
                                               LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate,
                                               List<DynamicObject> updateOldBanlanceList) {
        BigDecimal earlistAmount = earliestBalance.getBigDecimal("amount");
        BigDecimal earlistValibalance = earliestBalance.getBigDecimal("valibalance");
        BigDecimal earlistLstbalance = earliestBalance.getBigDecimal("lstbalance");
        Date earlistBizDate = earliestBalance.getDate("bizdate");

        // The anchor day's details are found through the day#account#currency key; when there are
        // none, credits and debits stay zero.
        String filterKey=DateUtils.getDataFormat(earlistBizDate,true).getTime()+"#"+bankAccountNumber+"#"+currencyNumber;
        BigDecimal totalCreditamount = BigDecimal.ZERO;
        BigDecimal totalDebitamount = BigDecimal.ZERO;
        List<DynamicObject> details = transDetilsSortedGroupByAccCurrDate.get(filterKey);
        if(details != null && details.size()>0){
           totalCreditamount = details.stream().map(e -> e.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO,
                     BigDecimal::add);
           totalDebitamount = details.stream().map(e -> e.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO,
                     BigDecimal::add);
         }
        if (null !=earlistAmount && null == earlistValibalance && null == earlistLstbalance){
            earliestBalance.set("valibalance", earlistAmount);
            earliestBalance.set("lstbalance", (earlistAmount.subtract(totalCreditamount)).add(totalDebitamount));
         }else if(null == earlistAmount && null != earlistValibalance && null == earlistLstbalance){
            earliestBalance.set("amount", earlistValibalance);
            earliestBalance.set("lstbalance", (earlistValibalance.subtract(totalCreditamount)).add(totalDebitamount));
         }else if(null == earlistAmount && null == earlistValibalance && null != earlistLstbalance){
            earliestBalance.set("amount", (earlistLstbalance.add(totalCreditamount)).subtract(totalDebitamount));
            earliestBalance.set("valibalance", (earlistLstbalance.add(totalCreditamount)).subtract(totalDebitamount));
         }else if(null != earlistAmount && null != earlistValibalance && null == earlistLstbalance){
            earliestBalance.set("lstbalance", (earlistAmount.subtract(totalCreditamount)).add(totalDebitamount));
         }else if(null == earlistAmount && null != earlistValibalance && null != earlistLstbalance){
            earliestBalance.set("amount", earlistValibalance);
         }else if(null != earlistAmount && null == earlistValibalance && null != earlistLstbalance){
            earliestBalance.set("valibalance", earlistAmount);
         }
        earliestBalance.set("bizdate", DateUtils.getDataFormat(earlistBizDate,true));//归零处理
        // The row is queued even when no field was filled, so the normalized bizdate is still
        // written.
        updateOldBanlanceList.add(earliestBalance);

    }

    /**
     * Handles an account and currency with no usable stored balance inside the window by passing
     * calBalance the earlier usable stored rows together with this key's details.
     */
    private static void calDataWithoutBalances(Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr, String filterKey,
                                               LinkedHashMap<String, List<DynamicObject>>
                                                       bankBanlanceGroupAccountCurrencySortedByDate,
                                               LinkedHashMap<String, List<DynamicObject>>
                                                       transDetilsSortedGroupByAccCurrency, Date startDate, Date endDate,
                                               DynamicObject accountBank, DynamicObject currency, Long companyId, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate, List<DynamicObject> addNewBanlanceList, List<DynamicObject> genBalanceLogList, List<DynamicObject> addNewgenBalanceLogList
    ) {

        // The latest usable balance loaded for the key before startDate becomes the opening
        // balance, and calBalance carries it to the day before startDate. When there is none,
        // calBalance starts from zero.
        List<DynamicObject> preBankBalanceList = bankBanlanceGroupAccountCurrencySortedByDate.getOrDefault(filterKey, new ArrayList<>()).stream()
                .filter(e -> e.getDate("bizdate").getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0 && (null !=e.getBigDecimal("amount") || null !=e.getBigDecimal("valibalance") || null !=e.getBigDecimal("lstbalance")))
                .sorted(Comparator.comparing(t -> t.getDate("bizdate"), Comparator.reverseOrder())).collect(Collectors.toList());
        // Both branches call calBalance the same way. The else passes an empty list, so calBalance
        // takes its empty-details path and uses an empty day map.
        List<DynamicObject> accCurrencyTransDetails = transDetilsSortedGroupByAccCurrency.get(filterKey);
        if (accCurrencyTransDetails != null && accCurrencyTransDetails.size()>0) {
            calBalance(genBalanceLogGroupByAccCurr, accCurrencyTransDetails,preBankBalanceList, startDate, endDate, accountBank, currency,companyId,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
        }else {
            List<DynamicObject> details = new ArrayList<>();
            calBalance(genBalanceLogGroupByAccCurr, details,preBankBalanceList, startDate, endDate, accountBank, currency,companyId,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
        }

    }

    /**
     * Picks the opening balance: the first listed balance, carried over the details of the days
     * after it up to the day before startDate, or a zero balance when the list is empty. It then
     * groups the details by day and runs the forward calculation from startDate.
     */
    private static void calBalance(Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr, List<DynamicObject> accCurrencyTransDetails,
                                   List<DynamicObject> preBankBalanceList, Date startDate, Date endDate,
                                   DynamicObject accountBank, DynamicObject currency, Long companyId, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate, List<DynamicObject> addNewBanlanceList, List<DynamicObject> genBalanceLogList, List<DynamicObject> addNewgenBalanceLogList) {
        // Zero opening used when no earlier stored balance exists. It has no bizdate, and that is
        // what skips the catch-up pass below.
        DynamicObject preBalance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
        preBalance.set("amount", BigDecimal.ZERO);
        preBalance.set("valibalance", BigDecimal.ZERO);
        preBalance.set("lstbalance", BigDecimal.ZERO);

        LinkedHashMap<Long, List<DynamicObject>> details;
        DynamicObject runBalance;

        // Details are grouped by start-of-day millis in both branches. With no details the map
        // stays empty, and each day carries the previous balance.
        if(EmptyUtil.isEmpty(accCurrencyTransDetails)){
            details= new LinkedHashMap<>();
            if (EmptyUtil.isEmpty(preBankBalanceList)){
                runBalance=preBalance;
            }else {
                runBalance= preBankBalanceList.get(0);
            }
        }else {
            details = accCurrencyTransDetails.stream().sorted(Comparator.comparing(t -> DateUtils.getDataFormat(
                    t.getDate("bizdate"),true))).collect(Collectors.groupingBy(r -> DateUtils.getDataFormat(r.getDate("bizdate"),true).getTime(), LinkedHashMap::new, Collectors.toList()));
            if (EmptyUtil.isEmpty(preBankBalanceList)){
                runBalance= preBalance;
            }else {
                runBalance=preBankBalanceList.get(0);
            }
        }
        // Only a stored row has a bizdate. It is carried from the day after it to the day before
        // startDate into a throwaway list, and the last row of that list becomes the opening. The
        // fresh log lists discard the log the inner pass queues. Example: a stored row on the 2nd
        // with startDate the 5th builds the 3rd and 4th, and the 4th opens the 5th; a row on the
        // 4th opens the 5th as it is.
        if (runBalance.getDate("bizdate") != null) {
            List<DynamicObject> daysBeforeStart = new ArrayList<>();
            calculateBalance(genBalanceLogGroupByAccCurr, details, DateUtils.getNextDay(runBalance.getDate("bizdate"),1), DateUtils.getLastDay(startDate,1), accountBank, currency,companyId,runBalance,transDetilsSortedGroupByAccCurrDate,daysBeforeStart,new ArrayList<>(),new ArrayList<>());
            runBalance = daysBeforeStart.isEmpty() ? runBalance : daysBeforeStart.get(daysBeforeStart.size()-1);
        }

        // The main pass writes into the shared lists, so only rows from startDate onward are
        // saved.
        calculateBalance(genBalanceLogGroupByAccCurr, details, startDate,endDate, accountBank, currency,companyId,runBalance,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
    }

    /**
     * Recursive forward pass, one call per day. It builds a row for startDate from preBalance and
     * that day's details, appends it, and calls itself for the next day with the new row as
     * preBalance. Once startDate passes endDate, it queues the key's log instead: the existing log
     * for refresh, or a new log with account and currency when the map is null, empty or lacks the
     * key. Each pass queues exactly one log, and the recursion depth equals the number of days.
     */
    private static void calculateBalance(Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr, LinkedHashMap<Long, List<DynamicObject>> detailsGroupByAccCurrSortedDate, Date startDate, Date endDate, DynamicObject accountBank, DynamicObject currency,Long companyId, DynamicObject preBalance, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate, List<DynamicObject> addNewBanlanceList, List<DynamicObject> genBalanceLogList, List<DynamicObject> addNewgenBalanceLogList) {
        String bankAccountNumber = accountBank.getString("bankaccountnumber");
        Long bankAccountId = accountBank.getLong("id");
        DynamicObject bank = accountBank.getDynamicObject("bank");
        Long bankId = EmptyUtil.isEmpty(bank)?0L:bank.getLong("id");
        String currencyNumber = currency.getString("number");
        Long currencyId = currency.getLong("id");
        if (DateUtils.getDataFormat(startDate,true).getTime()-DateUtils.getDataFormat(endDate,true).getTime()>0){
            String filterKey =bankAccountNumber+"#"+currencyNumber;
            if(genBalanceLogGroupByAccCurr != null && genBalanceLogGroupByAccCurr.size()>0){
                List<DynamicObject> logList = genBalanceLogGroupByAccCurr.get(filterKey);
                if(null==logList || logList.size()==0){
                    DynamicObject newBalanceLog = BusinessDataServiceHelper.newDynamicObject("bei_genbalance_log");
                    newBalanceLog.set("accountbank",bankAccountId);
                    newBalanceLog.set("currency",currencyId);
                    addNewgenBalanceLogList.add(newBalanceLog);
                }else {
                    genBalanceLogList.add(logList.get(0));
                }
            }else {
                    DynamicObject newBalanceLog = BusinessDataServiceHelper.newDynamicObject("bei_genbalance_log");
                    newBalanceLog.set("accountbank",bankAccountId);
                    newBalanceLog.set("currency",currencyId);
                    addNewgenBalanceLogList.add(newBalanceLog);
            }
            return;
        }
        // Looks up the day's details by start-of-day millis, the same key the grouping code
        // builds.
        long currentDateMills = DateUtils.getDataFormat(startDate,true).getTime();

        List<DynamicObject> currentDetails = detailsGroupByAccCurrSortedDate.get(currentDateMills);
        DynamicObject newBanlance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
        newBanlance.set("company",companyId);
        newBanlance.set("accountbank",bankAccountId);
        newBanlance.set("bank",bankId);
        newBanlance.set("currency",currencyId);
        // datasource marks the row as built by this schedule. The row is not stored until
        // detailGenerateBalance saves the list.
        newBanlance.set("datasource", DataSourceEnum.FROMSCHEDULE.getValue());
        newBanlance.set("bizdate",DateUtils.getDataFormat(startDate,true));
        BigDecimal amount,valiBalance,lstBalance;
        if (currentDetails != null && currentDetails.size() > 0) {
            BigDecimal totalCreditamount = currentDetails.stream().map(e -> e.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            BigDecimal totalDebitamount = currentDetails.stream().map(e -> e.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            // other is the day's net movement, credits minus debits. Example: a previous amount of
            // 1000 with credits 200 and debits 50 gives other 150, amount 1150 and lstbalance
            // 1000, the previous closing.
            BigDecimal other =totalCreditamount.subtract(totalDebitamount);

            amount = calMoney(preBalance, bankAccountNumber, currencyNumber, other, CALCULATE_AMOUNT_FLAG, transDetilsSortedGroupByAccCurrDate);
            valiBalance = calMoney(preBalance, bankAccountNumber, currencyNumber, other, CALCULATE_VALIBALANCE_FLAG, transDetilsSortedGroupByAccCurrDate);
            lstBalance = calMoney(preBalance, bankAccountNumber, currencyNumber, other, CALCULATE_LSTBALANCE_FLA, transDetilsSortedGroupByAccCurrDate);



        }else {

            // On a day without details, amount and valibalance keep their previous values, and
            // lstbalance takes the previous amount.
            amount = calMoney(preBalance, bankAccountNumber, currencyNumber, BigDecimal.ZERO, CALCULATE_AMOUNT_FLAG, transDetilsSortedGroupByAccCurrDate);
            valiBalance = calMoney(preBalance, bankAccountNumber, currencyNumber, BigDecimal.ZERO, CALCULATE_VALIBALANCE_FLAG, transDetilsSortedGroupByAccCurrDate);
            lstBalance = calMoney(preBalance, bankAccountNumber, currencyNumber, BigDecimal.ZERO, CALCULATE_LSTBALANCE_FLA, transDetilsSortedGroupByAccCurrDate);

        }
        newBanlance.set("amount",amount);
        newBanlance.set("valibalance",valiBalance);
        newBanlance.set("lstbalance",lstBalance);
        addNewBanlanceList.add(newBanlance);
        Date nextDate = DateUtils.getNextDay(startDate,1);
        calculateBalance(genBalanceLogGroupByAccCurr, detailsGroupByAccCurrSortedDate, nextDate,endDate, accountBank, currency,companyId,newBanlance,transDetilsSortedGroupByAccCurrDate,addNewBanlanceList,genBalanceLogList,addNewgenBalanceLogList);
    }

    /**
     * Recursive backward pass from an anchor. The row dated beforeBizdate equals the next day's
     * balance minus that next day's credits plus its debits. With no details that day, the values
     * are carried over unchanged. Its lstbalance, the closing of the day before it, is the next
     * day's lstbalance minus the row's own day's credits plus its debits. Recursion stops once
     * beforeBizdate is earlier than startDate.
     */
    private static void calculateBalanceReverseOrder(LinkedHashMap<Long, List<DynamicObject>> detailsGroupByAccCurrSortedDate, Date beforeBizdate, Date startDate, Long companyId, Long bankAccountId, Long currencyId, Long bankId, DynamicObject preBalance, List<DynamicObject> addNewBanlanceList) {
        // Stops once the row to build would fall before the range start, so the range start day
        // itself is still built.
        if (DateUtils.getDataFormat(beforeBizdate,true).getTime()-DateUtils.getDataFormat(startDate,true).getTime()<0){
            return;
        }
        // The next day's details separate beforeBizdate's closing from the next day's closing, so
        // they are looked up by calDate, not by beforeBizdate.
        Date calDate = DateUtils.getNextDay(beforeBizdate,1);
        long currentDateMills = DateUtils.getDataFormat(calDate,true).getTime();
        DynamicObject newBanlance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
        newBanlance.set("company",companyId);
        newBanlance.set("accountbank",bankAccountId);
        newBanlance.set("bank",bankId);
        newBanlance.set("currency",currencyId);
        newBanlance.set("datasource", DataSourceEnum.FROMSCHEDULE.getValue());
        newBanlance.set("bizdate",DateUtils.getDataFormat(beforeBizdate,true));
        List<DynamicObject> currentDetails = detailsGroupByAccCurrSortedDate.get(currentDateMills);
        BigDecimal amount,valiBalance,lstBalance;
        if (currentDetails != null && currentDetails.size() > 0) {
            BigDecimal totalCreditamount = currentDetails.stream().map(e -> e.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            BigDecimal totalDebitamount = currentDetails.stream().map(e -> e.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            // Example: a next-day amount of 1000 with next-day credits 300 and debits 100 gives
            // 800 for beforeBizdate. valibalance follows the same rule from its own value.
            amount = (preBalance.getBigDecimal("amount").subtract(totalCreditamount)).add(totalDebitamount);
            valiBalance = (preBalance.getBigDecimal("valibalance").subtract(totalCreditamount)).add(totalDebitamount);
        }else {
            amount = preBalance.getBigDecimal("amount");
            valiBalance = preBalance.getBigDecimal("valibalance");
        }
        // Example: a next-day lstbalance of 800 with own-day credits 50 and debits 20 gives 770.
        // The fold starts from the next day's lstbalance and adds debit minus credit for each
        // detail.
        List<DynamicObject> ownDayDetails = detailsGroupByAccCurrSortedDate.getOrDefault(DateUtils.getDataFormat(beforeBizdate,true).getTime(), new ArrayList<>());
        lstBalance = ownDayDetails.stream().map(e -> e.getBigDecimal("debitamount").subtract(e.getBigDecimal("creditamount"))).reduce(preBalance.getBigDecimal("lstbalance"), BigDecimal::add);
        newBanlance.set("amount",amount);
        newBanlance.set("valibalance",valiBalance);
        newBanlance.set("lstbalance",lstBalance);
        addNewBanlanceList.add(newBanlance);
        Date lastDate = DateUtils.getLastDay(beforeBizdate,1);
        calculateBalanceReverseOrder(detailsGroupByAccCurrSortedDate, lastDate, startDate, companyId,bankAccountId,currencyId,bankId,newBanlance,addNewBanlanceList);
    }

    /**
     * Computes one field of a day's balance from the previous row preBalance and the day's net
     * movement other. amount prefers the previous amount, then the previous valibalance;
     * valibalance prefers them in the opposite order. lstbalance is the previous closing with no
     * movement added. When both are null, a dated preBalance is rebuilt from its lstbalance and
     * its own day's details, while an undated one yields other, or zero for lstbalance. An unknown
     * flag returns zero.
     */
    private static BigDecimal calMoney(DynamicObject preBalance, String bankAccountNumber, String currencyNumber,BigDecimal other, String flag, LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate) {
        BigDecimal preLastAmount = preBalance.getBigDecimal("amount");
        BigDecimal preLastValiBalance = preBalance.getBigDecimal("valibalance");
        BigDecimal preLastLstbalance = preBalance.getBigDecimal("lstbalance");
        Date preLastDate = preBalance.getDate("bizdate");
        BigDecimal value = BigDecimal.ZERO;
        switch (flag) {
            case CALCULATE_AMOUNT_FLAG:
                if (null == preLastAmount) {
                    if (null == preLastValiBalance) {
                        // Example: a preBalance dated the 4th with only lstbalance 800, and
                        // credits 300 and debits 100 on the 4th, has its closing rebuilt as 1000.
                        // amount then becomes 1000 plus other.
                        if (null == preLastDate) {
                            value = other;
                        } else {
                            value = (getBalanceFromTransDetail(preLastDate, bankAccountNumber, currencyNumber, transDetilsSortedGroupByAccCurrDate, preLastLstbalance)
                            ).add(other);
                        }
                    } else {
                        value = preLastValiBalance.add(other);
                    }
                } else {
                    value = preLastAmount.add(other);
                }
                break;
            case CALCULATE_VALIBALANCE_FLAG:
                if (null == preLastValiBalance) {
                    if (null == preLastAmount) {
                        if (null == preLastDate) {
                            value = other;
                        } else {

                            value = (getBalanceFromTransDetail(preLastDate, bankAccountNumber, currencyNumber, transDetilsSortedGroupByAccCurrDate, preLastLstbalance)
                            ).add(other);
                        }
                    } else {
                        value = preLastAmount.add(other);
                    }
                } else {
                    value = preLastValiBalance.add(other);
                }
                break;
            case CALCULATE_LSTBALANCE_FLA:
                if (null == preLastAmount) {
                    if (null == preLastValiBalance) {
                        if (null == preLastDate) {
                            value = BigDecimal.ZERO;
                        } else {
                            value = getBalanceFromTransDetail(preLastDate, bankAccountNumber, currencyNumber, transDetilsSortedGroupByAccCurrDate, preLastLstbalance
                            );
                        }
                    } else {
                        value = preLastValiBalance;
                    }
                } else {
                    value = preLastAmount;
                }
                break;
            default:
        }
        return value;
    }

    /**
     * Rebuilds a row's closing from its lstbalance: lstbalance plus that day's credits minus its
     * debits, the inverse of the lstbalance rule in completeEarlistBalance. With no details for
     * the day, lstbalance is returned unchanged.
     */
    private static BigDecimal getBalanceFromTransDetail(Date preLastDate,
                                                           String bankAccountNumber, String currencyNumber,
                                                           LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrDate,
                                                           BigDecimal preLastLstbalance) {
        String filterKey =DateUtils.getDataFormat(preLastDate,true).getTime()+"#"+bankAccountNumber+"#"+currencyNumber;
        List<DynamicObject> preBalanceDetails = transDetilsSortedGroupByAccCurrDate.get(filterKey);
        BigDecimal preTotalCreditamount = BigDecimal.ZERO;
        BigDecimal preTotalDebitamount = BigDecimal.ZERO;
        if (!EmptyUtil.isEmpty(preBalanceDetails)) {
            preTotalCreditamount = preBalanceDetails.stream().map(e -> e.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            preTotalDebitamount = preBalanceDetails.stream().map(e -> e.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
        }
        return (preLastLstbalance.add(preTotalCreditamount)).subtract(preTotalDebitamount);
    }

    /**
     * 判断银行交易明细的对方单位、对方账号是否属于本方银行账户或本方财务组织（同名账户）。
     *
     * @param transDetail
     * @return
     */
    public static boolean updateSynonym(DynamicObject transDetail, long acctBankId, long companyId ) {
        // Loads the account and the organization from the cache by id and delegates to the
        // overload below.
        return updateSynonym(transDetail, TmcDataServiceHelper.loadSingleFromCache(acctBankId, "bd_accountbanks"),
                TmcDataServiceHelper.loadSingleFromCache(companyId, "bos_org"));
    }

    /**
     * Returns true when the detail's counterparty is the own side. That holds when oppunit equals
     * the account's acctname, its opening organization's name or the company's name, or when
     * oppbanknumber belongs to an account whose company name equals this company's. Names are
     * compared exactly. Empty inputs skip their checks, and when every check is skipped the result
     * is false.
     */
    public static boolean updateSynonym(DynamicObject transDetail, DynamicObject acctBank, DynamicObject company ) {
        //银行交易明细“对方单位”是否为内部账户的名称或开户组织的名称
        String oppUnit = transDetail.getString("oppunit");
        //银行交易明细“对方账号”
        String oppBankNumber = transDetail.getString("oppbanknumber");

        if(EmptyUtil.isNoEmpty(oppUnit)) {
            //银行交易明细“本方银行账号”
            if(null != acctBank) {
                String acctName = acctBank.getString("acctname");
                if(oppUnit.equals(acctName)) {
                    return true;
                }
                // A missing opening organization gives an empty name, which a non-empty oppunit
                // never equals.
                String openOrgName = EmptyUtil.isEmpty(acctBank.getDynamicObject("openorg"))?"":acctBank.getDynamicObject("openorg").getString("name");
                if(oppUnit.equals(openOrgName)) {
                    return true;
                }
            }
            //银行交易明细“本方财务组织”
            if(EmptyUtil.isNoEmpty(company)) {
                String companyName = company.getString("name");
                if(oppUnit.equals(companyName)) {
                    return true;
                }
            }
        }
        // Reached when oppunit is empty or matched nothing. The company is required because its
        // name is compared with the counterparty account's company name.
        if(EmptyUtil.isNoEmpty(oppBankNumber) && EmptyUtil.isNoEmpty(company)) {
            //银行交易明细“本方财务组织”
            String companyName = company.getString("name");
            //根据“对方账号”找到对方账号信息，获得“对方账号”的申请组织
            DynamicObject oppAcctBank = QueryServiceHelper.queryOne("bd_accountbanks", "company.name", new QFilter[]{new QFilter("bankaccountnumber", "=", oppBankNumber)});
            // A bd_accountbanks row found by this number returns at once, true or false. The
            // virtual-account lookup runs only when no such row exists.
            if(EmptyUtil.isNoEmpty(oppAcctBank)) {
                String applyComapny = oppAcctBank.getString("company.name");
                return companyName.equals(applyComapny);
            }else {
                //根据虚拟账号找到银行账户信息，进而取到银行账户信息的申请组织
                QFilter filter = new QFilter("virtualentity.virtualaccount","=",oppBankNumber);
                // Second lookup: an am_accountbank whose virtualentity rows hold this number as a
                // virtual account. Its company name decides the result, and no match falls through
                // to false.
                DynamicObject acctBankByVirtual = QueryServiceHelper.queryOne("am_accountbank", "company.name", new QFilter[]{filter});
                if(EmptyUtil.isNoEmpty(acctBankByVirtual)) {
                    String applyComapny = acctBankByVirtual.getString("company.name");
                    return companyName.equals(applyComapny);
                }
            }
        }
        return false;
    }

    /**
     * Finds the account number of an am_accountbank that has oppBankNumber as a virtual account,
     * finorgtype "3" and acctstatus other than "closed". When no row matches, it returns a single
     * space, not null.
     */
    public static String getOppRelAcct(String oppBankNumber) {
            QFilter filter = new QFilter("virtualentity.virtualaccount", "=", oppBankNumber);
            filter.and("finorgtype", "=", "3");
            filter.and("acctstatus", "!=", "closed");
            DynamicObject acctBankByVirtual = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber", new QFilter[]{filter});
            if(EmptyUtil.isNoEmpty(acctBankByVirtual)) {
                return acctBankByVirtual.getString("bankaccountnumber");
            }else {
                return " ";
            }
        }
}
