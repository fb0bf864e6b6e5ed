/*
 * Reconciles electronic receipts (bei_elecreceipt) against transaction details (bei_transdetail)
 * for each bank account, currency and business date, then stores the outcome as "bei_missingreord"
 * records that each carry a log entry per run. processDataEntity groups entities by date and
 * currency and calls processBankCheck. processBankCheck splits account ids into batches for
 * doBankCheck. doBankCheck builds the query filters, gets the classified rows from
 * getAllElecRecord and hands them, one account at a time, to mergeMissingRecord with the records
 * already stored. The remaining public methods set the receipt flag on business bills, test
 * whether a receipt is a zero-amount file, and copy counterparty fields from a detail onto a
 * receipt.
 */
package kd.tmc.bei.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 核对工具类
 */
public class ElecMatchCheckHelper {

    private static final Log logger = LogFactory.getLog(ElecMatchCheckHelper.class);
    /**
     * Number of account ids sent to one doBankCheck call; for example 450 ids run as batches of
     * 200, 200 and 50.
     */
    private static final int ACCOUNT_BATCH = 200;

    /**
     * 汇总指定日期电子回单与交易明细的核对结果
     */
    public static List<Map<String, Object>> getAllElecRecord(Date bizDate, QFilter accountFilter,
                                                             QFilter filter, Map<Object, DynamicObject> acctMap, Map<Long, Date> acctBank_predictDate) {

        // 0.基础查询字段
        String accountbankSelectField = "id,company,currency,bank,bankaccountnumber";
        // ismatch is turned into an int so that the later groupBy sum gives the number of matched
        // receipts; the detail query uses the same alias "match" so both sides share column names.
        String elecSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,debitamount,creditamount,TO_INT(ismatch) match";
        String detailSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,debitamount,creditamount,TO_INT(ismatchereceipt) match";

        // 1.交易明细及电子回单的过滤条件
        QFilter detailFilter = new QFilter("errortype", QCP.not_in, Arrays.asList("U", "D"));
        // Details lose errortype U and D and get the caller's date and account-number conditions;
        // receipts get the same caller filter plus the company filter below, which the detail
        // query does not use.
        detailFilter.and(filter);
        // Company ids of the loaded accounts; only receipts of these companies are read.
        Set<Long> acctCompanyIds = acctMap.values().stream().map(acct -> acct.getLong("company.id")).collect(Collectors.toSet());
        QFilter companyIdFilter = new QFilter("company", QCP.in, acctCompanyIds);
        // 2.查询电子回单数据，按照银行级分组
        try (
                DataSet accountbankDataSet = QueryServiceHelper.queryDataSet("accountbankDataSet", "bd_accountbanks", accountbankSelectField, accountFilter.toArray(), null);
                DataSet elecDataSet = QueryServiceHelper.queryDataSet("elecDataSet", "bei_elecreceipt", elecSelectField, new QFilter[]{companyIdFilter, filter}, "bizdate ASC");
                DataSet detailDataSet = QueryServiceHelper.queryDataSet("detailDataSet", "bei_transdetail", detailSelectField, detailFilter.toArray(), null);
                DataSet elecDataSet1 = elecDataSet.updateFields(
                        new String[]{"debitamount", "creditamount"},
                        new String[]{
                                "(case when debitamount > 0 then debitamount when creditamount < 0 then creditamount * -1 end)",
                                "(case when creditamount > 0 then creditamount when debitamount < 0 then debitamount * -1 end)"
                        }
                );
                DataSet elecGroupByDataSet = elecDataSet1.groupBy(
                        new String[]{"company", "accountbank", "currency", "bizdate"})
                        .sum("debitamount")
                        .sum("creditamount")
                        .sum("match")
                        .count()
                        .finish();
                DataSet detailDataSet1 = detailDataSet.updateFields(
                        new String[]{"debitamount", "creditamount"},
                        new String[]{
                                "(case when debitamount > 0 then debitamount when creditamount < 0 then creditamount * -1 end)",
                                "(case when creditamount > 0 then creditamount when debitamount < 0 then debitamount * -1 end)"
                        }
                );
                DataSet detailGroupByDataSet = detailDataSet1.groupBy(
                        new String[]{"company", "accountbank", "currency", "bizdate"})
                        .sum("debitamount")
                        .sum("creditamount")
                        .sum("match")
                        .count()
                        .finish();
                DataSet bankElecDataSet = accountbankDataSet
                        .join(elecGroupByDataSet, JoinType.LEFT)
                        .on("company", "company")
                        .on("id", "accountbank")
                        .select(new String[]{"id accountbank", "currency accountcurrency", "company", "bank", "bankaccountnumber"},
                                new String[]{"currency", "to_date(to_char(bizdate,'yyyy-MM-dd'),'yyyy-MM-dd') bizdate", "debitamount", "creditamount", "match", "count"})
                        .finish();
                DataSet bankDetailDataSet = accountbankDataSet
                        .join(detailGroupByDataSet, JoinType.LEFT)
                        .on("company", "company")
                        .on("id", "accountbank")
                        .select(new String[]{"id accountbank", "company", "bank", "bankaccountnumber"},
                                new String[]{"currency", "bizdate", "debitamount", "creditamount", "match", "count"})
                        .finish();
                DataSet elecAnddetailDataSet = bankElecDataSet
                        .join(bankDetailDataSet, JoinType.FULL)
                        .on("company", "company")
                        .on("accountbank", "accountbank")
                        .on("bizdate", "bizdate").on("currency", "currency")
                        .select(new String[]{"company eleccompany", "accountbank elecaccountbank", "bank elecbank", "bizdate elecbizdate",
                                        "currency eleccurrency", "debitamount elecdebitamount", "creditamount eleccreditamount", "match elecmatch", "count eleccount"},
                                new String[]{"company detailcompany", "accountbank detailaccountbank", "bank detailbank", "bizdate detailbizdate",
                                        "currency detailcurrency", "debitamount detaildebitamount", "creditamount detailcreditamount", "match detailmatch", "count detailcount"})
                        .finish();
        ) {
            // Inside the resources, amounts are normalised: a negative debit moves to credit as a
            // positive value, and a negative credit moves to debit. With no else branch, a row
            // with debit -50 and credit 0 gets debit null and credit 50. Both sides are summed and
            // counted per company, account, currency and bizdate. They are left-joined from the
            // accounts, so an account with no data still gives a row with a null bizdate. The two
            // sides are then full-joined into elec* and detail* columns. Only the receipt side
            // truncates bizdate to the day.
            List<Row> rowList = new ArrayList<>(10);
            // Rows where the account exists on both sides but neither side has a bizdate; they are
            // added after all paired rows.
            List<Row> emptyList = new ArrayList<>(10);
            // 电子回单行，按 账号 及 账号+币种 索引，供交易明细行关联
            Map<String, Row> eleRowMap = new HashMap<>(16);
            // A row with a receipt account goes only into eleRowMap and reaches rowList only when
            // a detail-only row is paired with it. A detail-only row met before its receipt row
            // finds no entry and is added on its own.
            for (Row row : elecAnddetailDataSet) {
                // 账户存在但两边都没有业务日期（无数据），最后统一追加
                if (Objects.nonNull(row.get("elecaccountbank")) && Objects.isNull(row.getDate("elecbizdate"))
                        && Objects.nonNull(row.get("detailaccountbank")) && Objects.isNull(row.getDate("detailbizdate")))
                {
                    emptyList.add(row);
                    continue;
                }
                if (Objects.nonNull(row.get("elecaccountbank"))) {
                    // 如果是电子回单， 放到临时的 elecMap.
                    putRowEleMap(row, eleRowMap);
                    continue;
                }
                // 如果是交易明细，根据 银行账号+币种 找电子回单
                Row leftRow = getRowElePairRow(row, eleRowMap);
                if (null != leftRow) {
                    // getSelectRow decides whether the receipt row or the detail row represents
                    // the pair.
                    rowList.add(getSelectRow(leftRow, row));
                    continue;
                }
                // Unpaired detail row: its elec* columns are null, so dataToMap falls back to the
                // detail* values.
                logger.info("no fund right accountBank {} join row", row.get("detailaccountbank"));
                rowList.add(row);
            }
            if (CollectionUtils.isNotEmpty(emptyList)) {
                rowList.addAll(emptyList);
            }
            // Each row becomes a map with balances and a classification, as built in dataToMap.
            List<Map<String, Object>> missRecords = rowList.stream()
                    .map(ElecMatchCheckHelper::dataToMap)
                    .collect(Collectors.toList());
            // 3、按银行账号的预测日期结果筛选需要核对的账户
            Set<Long> allowAccounts = AccountBankHelper.computerByIds(BankFuncEnum.RECEIPT.getValue(),
                            bizDate, bizDate, acctBank_predictDate, acctMap.values()).stream()
                    .filter(t -> !t.isPermit())
                    .map(AccountPredictDateResult::getAccountId)
                    .collect(Collectors.toSet());

            // 3.1.1、只保留上述账户的核对结果
            missRecords = missRecords.stream()
                    .filter(t -> allowAccounts.contains(Long.parseLong(t.get("accountbank").toString())))
                    .collect(Collectors.toList());

            // 3.1.2、补充现金币种为空的情况,  每个币种生成
            missRecords = extendCurrency(missRecords, acctMap);
            // bizdate is overwritten with the requested date on every record, including filler
            // records from extendCurrency and rows whose bizdate was null.
            missRecords.forEach(t -> t.put("bizdate", bizDate));
            return missRecords;
        }

    }


