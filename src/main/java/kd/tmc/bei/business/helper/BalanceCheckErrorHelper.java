/*
 * Finds gaps between stored bank balances and bank transaction details for each account, currency
 * and business day, stores them as bei_missingreord records, and re-downloads data to fill those
 * gaps. The check runs from processBankCheck in batches through doBankCheck. There,
 * getAllBalanceRecord and dataToMap build one result map per account and currency, and
 * mergeMissingRecord writes those maps into records of checktype B, adding one log row per update.
 * repairMissingRecord raises each record's try count and saves it. It then re-downloads balances,
 * details or receipts according to the comma-separated codes in correcttype, and finally re-runs
 * the check through processDataEntityByType. All working state lives in the loaded records and
 * result maps; the class itself holds only a logger and a batch size.
 */
package kd.tmc.bei.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.EBReceiptQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 银行存款余额核对缺失记录处理
 *
 * @see ElecMatchCheckHelper
 */
public class BalanceCheckErrorHelper {

    private final static Log logger = LogFactory.getLog(BalanceCheckErrorHelper.class);

    /**
     * Largest number of account ids handled by one doBankCheck call; 450 ids, for example, run as
     * batches of 200, 200 and 50.
     */
    private final static int ACCOUNT_BATCH = 200;

    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber) {
        // No currency filter, so records of every currency found for the accounts are merged.
        return  processBankCheck(idList, bizDate, bankNumber, null);
    }

    /**
     * 按账户分批执行余额核对
     * @param filterCurrency 只处理指定币种的勾稽
     * */
    public static Map<Long, String> processBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency) {
        // idList must not be null, because its size is read before any other work.
        logger.info("processBankCheck id size {}, bizdate {}, bankNumber {}, filterCurrency {}", idList.size(), DateUtils.formatString(bizDate,"yyyy-MM-dd"), bankNumber, filterCurrency);
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        // Each batch is checked on its own. Only non-empty message maps are merged, and a later
        // batch would overwrite an earlier message for the same account id.
        List<List<Long>> accountPart = Lists.partition(idList, ACCOUNT_BATCH);
        for (List<Long> part : accountPart) {
            Map<Long, String> tempMap = doBankCheck(part, bizDate, bankNumber, filterCurrency);
            if (EmptyUtil.isNoEmpty(tempMap)) {
                errorMsgMap.putAll(tempMap);
            }
        }
        return errorMsgMap;
    }

    /**
     * Checks one batch: it builds the results for the given day, optionally keeps one currency,
     * and merges each account's results into its existing missing records.
     */
    private static  Map<Long, String> doBankCheck(List<Long> idList, Date bizDate, String bankNumber, Long filterCurrency) {
        QFilter accountFilter = new QFilter("id", "in", idList);
        // Balances and details are read when their bizdate lies between bizDate and the bound
        // DateUtils.getDataFormat derives from it.
        Date enddate = DateUtils.getDataFormat(bizDate, false);
        QFilter filter = new QFilter("bizdate", ">=", bizDate).and("bizdate","<=", enddate);
        // A comma-separated list of bank account numbers narrows the balance and detail queries.
        // The account query still uses only the ids, and an empty or null value means no
        // narrowing.
        if(StringUtils.isNotEmpty(bankNumber)){
            String[] number = bankNumber.split(",");
            filter = filter.and("accountbank.bankaccountnumber", "in", number);
        }
        // Cached account data keyed by id. It is used to keep only accounts whose query function
        // is allowed and to add a record for every currency listed on the account.
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank", "id,name,company,bankaccountnumber,currency", new QFilter("id", "in", idList).toArray());
        // Predicted dates for the QUERY bank function. getAllBalanceRecord passes them on to
        // AccountBankHelper.computerByIds.
        Map<Long, Date> acctBank_predictDate = AccountBankHelper.getAcctBankWithPredictDate(acctMap.values(), BankFuncEnum.QUERY.getValue());
        Map<Long, String> errorMsgMap = new HashMap<>(16);
        List<Map<String, Object>> allRecords = getAllBalanceRecord(bizDate, accountFilter, filter, acctMap, acctBank_predictDate);
        // The currency filter runs after every record is built, so it narrows what is merged, not
        // what is queried; a record with a null currency never passes a non-null filter.
        if(EmptyUtil.isNoEmpty(filterCurrency)){
            allRecords = allRecords.stream().filter(t -> Objects.equals(filterCurrency,t.get("currency")))
                    .collect(Collectors.toList());
        }
        // Nothing to merge for this batch, so existing missing records are left as they are.
        if (CollectionUtils.isEmpty(allRecords)) {
            return errorMsgMap;
        }
        // Records without an account are dropped, because groupingBy rejects null keys. The keys
        // are the Long ids put into the maps, so lookups by Long account id find them.
        Map<Object, List<Map<String, Object>>> recordMaps = allRecords.stream().filter(t -> Objects.nonNull(t.get("accountbank")))
                .collect(Collectors.groupingBy(t -> t.get("accountbank")));
        // Existing balance-check records for exactly this bizDate, grouped by account id.
        Map<Object, List<DynamicObject>> missDbMap = getAllMissingRecord(idList, bizDate);
        // Loops over the requested ids, not the found records, so an account with no results only
        // logs and adds no message.
        for (Long acctId : idList) {
            String errorMsg = mergeMissingRecord(acctId, bizDate, recordMaps.get(acctId), missDbMap.get(acctId));
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMsgMap.put(acctId, errorMsg);
            }
        }
        return errorMsgMap;
    }

    /**
     * 按核对类型分别处理：余额核对(B)与电子回单核对(E)
     */
    public static void processDataEntityByType(DynamicObject[] dataEntities) {
        // Entities without a currency are skipped. Grouping needs a non-null checktype, because
        // groupingBy throws on a null key; values other than "B" and "E" are grouped but not
        // processed.
        Map<String, List<DynamicObject>> checkTypeMap = Arrays.stream(dataEntities)
                .filter(t -> Objects.nonNull(t.getDynamicObject("currency")))
                .collect(Collectors.groupingBy(t -> t.getString("checktype")));
        // Balance checks (B) are re-run here, and electronic receipt checks (E) are passed to
        // ElecMatchCheckHelper.
        List<DynamicObject> balanceList = checkTypeMap.get("B");
        if (!CollectionUtils.isEmpty(balanceList)) {
            logger.info("process balance check size {}", balanceList.size());
            processDataEntity(balanceList.toArray(new DynamicObject[0]));
        }
        List<DynamicObject> elecList = checkTypeMap.get("E");
        if (!CollectionUtils.isEmpty(elecList)) {
            logger.info("process electric receipt check size {}", elecList.size());
            ElecMatchCheckHelper.processDataEntity(elecList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按业务日期和币种分组重新执行余额核对
     */
    private static void processDataEntity(DynamicObject[] dataEntities) {
        // Groups by bizdate and then by currency, so each processBankCheck call covers one day and
        // one currency. A null bizdate cannot be grouped, and every entity needs an accountbank.
        Map<Date, List<DynamicObject>> dateEntityMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(d -> d.getDate("bizdate"),Collectors.toList()));
        Map<Long, String> resMap = new HashMap<>(16);
        for(Map.Entry<Date, List<DynamicObject>> one : dateEntityMap.entrySet()){
            Date bizDate = one.getKey();
            Map<Long, List<DynamicObject>> currMap = one.getValue().stream()
                    .collect(Collectors.groupingBy(t -> t.getDynamicObject("currency").getLong("id")));
            for(List<DynamicObject> dataList : currMap.values()){
                // Every entity in dataList has this currency id, because it is the grouping key.
                Long currency = dataList.get(0).getDynamicObject("currency").getLong("id");
                // distinct lets an account that appears in several records of the same day and
                // currency be checked only once.
                List<Long> idList = dataList.stream().map(d -> d.getDynamicObject("accountbank").getLong("id"))
                        .distinct().collect(Collectors.toList());
                logger.info("processDataEntity id size {}", idList.size());
                // Passing the currency means the account's results in other currencies are built
                // but not merged, so their missing records stay as they were.
                Map<Long, String> map = processBankCheck(idList, bizDate, null, currency);
                for(Map.Entry<Long, String> cur :map.entrySet()){
                    Long acct = cur.getKey();
                    String res = resMap.get(acct);
                    res = StringUtils.isBlank(res) ? cur.getValue() : res + ";" + cur.getValue();
                    resMap.put(acct,res);
                }
            }
        }
    }

    /**
     * 根据业务日期获取已有的余额缺失记录，按银行账户分组
     */
    private static Map<Object, List<DynamicObject>> getAllMissingRecord(List<Long> idList, Date bizDate) {
        // Loads only checktype B records whose bizdate equals bizDate; receipt-check records (E)
        // are not touched here.
        QFilter filter = new QFilter("accountbank", "in", idList)
                .and("bizdate", "=", bizDate)
                .and("checktype","=","B");
        // The entry entity and its l-prefixed fields are loaded too, so a log row can be added and
        // the record saved back whole.
        String selectProp = "billno,company,accountbank,currency,bizdate,checktype,checkresult,checkresultdesc," +
                "trynum,count,lstbalance,debittotal,credittotal,amount,balance,detailtime,lstbalancetime,balancetime," +
                "lstdatasource,datasource,correcttype,modifytime,entryentity,lcount,llstbalance,ldebittotal,lcredittotal," +
                "lamount,lbalance,lcheckresult,lcheckresultdesc,exectime";
        DynamicObject[] objects = TmcDataServiceHelper.load("bei_missingreord", selectProp, filter.toArray());
        // Grouped by the Long account id, so doBankCheck can look records up with its own ids.
        return Arrays.stream(objects).collect(Collectors.groupingBy(t->t.getLong("accountbank.id")));
    }

    /**
     * 将新的核对结果合并到已有缺失记录 <br><br>
     *
     * <pre>
     * 1、同币种已有缺失记录时，更新记录并追加一条日志<br>
     * 2、没有已有缺失记录时，只为缺失期初余额的结果新增缺失记录
     * </pre>
     */
    private static String mergeMissingRecord(Long acctId, Date bizDate, List<Map<String, Object>> recordList, List<DynamicObject> objectList) {
        // Without results nothing is saved and existing records keep their last state. Every path
        // returns an empty string.
        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("acctId [{}] bizDate [{}] not exist record", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
            return "";
        }
        // Existing records keyed by currency primary key, with 0L when no currency is set. If two
        // records share a currency, the first loaded is kept and the other is neither updated nor
        // saved.
        Map<Object, DynamicObject> objectMap = Optional.ofNullable(objectList).orElseGet(ArrayList::new).stream()
                .collect(Collectors.toMap(t -> Objects.nonNull(t.getDynamicObject("currency")) ? t.getDynamicObject("currency").getPkValue() : 0L, Function.identity(), (p, q) -> p));
        List<DynamicObject> addObjects = new ArrayList<>(10);
        List<DynamicObject> updateObjects = new ArrayList<>(10);
        Set<Long> curSet = new HashSet<>(16);
        for (Map<String, Object> rcMap : recordList) {
            // Fills a missing bizdate so the copied record always has a business date.
            if(Objects.isNull(rcMap.get("bizdate"))){
                rcMap.put("bizdate", bizDate);
            }
            // The currency value must be a Long or the cast fails. A null currency becomes 0L, so
            // it matches an existing record that has no currency.
            Long curId = (Long)rcMap.get("currency");
            if(Objects.isNull(curId)){
                logger.info("acctId [{}] bizDate [{}] not exist currency", acctId, DateUtils.formatString(bizDate, "yyyy-MM-dd"));
                curId = 0L;
            }
            // Only the first result per currency is used. Two results that both lack a currency
            // both map to 0L, and the second is ignored.
            if (curSet.contains(curId)) {
                continue;
            }
            curSet.add(curId);
            // checkresult must be present, since toString is called on it; it decides below
            // whether a new record may be created.
            String result = rcMap.get("checkresult").toString();
            DynamicObject object = objectMap.get(curId);
            if (Objects.nonNull(object)) {
                // Update path: the check fields are copied and modifytime is set on its own
                // because mapToObject does not copy it. Each check then adds one more log row to
                // the record's history.
                mapToObject(rcMap, object);
                object.set("modifytime", rcMap.get("modifytime"));
                addNewLog(object, rcMap);
                updateObjects.add(object);
            } else {
                // 没有已有缺失记录时，只新增缺失期初余额的记录
                if(DetailCorrectTypeEnum.LOST_LST_BALANCE.getResult().equals(result)){
                    // Creation path: checktype is fixed to B and trynum starts at 0, so
                    // repairMissingRecord's later increments count real repair attempts.
                    DynamicObject obj = TmcDataServiceHelper.newDynamicObject("bei_missingreord");
                    mapToObject(rcMap, obj);
                    obj.set("checktype", "B");
                    obj.set("trynum", 0);
                    addNewLog(obj, rcMap);
                    addObjects.add(obj);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(addObjects)) {
            // New records go through the entity's save operation with default options, while
            // updated records below are written with a plain save.
            SaveServiceHelper.saveOperate("bei_missingreord",addObjects.toArray(new DynamicObject[0]), OperateOption.create());
        }
        if (CollectionUtils.isNotEmpty(updateObjects)) {
            logger.info("update object {}", updateObjects.size());
            SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
        }
        return "";
    }

    /**
     * Appends one log row per call and keeps earlier rows. The check figures are copied under
     * l-prefixed names, and the result's modifytime becomes the execution time.
     */
    private static void addNewLog(DynamicObject obj, Map<String, Object> map) {
        DynamicObjectCollection logList = obj.getDynamicObjectCollection("entryentity");
        DynamicObject row = logList.addNew();
        row.set("lcount", map.get("count"));
        row.set("llstbalance", map.get("lstbalance"));
        row.set("ldebittotal", map.get("debittotal"));
        row.set("lcredittotal", map.get("credittotal"));
        row.set("lamount", map.get("amount"));
        row.set("lbalance", map.get("balance"));
        row.set("lcheckresult", map.get("checkresult"));
        row.set("lcheckresultdesc", map.get("checkresultdesc"));
        row.set("exectime", map.get("modifytime"));
    }

    /**
     * Copies the listed keys from the result map; a key absent from the map sets its property to
     * null. bank and modifytime are not among the copied keys.
     */
    private static void mapToObject(Map<String, Object> map, DynamicObject obj) {
        setProperties(obj, map, "company", "accountbank", "currency", "bizdate", "checkresult", "checkresultdesc",
                "count", "lstbalance", "amount", "credittotal", "debittotal", "balance",
                "detailtime", "balancetime", "lstbalancetime", "lstdatasource", "datasource","correcttype");
    }

    private static void setProperties(DynamicObject obj, Map<String, Object> map, String... keys) {
        // Copies each key with the same name on both sides. Order does not matter, since each key
        // is written once.
        for (String key : keys) {
            obj.set(key, map.get(key));
        }
    }

    /**
     * 获取账户在业务日期内的余额核对记录
     */
    public static List<Map<String, Object>> getAllBalanceRecord(Date bizDate, QFilter accountFilter, QFilter filter,
                                                                Map<Object, DynamicObject> acctMap, Map<Long, Date> acctBank_predictDate) {
        // Collects one result map per account and currency for the requested day. The result lists
        // only accounts whose query function is allowed, is expanded to every currency on the
        // account, and carries the caller's bizDate.
        List<Map<String, Object>> missRecords = new ArrayList<>(16);
        String accountbankSelectField = "id,company,currency,bank,bankaccountnumber";
        String balanceSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,lstbalance,amount,datasource,modifytime,createtime";
        // Details are read with the transbalance, debit and credit fields; balances with the
        // opening balance (lstbalance) and current balance (amount).
        String detailSelectField = "id,company,currency,accountbank,accountbank.bank,bizdate,transbalance,debitamount,creditamount,modifytime,createtime";
        // 排除错误类型为U/D的交易明细
        QFilter detailFilter = new QFilter("errortype","not in", Arrays.asList("U","D"));
        // Details use the same date and bank-number filter as balances, on top of the error-type
        // exclusion.
        detailFilter.and(filter);

        // Accounts are left-joined to grouped balances and, separately, to grouped details, so
        // every account appears on both sides even without data. The two sides are then
        // full-joined on company, account, bizdate and currency. Balance groups keep the latest
        // modifytime; detail groups sum debit and credit, count rows and keep the latest
        // modifytime. Only the balance-side bizdate is cut to a plain day before the join. All
        // DataSets are closed when the block ends.
        try (DataSet accountbankDataSet = QueryServiceHelper.queryDataSet("accountbankDataSet", "bd_accountbanks",
                accountbankSelectField, accountFilter.toArray(), null);
             DataSet bankbalanceDataSet = QueryServiceHelper.queryDataSet("bankbalanceDataSet", "bei_bankbalance",
                     balanceSelectField, filter.toArray(), "bizdate ASC");
             DataSet detailDataSet = QueryServiceHelper.queryDataSet("detailDataSet", "bei_transdetail",
                     detailSelectField, detailFilter.toArray(), null);
             // 根据维度字段分组，取余额和明细的最新更新时间，并汇总明细借贷金额和笔数
             DataSet balanceGroupByDataSet = bankbalanceDataSet.groupBy(new String[]{"id", "company", "accountbank", "currency", "bizdate", "lstbalance", "amount", "datasource"})
                     .max("modifytime", "balanceupdatetime").finish();
             DataSet detailGroupByDataSet = detailDataSet.groupBy(new String[]{"company", "accountbank", "currency", "bizdate"})
                     .max("modifytime", "detailupdatetime").sum("debitamount").sum("creditamount").count().finish();
             // 将账号和余额左连接，通过ID取出所有银行账号信息
             DataSet bankBalanceDataSet = accountbankDataSet.join(balanceGroupByDataSet, JoinType.LEFT)
                     .on("company", "company").on("id", "accountbank")
                     .select(new String[]{"id accountbank", "currency accountcurrency", "company", "bank", "bankaccountnumber"},
                             new String[]{"id", "currency", "lstbalance", "amount", "datasource",
                                     "to_date(to_char(bizdate,'yyyy-MM-dd'),'yyyy-MM-dd') bizdate", "balanceupdatetime"})
                     .finish();
             // 将账号和银行明细左连接，通过ID取出所有银行账号信息
             DataSet bankDetailDataSet = accountbankDataSet.join(detailGroupByDataSet, JoinType.LEFT)
                     .on("company", "company").on("id", "accountbank")
                     .select(new String[]{"id accountbank", "company", "bank", "bankaccountnumber"},
                             new String[]{"count", "currency", "debitamount", "creditamount", "bizdate", "detailupdatetime"})
                     .finish();
             // 将以上的数据全连接，得到余额和银行明细的对应情况
             DataSet balanceAnddetailDataSet = bankBalanceDataSet.join(bankDetailDataSet, JoinType.FULL)
                     .on("company", "company").on("accountbank", "accountbank")
                     .on("bizdate", "bizdate").on("currency", "currency")
                     .select(new String[]{"id", "company balancecompany", "accountbank balanceaccountbank", "bank balancebank", "bizdate balancebizdate", "lstbalance", "amount", "datasource", "balanceupdatetime", "currency balancecurrency"},
                             new String[]{"accountbank detailaccountbank", "company detailcompany", "bank detailbank", "count", "debitamount", "creditamount", "bizdate detailbizdate", "detailupdatetime", "currency detailcurrency"})
                     .finish();) {
            // Each joined row is keyed as account:currency:yyyy-MM-dd, and the detail side's key
            // replaces the balance side's when both carry an account. A missing currency shows as
            // "null" and a missing date as an empty string; rows with neither account get no key.
            List<Tuple<String, Row>> rowList = new ArrayList<>(10);
            for(Row row : balanceAnddetailDataSet){
                String rowKey = null;
                if(EmptyUtil.isNoEmpty(row.get("balanceaccountbank"))){
                    rowKey = getRowBalanceKey(row);
                }
                if(EmptyUtil.isNoEmpty(row.get("detailaccountbank"))){
                    rowKey = getRowDetailKey(row);
                }
                // 防止数据异常导致无法使用Collectors.groupingBy
                if(null != rowKey){
                    rowList.add(Tuple.create(rowKey, row));
                }
            }
            // Rows sharing a key are gathered into lists, keeping the order in which they were
            // read.
            List<List<Row>> rowGroup = rowList.stream().collect(Collectors.groupingBy(t->t.item1))
                    .values().stream().map(t->t.stream().map(w->w.item2).collect(Collectors.toList())).collect(Collectors.toList());
            // One row is used as it is. With two rows, the left row wins if it carries both an
            // account on the detail side and one on the balance side; otherwise chooseRow decides.
            // A key with three or more rows yields no record.
            for(List<Row> rows : rowGroup){
                Row row = null;
                if(rows.size() == 1){
                    row = rows.get(0);
                }
                if(rows.size() == 2){
                    Row left = rows.get(0);
                    Row right = rows.get(1);
                    boolean isMatch = Objects.nonNull(left.getLong("detailaccountbank")) && Objects.nonNull(left.getLong("balanceaccountbank"));
                    row = isMatch ? left : chooseRow(left, right);
                }
                if(null == row){
                    continue;
                }
                // Each chosen row is turned into a map at once, while the DataSets are still open.
                missRecords.add(dataToMap(row));
            }
            // 只保留当前可查询下载的账户
            Set<Long> allowAccounts = AccountBankHelper.computerByIds(BankFuncEnum.QUERY.getValue(),
                    bizDate, bizDate, acctBank_predictDate, acctMap.values())
                    .stream().filter(t->!t.isPermit())
                    .map(AccountPredictDateResult::getAccountId).collect(Collectors.toSet());
            // Keeps records of accounts whose QUERY prediction over bizDate has isPermit false.
            // Every remaining record must carry an account id, because its text is parsed as a
            // long.
            missRecords = missRecords.stream().filter(t->allowAccounts.contains(Long.parseLong(t.get("accountbank").toString())))
                    .collect(Collectors.toList());
            // 当银行账号下应该有币种数与加总明细后的币种数不一致时，手动补全
            missRecords = extendCurrency(missRecords, acctMap);
            // 统一设置业务日期
            missRecords.forEach(t->t.put("bizdate", bizDate));
            // At this point records have been expanded to the account's currencies, and all of
            // them carry the caller's bizDate instead of the joined row dates.
            return missRecords;
        }
    }

    /**
     * 同一键下有两行时选择其中一行
     * <pre>
     * 右行没有借贷金额时：左行有余额取左行，否则取右行；<br>
     * 右行有借贷金额时取右行
     * </pre>
     *
     * @return 选中的行
     */
    private static Row chooseRow(Row left, Row right) {
        // 右行没有借贷金额
        if(null == right.getBigDecimal("debitamount") && null == right.getBigDecimal("creditamount")){
            // 左行也没有余额时取右行
            if(null == left.getBigDecimal("lstbalance") && null == left.getBigDecimal("amount")){
                // Neither row carries figures, so the detail-side row is returned anyway.
                return right;
            }
            // The right row has no debit or credit but the left has a balance, so the balance side
            // is kept.
            return left;
        }
        // Any debit or credit on the right row makes it win, even when the left row holds
        // balances.
        return right;
    }

    /**
     * 按银行账户上的币种补全缺失的币种记录 <br>
     * 银行账号取自原数据 币种取自银行账号
     *
     * @param missRecords 缺失记录
     * @param acctMap 银行账户
     * @return 重新计算的缺失记录
     */
    private static List<Map<String, Object>> extendCurrency(List<Map<String, Object>> missRecords, Map<Object, DynamicObject> acctMap) {
        // An empty list is returned as it was, with no account expansion.
        if(CollectionUtils.isEmpty(missRecords)){
            return missRecords;
        }
        // Groups by account id parsed from text, so the keys are Long whatever the stored type.
        Map<Long, List<Map<String, Object>>> acctDataMap = missRecords.stream().collect(Collectors.groupingBy(t -> Long.valueOf(t.get("accountbank").toString())));
        List<Map<String, Object>> resRecords = new ArrayList<>(missRecords.size());
        // Follows the cached accounts, so accounts without records are skipped. Only records whose
        // currency is listed on the account reach the result.
        for(Map.Entry<Object,DynamicObject> one : acctMap.entrySet()){
            Object acctId = one.getKey();
            DynamicObject acct = one.getValue();
            // 币种取自银行账户
            Set<Long> currencyList = acct.getDynamicObjectCollection("currency")
                    .stream().map(t -> t.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(t -> t.getLong("id")).collect(Collectors.toSet());
            // Every account that gets this far has at least one record, which createMissingRecord
            // relies on.
            List<Map<String, Object>> records = acctDataMap.get(acctId);
            if (CollectionUtils.isEmpty(records)) {
                // 无缺失记录
                continue;
            }
            // One record per currency, with 0L for none; when two share a currency, the first is
            // kept.
            Map<Long, Map<String, Object>> curMap = records.stream().collect(Collectors.toMap(t -> Objects.nonNull(t.get("currency"))
                    ? Long.parseLong(t.get("currency").toString()): 0L, Function.identity(), (p, q) -> p));
            // Example: an account lists currencies 1 and 2 but only has a record for 1. The result
            // holds that record plus a created one for 2.
            for(Long curId : currencyList){
                Map<String, Object> dataMap = curMap.get(curId);
                if(Objects.isNull(dataMap)){
                    // 当前币种不在缺失记录中时为其补一条
                    dataMap = createMissingRecord(records);
                    // The currency is set after creation, so a copied record without a currency
                    // takes this one.
                    dataMap.put("currency", curId);
                }
                resRecords.add(dataMap);
            }
        }
        return resRecords;
    }

    /**
     * 创建缺失记录 默认缺失3种结果
     */
    private static Map<String, Object> createMissingRecord(List<Map<String, Object>> records) {
        // Reuses a record that has no currency if one exists. The HashMap copy lets the caller set
        // a currency without changing the original map, though the values themselves are shared.
        Optional<Map<String, Object>> find = records.stream().filter(t -> EmptyUtil.isEmpty(t.get("currency"))).findFirst();
        if(find.isPresent()){
            return new HashMap<>(find.get());
        }
        // Otherwise the first record supplies company, bank, account and bizdate; the caller
        // guarantees the list is not empty.
        Map<String, Object> tempMap = records.get(0);
        // 默认结果：缺失期初余额、缺失当前余额、缺失交易明细
        List<String> tipList = Arrays.asList(DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue(),
                DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue(), DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
        // Names are joined with ";" for the description, and codes with "," so that
        // repairMissingRecord can match each code as a comma-bounded token.
        String resultInf = tipList.stream().map(t->DetailCorrectTypeEnum.getName(t)).collect(Collectors.joining(";"));
        String correctTypes = tipList.stream().collect(Collectors.joining(","));
        Map<String, Object> checkMap = new HashMap<>(16);
        checkMap.put("company", tempMap.get("company"));
        checkMap.put("bank", tempMap.get("bank"));
        checkMap.put("accountbank", tempMap.get("accountbank"));
        checkMap.put("currency", null);
        checkMap.put("bizdate", tempMap.get("bizdate"));
        // A made-up record has no details and no figures, so count is 0 and every amount and time
        // is null.
        checkMap.put("count", 0);
        checkMap.put("lstbalance", null);
        checkMap.put("amount", null);
        checkMap.put("debittotal", null);
        checkMap.put("credittotal", null);
        checkMap.put("balance", null);
        checkMap.put("detailtime", null);
        checkMap.put("lstbalancetime", null);
        checkMap.put("balancetime", null);
        checkMap.put("lstdatasource", null);
        checkMap.put("datasource", null);
        // The lost-opening-balance result lets mergeMissingRecord create a new record for this
        // currency even when none exists.
        checkMap.put("checkresult", DetailCorrectTypeEnum.LOST_LST_BALANCE.getResult());
        checkMap.put("checkresultdesc", resultInf);
        checkMap.put("correcttype", correctTypes);
        checkMap.put("modifytime", new Date());
        return checkMap;
    }

    /**
     * Example: account 1001 with currency 7 gives "1001:7:" followed by the bizdate in yyyy-MM-dd
     * form.
     */
    private static String getRowBalanceKey(Row row) {
        String dateStr = Objects.nonNull(row.getDate("balancebizdate"))
                ? DateUtils.formatString(row.getDate("balancebizdate"), "yyyy-MM-dd") : "";
        return row.get("balanceaccountbank") + ":" + row.get("balancecurrency") + ":" + dateStr;
    }

    /**
     * Same format as the balance key but built from the detail-side columns, so a balance-side row
     * and a detail-side row for the same day get the same key.
     */
    private static String getRowDetailKey(Row row) {
        String dateStr = Objects.nonNull(row.getDate("detailbizdate"))
                ? DateUtils.formatString(row.getDate("detailbizdate"), "yyyy-MM-dd") : "";
        return row.get("detailaccountbank") + ":" + row.get("detailcurrency") + ":" + dateStr;
    }

    /**
     * 数据转换
     *
     * @param row 合并后的数据
     * @return map
     */
    private static Map<String, Object> dataToMap(Row row) {
        // 更新时间
        Date balanceupdatetime = row.getDate("balanceupdatetime");
        // The latest update times of the detail group and the balance group feed conditionC and
        // conditionD.
        Date detailupdatetime = row.getDate("detailupdatetime");
        // 业务日期
        Date balancebizdate = row.getDate("balancebizdate");
        Date detailbizdate = row.getDate("detailbizdate");
        // 期初余额和当日余额可能为空
        BigDecimal lstbalance = row.getBigDecimal("lstbalance");
        // The day's closing balance from the balance table; null when the account has no balance
        // row.
        BigDecimal amount = row.getBigDecimal("amount");
        BigDecimal debittotal = row.getBigDecimal("debitamount");
        BigDecimal credittotal = row.getBigDecimal("creditamount");
        // 期初余额来源：1 已有期初余额；5 无期初余额
        AtomicInteger lstBalanceSource = EmptyUtil.isNoEmpty(lstbalance)
                ? new AtomicInteger(1)
                : new AtomicInteger(5);
        // Starts as the balance's update time. It is replaced below when the opening balance has
        // to be looked up elsewhere, and becomes null when no source is found.
        Date lstbalanceupdatetime = balanceupdatetime;
        // The balance side is preferred and the detail side is the fallback, so rows present on
        // only one side still get a date, account and currency.
        Date bizDate = (Date) getRowValue(row, "balancebizdate", "detailbizdate");
        Long bankAcct = (Long) getRowValue(row, "balanceaccountbank", "detailaccountbank");
        Long currency = (Long) getRowValue(row, "balancecurrency", "detailcurrency");
        // The opening balance is looked up only when it is missing and a date is known. params
        // passes the source counter, changed in place, and carries the update time back in its
        // second slot.
        if(EmptyUtil.isEmpty(lstbalance) && EmptyUtil.isNoEmpty(bizDate)){
            Object[] params = {lstBalanceSource, lstbalanceupdatetime};
            lstbalance = getLastBankDetail(bankAcct, currency, bizDate, params);
            lstbalanceupdatetime = (Date)params[1];
        }
        // Stores the difference, not an account balance: opening 100, credit 50, debit 30 and
        // current 120 give 100 + 50 - 30 - 120 = 0.
        BigDecimal balance = getBalance(lstbalance, amount, debittotal, credittotal);
        // 无交易明细时笔数为0
        Integer count = row.getInteger("count") == null ? 0 : row.getInteger("count");
        // 完整数据即期初+贷方合计-借方合计=当日余额
        // 需要提前判等 下面C/D要取值
        boolean condA = conditionA(lstbalance, amount, debittotal, credittotal);
        // Reduces the five source codes to three types: 1 for a balance source, 2 for a detail
        // source, 3 for none.
        int lstBalanceType = conditionB(lstBalanceSource.get());
        // When the sums agree, condC and condD ask whether the data was updated after its business
        // day. When they do not agree, they only ask whether a current balance or any detail
        // exists.
        boolean condC = condA ? conditionC(balancebizdate, balanceupdatetime) : isAmountExist(amount, balancebizdate);
        boolean condD = condA ? conditionD(detailbizdate, detailupdatetime) : isTransDetailExist(count);
        List<String> tipList = new ArrayList<>(16);
        // tipList is filled by the call: the primary code first, then any extra codes.
        DetailCorrectTypeEnum resultType = getDetailCorrectTypeEnum(tipList, condA, lstBalanceType, condC, condD);
        String result = resultType.getResult();
        // Tips become ";"-joined names for display and ","-joined codes for correcttype.
        String resultInf = tipList.stream().map(t->DetailCorrectTypeEnum.getName(t)).collect(Collectors.joining(";"));
        String correctTypes = tipList.stream().collect(Collectors.joining(","));
        Long company = (Long) getRowValue(row, "balancecompany", "detailcompany");
        Long bank = (Long) getRowValue(row, "balancebank", "detailbank");
        Map<String, Object> checkMap = new HashMap<>(16);
        checkMap.put("company", company);
        checkMap.put("bank", bank);
        checkMap.put("accountbank", bankAcct);
        checkMap.put("currency", currency);
        checkMap.put("bizdate", bizDate);
        checkMap.put("count", count);
        checkMap.put("lstbalance", lstbalance);
        checkMap.put("amount", amount);
        checkMap.put("debittotal", debittotal);
        checkMap.put("credittotal", credittotal);
        checkMap.put("balance", balance);
        checkMap.put("detailtime", detailupdatetime);
        checkMap.put("lstbalancetime", lstbalanceupdatetime);
        checkMap.put("balancetime", balanceupdatetime);
        // Source codes 1 and 2 become "B", 3 and 4 become "D", and anything else an empty string.
        checkMap.put("lstdatasource", getLstBalanceSource(lstBalanceSource.get()));
        checkMap.put("datasource", row.getString("datasource"));
        checkMap.put("checkresult", result);
        checkMap.put("checkresultdesc", resultInf);
        checkMap.put("correcttype", correctTypes);
        // Result time; it becomes the log row's execution time and, on updates, the record's
        // modifytime.
        checkMap.put("modifytime", new Date());
        return checkMap;
    }

    /**
     * Example: with no opening balance found (type 3), a current balance present and no details,
     * the result is LOST_LST_BALANCE with tips LOST_LST_BALANCE and LOST_TRADE_DETAIL.
     */
    private static DetailCorrectTypeEnum getDetailCorrectTypeEnum(List<String> tipList,
                                                                 boolean condA, int lstBalanceType, boolean condC, boolean condD) {
        DetailCorrectTypeEnum resultType;
        // In each branch the first failing condition sets the result, and later conditions only
        // add tips; the order is opening source, then balance, then details.
        if (condA) {
            // A(是) 余额与流水勾稽一致
            if(2 == lstBalanceType){
                // 期初余额来源于交易明细
                resultType = DetailCorrectTypeEnum.INTACT_NOT_TRADE;
                // The sums agree but the opening came from details, and a failed C or D adds its
                // own tip.
                tipList.add(DetailCorrectTypeEnum.INTACT_NOT_TRADE.getValue());
                checkAddTip(tipList, condC, DetailCorrectTypeEnum.INTACT_NOT_ENDTIME.getValue());
                checkAddTip(tipList, condD, DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA.getValue());
            }else if(!condC){
                // 余额在业务日期之后未更新
                resultType = DetailCorrectTypeEnum.INTACT_NOT_ENDTIME;
                tipList.add(DetailCorrectTypeEnum.INTACT_NOT_ENDTIME.getValue());
                checkAddTip(tipList, condD, DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA.getValue());
            }else if(!condD){
                // 明细在业务日期之后未更新
                resultType = DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA;
                tipList.add(DetailCorrectTypeEnum.INTACT_NOT_HISTORICALDATA.getValue());
            }else{
                // Everything agrees and both sides were updated after the business day.
                resultType = DetailCorrectTypeEnum.INTACT;
                tipList.add(DetailCorrectTypeEnum.INTACT.getValue());
            }
        } else {
            // A(否) 丢失期初余额 丢失当日余额 丢失交易明细
            if(3 == lstBalanceType){
                // 期初余额不存在
                resultType = DetailCorrectTypeEnum.LOST_LST_BALANCE;
                // A lost opening balance also reports a missing current balance and missing
                // details when those conditions fail.
                tipList.add(DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue());
                checkAddTip(tipList, condC, DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue());
                checkAddTip(tipList, condD, DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
            }else if(!condC){
                // 当日余额不存在
                resultType = DetailCorrectTypeEnum.LOST_CUR_BALANCE;
                tipList.add(DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue());
                checkAddTip(tipList, condD, DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
            } else if(!condD){
                // 交易明细不存在
                resultType = DetailCorrectTypeEnum.LOST_TRADE_DETAIL;
                tipList.add(DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue());
            }else{
                // Opening, current balance and details all exist but still do not add up.
                resultType = DetailCorrectTypeEnum.LOST_NOT_ENDTIME;
                tipList.add(DetailCorrectTypeEnum.LOST_NOT_ENDTIME.getValue());
            }
        }
        return resultType;
    }

    /**
     * 获取期初余额
     * @param params [0]期初余额来源：2 前一日银行账户余额；3 前一日交易明细；
     *               4 当日首笔交易明细倒推；5 无法获得期初余额；[1]期初余额更新时间
     */
    public static BigDecimal getLastBankDetail(Long bankAcct, Long currency, Date bizdate, Object[] params) {
        // params[0] must be an AtomicInteger and params[1] a Date or null, or the casts fail; the
        // source is written through the AtomicInteger so the caller sees it.
        AtomicInteger lstBalanceSource = (AtomicInteger)params[0];
        Date lstbalanceupdatetime = (Date)params[1];
        // 获取前一日余额数据
        List<QFilter> lastfilters = getLstQfilter(bankAcct, currency, bizdate, true);
        BigDecimal balance = null;
        try (DataSet balanceds = QueryServiceHelper.queryDataSet("getLastBankDetail", "bei_bankbalance", "amount,modifytime",
                lastfilters.toArray(new QFilter[0]), null)) {
            // The first row is taken without ordering. The source is set to 2 even if its amount
            // is null, and a later step then overwrites it.
            if (balanceds.hasNext()) {
                Row next = balanceds.next();
                balance = next.getBigDecimal("amount");
                lstBalanceSource.set(2);
                lstbalanceupdatetime = next.getDate("modifytime");
            }
        }
        QFilter detailErrorFilter = new QFilter("errortype","not in", Arrays.asList("U","D"));
        // 如果前一日无余额，则以前一天最后一笔交易流水为准
        if (EmptyUtil.isEmpty(balance)) {
            // A copy, so the balance filters stay as they are when the error filter is added.
            ArrayList<QFilter> detailFilter = new ArrayList<>(lastfilters);
            detailFilter.add(detailErrorFilter);
            // The previous day's last detail, by biztime and then sortno, gives its running
            // balance as this day's opening; the source is 3.
            try (DataSet ds = QueryServiceHelper.queryDataSet("getLastBankDetail", "bei_transdetail", "transbalance,modifytime",
                    detailFilter.toArray(new QFilter[0]), "biztime desc,sortno desc", 1)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    balance = next.getBigDecimal("transbalance");
                    lstBalanceSource.set(3);
                    lstbalanceupdatetime = next.getDate("modifytime");
                }
            }
        }
        // 前一日都没有时，用当日首笔交易流水倒推期初余额
        if (EmptyUtil.isEmpty(balance)) {
            // Same-day filters; the list is mutable, so the error filter can be added to it.
            List<QFilter> todayfilters = getLstQfilter(bankAcct, currency, bizdate, false);
            todayfilters.add(detailErrorFilter);
            try (DataSet ds = QueryServiceHelper.queryDataSet("getCBankDetail", "bei_transdetail", "transbalance,modifytime,debitamount,creditamount",
                    todayfilters.toArray(new QFilter[0]), "biztime asc,sortno asc", 1)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    BigDecimal intbalance = next.getBigDecimal("transbalance");
                    BigDecimal debitamount = next.getBigDecimal("debitamount");
                    BigDecimal creditamount = next.getBigDecimal("creditamount");
                    // Opening is worked back from the first same-day detail: a running balance of
                    // 300 after a credit of 200 gives 300 + 0 - 200 = 100. Null debit or credit
                    // counts as zero.
                    if (Objects.nonNull(intbalance)) {
                        debitamount = Objects.nonNull(debitamount) ? debitamount : Constants.ZERO;
                        creditamount = Objects.nonNull(creditamount) ? creditamount : Constants.ZERO;
                        balance = intbalance.add(debitamount).subtract(creditamount);
                        lstBalanceSource.set(4);
                        lstbalanceupdatetime = next.getDate("modifytime");
                    }
                }
            }
        }
        // 最后如果还是没有，标识来源无 否则 插入更新时间
        if (EmptyUtil.isEmpty(balance)) {
            // No source found: the source becomes 5 and the update time is cleared, so dataToMap
            // stores a null opening time.
            lstBalanceSource.set(5);
            params[1] = null;
        }else{
            params[1] = lstbalanceupdatetime;
        }
        return balance;
    }

    /**
     * Matches bizdate by equality, either on the previous day from DateUtils.getNextDay(bizdate,
     * -1) or on bizdate itself, plus account and currency. The returned list is mutable.
     */
    private static List<QFilter> getLstQfilter(Long bankAcct, Long currency, Date bizdate, boolean isLastDay) {
        List<QFilter> newFilter = new ArrayList<>();
        if (isLastDay) {
            newFilter.add(new QFilter("bizdate", "=", DateUtils.getNextDay(bizdate, -1)));
        } else {
            newFilter.add(new QFilter("bizdate", "=", bizdate));
        }
        newFilter.add(new QFilter("accountbank.id", "=", bankAcct));
        newFilter.add(new QFilter("currency.id", "=", currency));
        return newFilter;
    }

    private static String getLstBalanceSource(int source) {
        // Codes 1 and 2 mean the opening came from a balance, 3 and 4 from details, and 5 from
        // nothing.
        switch (source) {
            case 1:
            case 2:
                return "B";
            case 3:
            case 4:
                return "D";
            case 5:
            default:
                return "";
        }
    }

    private static BigDecimal getBalance(BigDecimal lstbalance, BigDecimal amount, BigDecimal debittotal,
                                         BigDecimal credittotal) {
        // 差额 = 期初余额 + 贷方合计 - 借方合计 - 当日余额
        lstbalance = lstbalance == null ? BigDecimal.ZERO : lstbalance;
        amount = amount == null ? BigDecimal.ZERO : amount;
        debittotal = debittotal == null ? BigDecimal.ZERO : debittotal;
        credittotal = credittotal == null ? BigDecimal.ZERO : credittotal;
        // Nulls count as zero: opening null, credit 50, debit 0 and current 40 give 0 + 50 - 0 -
        // 40 = 10.
        return lstbalance.add(credittotal).subtract(debittotal).subtract(amount);
    }

    /**
     * 银行余额与银行流水完整 <br>
     * 完整数据即期初 + 贷方合计 - 借方合计 = 当日余额
     *
     * @return TRUE-是 FALSE-否
     */
    private static boolean conditionA(BigDecimal lstbalance, BigDecimal amount, BigDecimal debittotal,
                                      BigDecimal credittotal) {
        // Without an opening balance the sums never count as agreeing, even when every other
        // figure is zero.
        if(Objects.isNull(lstbalance)){
            return false;
        }
        amount = amount == null ? BigDecimal.ZERO : amount;
        debittotal = debittotal == null ? BigDecimal.ZERO : debittotal;
        credittotal = credittotal == null ? BigDecimal.ZERO : credittotal;
        BigDecimal balance = lstbalance.add(credittotal).subtract(debittotal).subtract(amount);
        // compareTo ignores scale, so 0.00 counts as zero.
        return balance.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 期初余额类型
     *
     * @return 1-期初余额取自余额 2-期初余额取自交易明细 3-无期初余额
     */
    private static int conditionB(int lstBalanceType) {
        // Example: source 4 (worked back from the first detail) gives type 2, and source 5 gives
        // type 3.
        if (1 != lstBalanceType && 2 != lstBalanceType) {
            if (3 != lstBalanceType && 4 != lstBalanceType) {
                return 3;
            }
            // 期初余额来源于交易明细
            return 2;
        }
        // 期初余额来源于银行账户余额
        return 1;
    }

    /**
     * 余额在业务日期之后是否有更新
     *
     * @param balanceDate       银行余额业务日期
     * @param lastModifyDate    银行余额最后修改时间
     * @return 最后修改日期晚于业务日期
     */
    private static boolean conditionC(Date balanceDate, Date lastModifyDate) {
        // Compares calendar days only, so an update made on the business day itself gives false,
        // and any null gives false.
        return Objects.nonNull(balanceDate) && Objects.nonNull(lastModifyDate)
                && DateUtils.date2LocalDate(lastModifyDate).isAfter(DateUtils.date2LocalDate(balanceDate));
    }

    /**
     * 交易明细在业务日期之后是否有更新
     *
     * @param tradDate          银行明细业务日期
     * @param lastModifyDate    银行明细最后修改时间
     * @return 最后修改日期晚于业务日期
     */
    private static boolean conditionD(Date tradDate, Date lastModifyDate) {
        // Same rule as conditionC, applied to the detail group's date and latest update.
        return Objects.nonNull(tradDate) && Objects.nonNull(lastModifyDate)
                && DateUtils.date2LocalDate(lastModifyDate).isAfter(DateUtils.date2LocalDate(tradDate));
    }

    /**
     * 当日余额是否存在
     */
    private static boolean isAmountExist(BigDecimal amount, Date balanceDate) {
        // Both the current balance and its business date must be present.
        return Objects.nonNull(amount) && Objects.nonNull(balanceDate);
    }

    /**
     * 是否存在交易明细
     */
    private static boolean isTransDetailExist(int count) {
        // count is 0 when the join found no detail group.
        return count > 0;
    }

    /**
     * Adds the tip only when the condition failed.
     */
    private static void checkAddTip(List<String> tipList, boolean check, String tip){
        if(!check){
            tipList.add(tip);
        }
    }

    private static Object getRowValue(Row row, String checkKey, String optionKey) {
        // Falls back to the second key only when the first value is null.
        return row.get(checkKey) == null ? row.get(optionKey) : row.get(checkKey);
    }

    // ==============================补录=================================================

    /**
     * 重新下载当日余额
     */
    private static List<OperateErrorInfo> repairTodayBalance(DynamicObject currency, List<Long> acctIds, Date bizDate) {
        // A one-day window on bizDate for the given accounts in one currency; failed results are
        // turned into error infos.
        BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, bizDate, bizDate, acctIds);
        List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
        return ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
    }

    /**
     * 重新下载昨日余额
     */
    private static List<OperateErrorInfo> repairYesterdayBalance(DynamicObject currency, List<Long> acctIds, Date bizDate) {
        // The window runs from DateUtils.getLastDay(bizDate, 1) to bizDate.
        BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, DateUtils.getLastDay(bizDate, 1), bizDate, acctIds);
        List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
        return ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
    }

    /**
     * 重新下载银行交易明细
     */
    private static List<OperateErrorInfo> downloadDetail(DynamicObject currency, List<Long> acctIds, Date bizDate) {
        // Keeps accounts whose QUERY prediction for bizDate has isPermit false; details are
        // downloaded only for those.
        List<AccountPredictDateResult> predictResult = AccountBankHelper.computerByIds(BankFuncEnum.QUERY.getValue(), acctIds, bizDate, bizDate);
        List<Long> realAcctIds = predictResult.stream().filter(t -> !t.isPermit()).map(AccountPredictDateResult::getAccountId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(realAcctIds)) {// 没有可下载的银行账号时直接返回空
            return Collections.emptyList();
        }
        DetailQueryParam detailQueryParam = new DetailQueryParam(currency, bizDate, bizDate, realAcctIds, false);
        // Asks the service to fetch details from the bank for the single-day window.
        detailQueryParam.setDownloadFromBank(true);
        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam).downTransDetails();
        return ErrorInfoHelper.convertErrorInfos(results);
    }

    /**
     * 重新下载电子回单
     */
    private static OperateErrorInfo downloadElecReceipt(DynamicObject accountBank, Date bizDate, DynamicObject currency) {
        // Uses the RECEIPT function prediction for this one account; when isPermit is true nothing
        // is downloaded and no error is reported.
        AccountPredictDateResult predict = AccountBankHelper.computerById(BankFuncEnum.RECEIPT.getValue(), accountBank.getLong("id"), bizDate, bizDate);
        if (predict.isPermit()) {
            return null;
        }
        ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, bizDate, bizDate);
        ElecReceiptResult elecReceiptResult = new EBReceiptQueryService(receiptQueryParam).downReceipt();
        // Only a result with a non-blank message gives an error, keyed by the account id. A null
        // result or a blank message counts as success.
        if (elecReceiptResult != null && EmptyUtil.isNotBlank(elecReceiptResult.getErrMsg())) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(elecReceiptResult.getErrMsg());
            operateErrorInfo.setPkValue(accountBank.getLong("id"));
            return operateErrorInfo;
        }
        return null;
    }

    /**
     * 补录数据
     * <pre>
     * 1、尝试次数加一并保存<br>
     * 2、按缺失类型重新下载昨日余额、当日余额、交易明细和电子回单<br>
     * 3、重新执行核对
     * </pre>
     *
     * @param dataEntities 缺失记录
     */
    public static List<OperateErrorInfo> repairMissingRecord(DynamicObject[] dataEntities) {
        // Each code is wrapped in commas, and each record's correcttype is wrapped the same way
        // before matching, so only whole codes match. For example, ",A,B," contains ",B," but not
        // ",AB,". A null correcttype matches nothing.
        String curWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_CUR_BALANCE.getValue(),",");
        String lstWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue(),",");
        String tradWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_TRADE_DETAIL.getValue(),",");
        String entWrap = StringUtils.wrap(DetailCorrectTypeEnum.LOST_NOT_ENDTIME.getValue(),",");
        String detailWrap = StringUtils.wrap(DetailCorrectTypeEnum.DETAIL_LOST.getValue(),",");
        String detailMatchWrap = StringUtils.wrap(DetailCorrectTypeEnum.DETAIL_NOT_MATCH.getValue(),",");
        String elecWrap = StringUtils.wrap(DetailCorrectTypeEnum.ELEC_LOST.getValue(),",");
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(dataEntities.length);
        // A lost opening balance triggers a re-download of the previous day's balance.
        Predicate<DynamicObject> ybPre = data -> StringUtils.contains(StringUtils.wrap(data.getString("correcttype"), ","), lstWrap);
        // A lost current balance triggers a re-download of the day's balance.
        Predicate<DynamicObject> tbPre = data -> StringUtils.contains(StringUtils.wrap(data.getString("correcttype"), ","), curWrap);
        // Lost details, a sum that does not add up (LOST_NOT_ENDTIME) or DETAIL_LOST trigger a
        // detail download.
        Predicate<DynamicObject> dePre = data -> StringUtils.containsAny(StringUtils.wrap(data.getString("correcttype"), ","), tradWrap, entWrap, detailWrap);
        // 电子回单只处理核对类型为E的记录
        Predicate<DynamicObject> elPre = data -> "E".equals(data.getString("checktype")) && StringUtils.containsAny(StringUtils.wrap(data.getString("correcttype"), ","), detailWrap, detailMatchWrap, elecWrap);
        Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>> ybFun = p -> repairYesterdayBalance(p.getLeft(), p.getMiddle(), p.getRight());
        Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>> tbFun = p -> repairTodayBalance(p.getLeft(), p.getMiddle(), p.getRight());
        Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>> deFun = p -> downloadDetail(p.getLeft(), p.getMiddle(), p.getRight());
        // Takes currency and bizdate from the group's first record, which all members share
        // through the grouping key. Account ids are not de-duplicated, and errors are appended to
        // the shared list.
        BiConsumer<List<DynamicObject>, Function<Triple<DynamicObject, List<Long>, Date>, List<OperateErrorInfo>>> collectFun = (t, fun) -> {
            DynamicObject one = t.get(0);
            List<Long> acctIds = t.stream().map(p -> p.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toList());
            DynamicObject currency = one.getDynamicObject("currency");
            Date bizDate = one.getDate("bizdate");
            logger.info("repair currency {} bizDate {} acctIds {}", currency.getString("name"), DateUtils.formatString(bizDate,"yyyy-MM-dd"), acctIds.size());
            Triple<DynamicObject, List<Long>, Date> param = Triple.of(currency, acctIds, one.getDate("bizdate"));
            errorInfoList.addAll(fun.apply(param));
        };
        // The key joins the formatted bizdate with the currency's primary key.
        Function<DynamicObject, String> groupClassFun = t -> DateUtils.formatString(t.getDate("bizdate"),"yyyy-MM-dd")
                + t.getDynamicObject("currency").getPkValue();
        // Records without bizdate or currency are skipped: no try is counted, nothing is
        // downloaded and they are not re-checked.
        List<DynamicObject> entityList = Arrays.stream(dataEntities).filter(t -> Objects.nonNull(t.getDate("bizdate"))
                        && Objects.nonNull(t.getDynamicObject("currency")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityList)) {
            logger.info("not fund entityList");
            return errorInfoList;
        }
        // The try count is raised and saved before any download, so an attempt counts even if a
        // download fails.
        entityList.forEach(t->t.set("trynum", t.getInt("trynum")+1));
        dataEntities = entityList.toArray(new DynamicObject[0]);
        logger.info("save dataList size {}", dataEntities.length);
        TmcDataServiceHelper.save(dataEntities);
        // 按缺失类型分类，再按业务日期和币种分组
        entityList.stream().filter(ybPre).collect(Collectors.groupingBy(groupClassFun)).values().forEach(t -> collectFun.accept(t, ybFun));
        // A record can match several predicates and is then repaired once for each. The order is
        // previous-day balance, day balance, details, then receipts.
        entityList.stream().filter(tbPre).collect(Collectors.groupingBy(groupClassFun)).values().forEach(t -> collectFun.accept(t, tbFun));
        entityList.stream().filter(dePre).collect(Collectors.groupingBy(groupClassFun)).values().forEach(t -> collectFun.accept(t, deFun));
        // Receipts are downloaded per record, not per group.
        List<DynamicObject> elecList = entityList.stream().filter(elPre).collect(Collectors.toList());
        errorInfoList.addAll(processRepairReceipt(elecList));

        logger.info("process dataList size {}", dataEntities.length);
        // Re-checks the saved records once all downloads have run, so the new data can clear or
        // change their results.
        processDataEntityByType(dataEntities);
        return errorInfoList;
    }

    /**
     * 电子回单补录
     */
    private static List<OperateErrorInfo> processRepairReceipt(List<DynamicObject> receiptList){
        // An empty list from processRepairReceipt adds no errors.
        if (CollectionUtils.isEmpty(receiptList)) {
            return Collections.emptyList();
        }
        List<OperateErrorInfo> resList = new ArrayList<>(receiptList.size());
        for (DynamicObject data : receiptList) {
            // Each record needs accountbank, bizdate and currency; only failed downloads add an
            // entry.
            OperateErrorInfo operateErrorInfo = downloadElecReceipt(data.getDynamicObject("accountbank"),
                    data.getDate("bizdate"), data.getDynamicObject("currency"));
            if(Objects.nonNull(operateErrorInfo)){
                resList.add(operateErrorInfo);
            }
        }
        return resList;
    }

    /**
     * 核对记录结果描述
     * @param list 核对记录
     */
    public static void setLangCheckDesc(DynamicObjectCollection list){
        for (DynamicObject obj : list) {
            // Splits correcttype on commas and replaces each code with its enum name. Names are
            // joined with ",", not the ";" used when results are built, and an empty code string
            // gives an empty description.
            String correctType = obj.getString("correcttype");
            String descLang = Arrays.stream(StringUtils.split(correctType, ","))
                    .map(DetailCorrectTypeEnum::getName)
                    .collect(Collectors.joining(","));
            obj.set("checkresultdesc", descLang);
        }
    }

}