    /**
     * Key "account:" holds the first receipt row of the account and is never replaced, while
     * "account:currency" is overwritten by later rows. For example, account 7 with currency 1
     * gives the keys "7:" and "7:1".
     */
    private static void putRowEleMap(Row eleRow, Map<String, Row> eleRowMap) {
        String key = eleRow.get("elecaccountbank") + ":";
        if (!eleRowMap.containsKey(key)) {
            eleRowMap.put(key, eleRow);
        }
        // 有币种，也放一份
        if (Objects.nonNull(eleRow.get("eleccurrency")))
        {
            key = key + eleRow.get("eleccurrency");
            eleRowMap.put(key, eleRow);
        }
    }

    /**
     * Example: a detail row for account 7 with currency 2 and no "7:2" entry falls back to "7:",
     * which is the first receipt row stored for account 7.
     */
    private static Row getRowElePairRow(Row detailRow, Map<String, Row> eleRowMap) {
        // 优先按账号+币种匹配，否则只按账号匹配
        String key = detailRow.get("detailaccountbank") + ":";
        Object currency = detailRow.get("detailcurrency");
        if (Objects.nonNull(currency) && Objects.nonNull(eleRowMap.get(key + currency)))
        {
            return eleRowMap.get(key + currency);
        }
        return eleRowMap.get(key);
    }

    /**
     * left is a receipt-side row. If its detail columns are empty, the row with the larger count
     * is returned, and a tie goes to right. Example: eleccount 3 and detailcount 5 returns the
     * detail row. Otherwise left already holds both sides and is returned.
     */
    private static Row getSelectRow(Row left, Row right)
    {
        if (Objects.isNull(left.getLong("detailaccountbank")))
        {
            long lc = null != left.getLong("eleccount") ? left.getLong("eleccount") : 0;
            long rc = null != right.getLong("detailcount") ? right.getLong("detailcount") : 0;
            return lc > rc ? left : right;
        }
        return left;
    }

    /**
     * 数据转换成map进行存储
     */
    private static Map<String, Object> dataToMap(Row row) {
        // Each identity field prefers the receipt column and falls back to the detail column.
        // Balances are detail minus receipt, for example detail debit 300 and receipt debit 250
        // give debitbalance 50.
        DetailCorrectTypeEnum checkEnum = getElecCheckResult(row);
        Map<String, Object> checkMap = new HashMap<>(16);
        checkMap.put("company", getRowNoNull(row, "eleccompany", "detailcompany"));
        checkMap.put("bank", getRowNoNull(row, "elecbank", "detailbank"));
        checkMap.put("accountbank", getRowNoNull(row, "elecaccountbank", "detailaccountbank"));
        checkMap.put("currency", getRowNoNull(row, "eleccurrency", "detailcurrency"));
        checkMap.put("bizdate", getRowNoNull(row, "elecbizdate", "detailbizdate"));
        checkMap.put("detailcount", row.get("detailcount"));
        checkMap.put("detailmatchcount", row.get("detailmatch"));
        checkMap.put("detaildebittotal", row.get("detaildebitamount"));
        checkMap.put("detailcredittotal", row.get("detailcreditamount"));
        checkMap.put("eleccount", row.get("eleccount"));
        checkMap.put("elecmatchcount", row.get("elecmatch"));
        checkMap.put("elecdebittotal", row.get("elecdebitamount"));
        checkMap.put("eleccredittotal", row.get("eleccreditamount"));
        checkMap.put("debitbalance", getRowBalance(row, "detaildebitamount", "elecdebitamount"));
        checkMap.put("creditbalance", getRowBalance(row, "detailcreditamount", "eleccreditamount"));
        checkMap.put("checkresult", checkEnum.getResult());
        checkMap.put("checkresultdesc",  checkEnum.getName());
        checkMap.put("correcttype",  checkEnum.getValue());
        checkMap.put("modifytime", new Date());
        return checkMap;
    }

    /**
     * Returns the fallback value, which may also be null, when the primary column is null.
     */
    private static Object getRowNoNull(Row row, String primaryKey, String fallbackKey) {
        return Objects.nonNull(row.get(primaryKey)) ? row.get(primaryKey) : row.get(fallbackKey);
    }

    /**
     * Despite the parameter names, this returns first column minus second column, with null read
     * as zero. Detail 0 and receipt 120 give -120.
     */
    private static BigDecimal getRowBalance(Row row, String debitKey, String creditKey) {
        BigDecimal debit = row.getBigDecimal(debitKey);
        BigDecimal credit = row.getBigDecimal(creditKey);
        debit = Objects.nonNull(debit) ? debit : BigDecimal.ZERO;
        credit = Objects.nonNull(credit) ? credit : BigDecimal.ZERO;
        return debit.subtract(credit);
    }


    /**
     * 根据结果总数，匹配数，借贷方发生额判断结果
     */
    private static DetailCorrectTypeEnum getElecCheckResult(Row row){
        // Both balances are detail minus receipt, so any difference in debit or credit totals
        // makes conditionB false.
        BigDecimal debitBalance = getRowBalance(row, "detaildebitamount", "elecdebitamount");
        BigDecimal creditBalance = getRowBalance(row, "detailcreditamount", "eleccreditamount");
        // 交易明细数量与已匹配数量一致
        boolean conditionA = Objects.equals(row.getLong("detailcount"), row.getLong("detailmatch"));
        // 交易明细和电子回单差额为0
        boolean conditionB = debitBalance.compareTo(BigDecimal.ZERO) == 0 && creditBalance.compareTo(BigDecimal.ZERO) == 0;
        // Decision table: counts agree with zero balances gives ELEC_COMPLETE; counts agree with a
        // balance gives DETAIL_LOST; counts differ with zero balances gives DETAIL_NOT_MATCH;
        // otherwise ELEC_LOST. Objects.equals treats two nulls as equal, so a row with no detail
        // side passes conditionA.
        if (conditionA) {
            return conditionB ? DetailCorrectTypeEnum.ELEC_COMPLETE : DetailCorrectTypeEnum.DETAIL_LOST;
        }
        return conditionB ? DetailCorrectTypeEnum.DETAIL_NOT_MATCH : DetailCorrectTypeEnum.ELEC_LOST;
    }

    /**
     * 针对同一天，当前银行账户可能存在有空币种 和 有币种的情况，所以需要提前扩展所有的币种.
     */
    private static List<Map<String, Object>> extendCurrency(List<Map<String, Object>> missRecords,
                                                            Map<Object, DynamicObject> acctMap){
        // An empty input is returned unchanged.
        if (CollectionUtils.isEmpty(missRecords)) {
            return missRecords;
        }
        // 根据同一账户分组
        Map<Long, List<Map<String, Object>>> acctDataMap = missRecords
                .stream()
                .collect(Collectors.groupingBy(t->Long.valueOf(t.get("accountbank").toString())));
        // Results are built only from accounts in acctMap and follow its iteration order. Records
        // of an account with no configured currency produce nothing.
        List<Map<String, Object>> resRecords = new ArrayList<>(missRecords.size());
        for (Map.Entry<Object, DynamicObject> one : acctMap.entrySet()) {
            Object acctId = one.getKey();
            DynamicObject acct = one.getValue();
            // Currency ids come from the account's currency collection through fbasedataid; empty
            // entries are skipped.
            Set<Long> currencyList = acct.getDynamicObjectCollection("currency")
                    .stream()
                    .map(t -> t.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(t -> t.getLong("id"))
                    .collect(Collectors.toSet());
            List<Map<String, Object>> records = acctDataMap.get(acctId);
            // Accounts without any record are skipped, so no filler is created for them.
            if (CollectionUtils.isEmpty(records)) {
                continue;
            }
            // 按币种索引，空币种记为0
            Map<Long, Map<String, Object>> curMap = records.stream()
                    .collect(Collectors.toMap(t -> Objects.nonNull(t.get("currency")) ? Long.parseLong(t.get("currency").toString()) : 0L,
                            Function.identity(), (existing, replacement) -> existing));

            // A record is carried over only when its currency key is one of the account's currency
            // ids; null currency is keyed 0, and duplicates keep the first record. Example:
            // currencies {1,2} with records for currency 1 and for null give record 1, plus a copy
            // of the null-currency record with its currency set to 2.
            for (Long curId : currencyList) {
                Map<String, Object> dataMap = curMap.get(curId);
                if (Objects.isNull(dataMap)) {
                    dataMap = createMissingRecord(records);
                    dataMap.put("currency", curId);
                }
                resRecords.add(dataMap);
            }
        }
        return resRecords;
    }

    /**
     * Prefers a copy of the first record with an empty currency, so the caller can set the
     * currency without changing the original. Otherwise it builds an ELEC_COMPLETE record from the
     * first record's company, bank, account and bizdate, with all counts and totals null.
     */
    private static Map<String, Object> createMissingRecord(List<Map<String, Object>> records) {
        Optional<Map<String, Object>> find = records.stream()
                .filter(t -> EmptyUtil.isEmpty(t.get("currency")))
                .findFirst();
        if (find.isPresent()) {
            return new HashMap<>(find.get());
        }
        DetailCorrectTypeEnum checkEnum = DetailCorrectTypeEnum.ELEC_COMPLETE;
        Map<String, Object> tempMap = records.get(0);
        Map<String, Object> checkMap = new HashMap<>(16);
        checkMap.put("company", tempMap.get("company"));
        checkMap.put("bank", tempMap.get("bank"));
        checkMap.put("accountbank", tempMap.get("accountbank"));
        checkMap.put("currency", null);
        checkMap.put("bizdate", tempMap.get("bizdate"));
        checkMap.put("detailcount", null);
        checkMap.put("detailmatchcount", null);
        checkMap.put("detaildebittotal", null);
        checkMap.put("detailcredittotal", null);
        checkMap.put("eleccount", null);
        checkMap.put("elecmatchcount", null);
        checkMap.put("elecdebittotal", null);
        checkMap.put("eleccredittotal", null);
        checkMap.put("debitbalance", null);
        checkMap.put("creditbalance", null);
        checkMap.put("checkresult", checkEnum.getResult());
        checkMap.put("checkresultdesc",  checkEnum.getName());
        checkMap.put("correcttype",  checkEnum.getValue());
        checkMap.put("modifytime", new Date());
        return checkMap;
    }

    /**
     * 按账户分批重新核对指定日期的数据
     */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency){
        // Messages from all batches are merged into one map keyed by account id.
        logger.info("processBankCheck id size {}, bizdate {}, bankNumber {}, filterCurrency {}",
                idList.size(), DateUtils.formatString(bizDate, "yyyy-MM-dd"), bankNumber, filterCurrency);
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        // Lists.partition cuts idList into consecutive sublists of at most ACCOUNT_BATCH ids; the
        // last sublist may be shorter.
        List<List<Long>> accountPart = Lists.partition(idList, ACCOUNT_BATCH);
        for (List<Long> part : accountPart) {
            Map<Long, String> tempMap = doBankCheck(part, bizDate, bankNumber, filterCurrency);
            if(EmptyUtil.isNoEmpty(tempMap)){
                errorMsgMap.putAll(tempMap);
            }
        }
        return errorMsgMap;
    }

    /**
     * Same as the four-argument form with no currency filter.
     */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber){
        return processBankCheck(idList, bizDate, bankNumber, null);
    }


    private static Map<Long, String> doBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency){
        QFilter accountFilter = new QFilter("id", QCP.in, idList);
        // 2.1 单天逻辑
        Date enddate = DateUtils.getDataFormat(bizDate, false);
        QFilter filter = new QFilter("bizdate", QCP.large_equals, bizDate).and("bizdate", QCP.less_equals, enddate);
        if (StringUtils.isNotEmpty(bankNumber)) {
            // A comma-separated list such as "a,b" becomes an IN condition on the account number.
            String[] number = bankNumber.split(",");
            filter = filter.and("accountbank.bankaccountnumber", QCP.in, number);
        }
        // 2.从缓存加载银行账户
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache(
                "am_accountbank", "id,name,company,bankaccountnumber,currency", new QFilter("id", QCP.in, idList).toArray());
        // Predict dates for the receipt function, keyed by account id, are later passed to
        // AccountBankHelper.computerByIds.
        Map<Long, Date> acctBank_predictDate = AccountBankHelper.getAcctBankWithPredictDate(acctMap.values(), BankFuncEnum.RECEIPT.getValue());

        Map<Long, String> errorMsgMap = new HashMap<>(16);
        // 3.获取所有明细单对电子回单的跟踪记录
        List<Map<String, Object>> allRecords = getAllElecRecord(bizDate, accountFilter, filter, acctMap, acctBank_predictDate);
        // 指定币种查询的情况
        if (EmptyUtil.isNoEmpty(filterCurrency)) {
            // Objects.equals needs the same boxed type as well as the same value, so a currency
            // stored as a different type than the Long filter is dropped.
            allRecords = allRecords.stream()
                    .filter(t -> Objects.equals(filterCurrency, t.get("currency")))
                    .collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(allRecords)) {
            return errorMsgMap;
        }
        // Records are grouped by account; records with a null account are left out.
        Map<Object, List<Map<String, Object>>> recordMaps = allRecords.stream()
                .filter(t -> Objects.nonNull(t.get("accountbank")))
                .collect(Collectors.groupingBy(t -> t.get("accountbank")));
        // 4.获取已有的差异核对单
        Map<Object, List<DynamicObject>> missDbMap = getAllMissingRecord(idList, bizDate);
        // Every account of the batch is visited, and accounts without records get a null list,
        // which mergeMissingRecord treats as empty.
        for (Long acctId : idList) {
            String errorMsg = mergeMissingRecord(acctId, bizDate, recordMaps.get(acctId), missDbMap.get(acctId));
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMsgMap.put(acctId, errorMsg);
            }
        }
        return errorMsgMap;
    }

    /**
     * 获取所有的自动核对的差异单
     */
    private static Map<Object, List<DynamicObject>> getAllMissingRecord(List<Long> idList, Date bizDate) {
        // Only records with checktype E whose bizdate equals bizDate exactly are loaded, grouped
        // by account id.
        QFilter filter = new QFilter("accountbank", QCP.in, idList).and("bizdate", QCP.equals, bizDate)
                .and("checktype", QCP.equals, "E");
        String selectProp = "billno,company,accountbank,currency,bizdate,checktype,checkresult,checkresultdesc,"
                + "trynum,detailcount,detailmatchcount,eleccount,elecmatchcount,"
                + "detaildebittotal,detailcredittotal,elecdebittotal,eleccredittotal,"
                + "debitbalance,creditbalance,correcttype,modifytime,"
                + "entryentity,edetailcount,edetailmatchcount,eeleccount,eelecmatchcount,"
                + "edetaildebittotal,edetailcredittotal,eelecdebittotal,eeleccredittotal,"
                + "edebitbalance,ecreditbalance,lcheckresult,lcheckresultdesc,exectime";
        DynamicObject[] objects = TmcDataServiceHelper.load("bei_missingreord", selectProp, filter.toArray());
        return Arrays.stream(objects).collect(Collectors.groupingBy(t -> t.getLong("accountbank.id")));
    }

    /**
     * 保存最新的结果
     */
    private static String mergeMissingRecord(Long acctId, Date bizDate, List<Map<String, Object>> recordList, List<DynamicObject> objectList) {
        // 1.无核对结果直接返回
        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("acctId [{}] bizDate [{}] not exist record", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
            return "";
        }
        logger.info("acctId [{}] bizDate [{}] recordSize [{}]", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"), recordList.size());
        // Existing records are keyed by currency pk, with 0 for no currency; duplicates keep the
        // first. The null-currency branch below uses the same 0 key so that the two match.
        Map<Object, DynamicObject> objectMap =
                ((List<DynamicObject>) Optional.ofNullable(objectList).orElseGet(ArrayList::new))
                        .stream()
                        .collect(Collectors.toMap(t -> Objects.nonNull(t.getDynamicObject("currency"))
                                        ? t.getDynamicObject("currency").getPkValue() : 0L,
                                Function.identity(), (existing, replacement) -> existing));
        List<DynamicObject> addObjects = new ArrayList<>(16);
        List<DynamicObject> updateObjects = new ArrayList<>(16);
        for (Map<String, Object> rcMap : recordList) {
            // 业务日期为空时补上
            if (Objects.isNull(rcMap.get("bizdate"))) {
                rcMap.put("bizdate", bizDate);
            }
            Object curId = rcMap.get("currency");
            if (Objects.isNull(curId)) {
                logger.info("acctId [{}] bizDate [{}] not exist currency", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
                // A null currency maps to key 0, the key used for stored records without a
                // currency.
                curId = 0L;
            }
            String result = rcMap.get("checkresult").toString();
            // An existing record is updated and gets a new log entry. A new record is created only
            // when checkresult equals the LOST_LST_BALANCE result; rows with other results and no
            // stored record are not saved.
            DynamicObject object = objectMap.get(curId);
            // 1.存在差异记录
            if (Objects.nonNull(object)) {
                // 保存主表
                mapToObject(rcMap, object);
                // mapToObject does not copy modifytime, so updated records get it here and new
                // records do not.
                object.set("modifytime", rcMap.get("modifytime"));
                // 添加子表
                addNewLog(object, rcMap);
                updateObjects.add(object);
            }
            else if (DetailCorrectTypeEnum.LOST_LST_BALANCE.getResult().equals(result)) {
                // 保存主表
                DynamicObject obj = TmcDataServiceHelper.newDynamicObject("bei_missingreord");
                mapToObject(rcMap, obj);
                obj.set("checktype", "E");
                // A new record starts with checktype E, which is the same value
                // getAllMissingRecord filters on, so later runs find it.
                obj.set("trynum", 0);
                // 添加子表，把主表的数据复制过去
                addNewLog(obj, rcMap);
                addObjects.add(obj);
            }
        }
        if (CollectionUtils.isNotEmpty(addObjects)) {
            logger.info("acctId [{}] bizDate [{}] save object {}", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"), addObjects.size());
            // New records go through the save operation and updated ones through a plain save; new
            // records are saved first.
            SaveServiceHelper.saveOperate("bei_missingreord", addObjects.toArray(new DynamicObject[0]), OperateOption.create());
        }
        if (CollectionUtils.isNotEmpty(updateObjects)) {
            logger.info("acctId [{}] bizDate [{}] update object {}", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"), updateObjects.size());
            SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
        }
        // An empty message means nothing is added to the caller's error map.
        return "";
    }

    /**
     * Appends one entry to entryentity and keeps earlier entries, so each run adds one log row.
     * modifytime is stored as exectime.
     */
    private static void addNewLog(DynamicObject obj, Map<String, Object> map) {
        DynamicObjectCollection logList = obj.getDynamicObjectCollection("entryentity");
        DynamicObject row = logList.addNew();
        row.set("edetailcount", map.get("detailcount"));
        row.set("edetailmatchcount", map.get("detailmatchcount"));
        row.set("eeleccount", map.get("eleccount"));
        row.set("eelecmatchcount", map.get("elecmatchcount"));
        row.set("edetaildebittotal", map.get("detaildebittotal"));
        row.set("edetailcredittotal", map.get("detailcredittotal"));
        row.set("eelecdebittotal", map.get("elecdebittotal"));
        row.set("eeleccredittotal", map.get("eleccredittotal"));
        row.set("edebitbalance", map.get("debitbalance"));
        row.set("ecreditbalance", map.get("creditbalance"));
        row.set("lcheckresult", map.get("checkresult"));
        row.set("lcheckresultdesc", map.get("checkresultdesc"));
        row.set("exectime", map.get("modifytime"));
    }

    /**
     * Copies 17 fields; a key missing from the map sets that field to null.
     */
    private static void mapToObject(Map<String, Object> map, DynamicObject obj) {
        setProperties(obj, map, "company", "accountbank", "currency", "bizdate", "checkresult", "checkresultdesc",
                "detailcount", "detailmatchcount", "eleccount", "elecmatchcount", "detaildebittotal", "detailcredittotal",
                "elecdebittotal", "eleccredittotal", "debitbalance", "creditbalance", "correcttype");
    }

    /**
     * Each key is both the map key and the property name.
     */
    private static void setProperties(DynamicObject obj, Map<String, Object> map, String... keys) {
        for (String key : keys) {
            obj.set(key, map.get(key));
        }
    }

    /**
     * Entities are grouped by bizdate, then by currency id. Each group runs processBankCheck once
     * with its distinct account ids and that currency. Messages for the same account are joined
     * with ";", for example "x" then "y" gives "x;y".
     */
    public static Map<Long, String> processDataEntity(DynamicObject[] dataEntities) {

        // 1、按日期分组，相同的日期跑一次
        Map<Date, List<DynamicObject>> dateEntityMap = Arrays.stream(dataEntities).collect(
                Collectors.groupingBy(d -> d.getDate("bizdate"), Collectors.toList()));
        Map<Long, String> resMap = new HashMap<>(16);
        for (Map.Entry<Date, List<DynamicObject>> one : dateEntityMap.entrySet()) {
            Date bizDate = one.getKey();
            // 2、 相同的币种
            Map<Long, List<DynamicObject>> currMap = one.getValue()
                    .stream().collect(Collectors.groupingBy(t->t.getDynamicObject("currency").getLong("id")));
            for (List<DynamicObject> dataList : currMap.values()) {
                Long currency = dataList.get(0).getDynamicObject("currency").getLong("id");
                List<Long> idList = dataList.stream().map(d -> d.getDynamicObject("accountbank").getLong("id")).distinct().collect(Collectors.toList());
                logger.info("processDataEntity id size {}", idList.size());
                Map<Long, String> map = processBankCheck(idList, bizDate, null, currency);
                // 收集
                for (Map.Entry<Long, String> cur : map.entrySet()) {
                    Long acct = cur.getKey();
                    String res = resMap.get(acct);
                    res = StringUtils.isBlank(res) ? cur.getValue() : res + ";" + cur.getValue();
                    resMap.put(acct, res);
                }
            }
        }
        return resMap;
    }

    /**
     * 设置业务单据是否已获取电子回单，取消时置为未获取.
     */
    public static void setBizBillGetReceipt(String billFormId, Set<Long> billIds, Boolean isCancel) {
        // The bills are loaded and saved in a new transaction. A failed save marks a rollback and
        // rethrows, and the outer catch logs any exception without rethrowing, so the caller never
        // sees a failure.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billFormId, "id, isgetreceipt",
                    new QFilter[] { new QFilter("id", QCP.in, billIds) });

            for (DynamicObject bill : bills) {
                // 取消时置为未获取
                bill.set("isgetreceipt", !isCancel);
            }
            try {
                SaveServiceHelper.save(bills);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception ex) {
            logger.error("setBizBillGetReceipt fail. " + ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
    }

    public static boolean checkReceiptIsFile(DynamicObject receipt) {
        // True only when fileflag is set and both credit and debit amounts are exactly zero.
        return receipt.getBoolean("fileflag") && (receipt.getBigDecimal("creditamount")
                .compareTo(BigDecimal.ZERO) == 0)
                && receipt.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) == 0;
    }

    public static void setFieldValue(DynamicObject tranObj, DynamicObject elecObj) {
        String oppBankNumber = tranObj.getString("oppbanknumber");
        String oppUnit = tranObj.getString("oppunit");
        String oppBank = tranObj.getString("oppbank");
        DynamicObject accountBank = tranObj.getDynamicObject("accountbank");
        String bankAccountNumer = accountBank.getString("bankaccountnumber");
        String accName = accountBank.getString("acctname");
        String bankName = accountBank.getString("bank.name");
        String dataSource = elecObj.getString("datasource");
        String flag = elecObj.getString("creditdebitflag");
        boolean fileFlag = elecObj.getBoolean("fileflag");
        // Fields are set only for receipts with fileflag that come from the bank. With flag "1"
        // the own account is the payer (acc*) and the counterparty the receiver (rec*); any other
        // flag swaps the two sides.
        if (fileFlag && DataSourceEnum.FROMBANK.getValue().equals(dataSource)) {
            // 借方
            if ("1".equals(flag)) {
                elecObj.set("accno", bankAccountNumer);
                elecObj.set("accname", accName);
                elecObj.set("bankname", bankName);
                elecObj.set("recno", oppBankNumber);
                elecObj.set("recname", oppUnit);
                elecObj.set("recbankname", oppBank);
            }
            // 贷方
            else {
                elecObj.set("accno", oppBankNumber);
                elecObj.set("accname", oppUnit);
                elecObj.set("bankname", oppBank);
                elecObj.set("recno", bankAccountNumer);
                elecObj.set("recname", accName);
                elecObj.set("recbankname", bankName);
            }
        }
    }
    
}
