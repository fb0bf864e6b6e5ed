/*
 * Turns a bank's batch balance response into bei_bankbalance records. handleResultBody parses the
 * "balances" array and groups rows by account number and currency. It sorts each group by balance
 * date and, for each row, updates the record with the same account, currency and date or creates
 * one. BalanceHelper.dealEndDate works out end dates from neighbouring dates and fills a list of
 * records that are updated after the main save, all in one new transaction. The account-to-company
 * map filled while parsing is read by getBankLogInfo to choose the log's org id, so log info built
 * after the response can use it.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.extpoint.balance.IFillBankBalance;
import kd.tmc.bei.business.ebservice.request.DownBalanceBuilder;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.balance.Balance;

/**
 * 余额批量查询服务：
 * 按银行返回的余额更新或新增银行余额记录
 */
public class BatchBalanceService implements IEBService<BalanceResult> {


    private static final Log logger = LogFactory.getLog(BatchBalanceService.class);

    /**
     * Account number to company id, filled in handleResultBody only for rows without an error.
     */
    private final Map<String, Long> accountMap = new HashMap<>();

    /**
     * Returned by getEBResult; the error callbacks set its message (and code), and
     * handleResultBody sets its balance map.
     */
    private final BalanceResult balanceResult = new BalanceResult();
    private final BalanceQueryInfo queryInfo;

    public BatchBalanceService(BalanceQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    /**
     * Unlike handleEBException, only the message is set here; no error code is set.
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        balanceResult.setErrMsg(errMsg);

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        balanceResult.setErrCode(new ErrorCode("batchBalance",errMsg));
        balanceResult.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // The response is expected to hold a "balances" JSON array; each element is mapped onto a
        // Balance.
        JSONObject response = JSON.parseObject(resultBody);
        JSONArray balancesJSONArray = (JSONArray)response.get("balances");
        List<Balance> balances = balancesJSONArray.toJavaList(Balance.class);
        // Per account number, holds either the bank's error text (String) or the saved record.
        // Later rows for the same account overwrite earlier ones, so an account with rows for two
        // currencies or dates ends with only the last one processed.
        Map<String, Object> balanceMap = new HashMap<>();
        Map<Long,Balance> balMap = new HashMap<>(balances.size());
        List<DynamicObject> balanceList = new ArrayList<>(balances.size());
        List<DynamicObject> updateBalanceList = new ArrayList<>(balances.size());
        Map<String, DynamicObject> bankAccountCache = new HashMap<>();
        // Runs in its own new transaction. Any exception, including an unknown account or a
        // non-numeric amount, marks it for rollback and is rethrown, so neither the save nor the
        // update is kept and the balance map is not set.
        try(TXHandle tx = TX.requiresNew()){
            try {
                //先按账号、币别分组，再按余额时间升序，便于逐条生成截止日期
                Map<String, List<Balance>> groupedAndSorted = balances.stream()
                        .collect(Collectors.groupingBy(balance -> balance.getAccNo() + "#" + balance.getCurrency(),
                                Collectors.collectingAndThen(Collectors.toList(), list -> list.stream()
                                        .sorted(Comparator.comparing(Balance::getBalanceDateTime)).collect(Collectors.toList()))));

                groupedAndSorted.forEach((key,value)->{
                    // 获取全部余额日期
                    List<Date> bizDates = value.stream().map(s->DateUtils.stringToDate(s.getBalanceDateTime(),"yyyy-MM-dd")).collect(Collectors.toList());
                    for(int i=0; i<value.size(); i++) {
                        Balance balance = value.get(i);
                        String acctNo = balance.getAccNo();
                        DynamicObject bankAcct = bankAccountCache.computeIfAbsent(acctNo, this::getBankAcctByNo);
                        // One account number missing from bd_accountbanks aborts the whole batch,
                        // not just that row.
                        if(bankAcct == null){
                            throw new TmcBizException(TmcErrorCode.COMMON,new String[]{
                                    String.format(ResManager.loadKDString("银行返回的银行账号：%s，在“资金云>账户管理”中不存在。",
                                            "BalanceQueryServiceStragety_0",
                                            "tmc-bei-business",
                                            new Object[0]), acctNo)});
                        }

                        // Rows with an error get no record, and their account is not added to
                        // accountMap.
                        if(StringUtils.isNotEmpty(balance.getError())){
                            balanceMap.put(acctNo,balance.getError());
                        }else{
                            accountMap.put(acctNo, bankAcct.getDynamicObject("company").getLong("id"));
                            String currentBalance    = balance.getCurrentBalance();
                            String availableBalance  = balance.getAvailableBalance();
                            String lastDayAvailableBalance  = balance.getLastDayAvailableBalance();
                            String freezeBalance     = balance.getFreezeBalance();
                            // The full row as JSON is handed to the extension plugin in
                            // dealExtData.
                            String balanceString = SerializationUtils.toJsonString(balance);
                            String balanceDate = balance.getBalanceDateTime();
                            Date bizdate = DateUtils.stringToDate(balanceDate, "yyyy-MM-dd");
                            // 余额行的币别按编码取币别，行未返回币别（或币别不存在）时取查询币别
                            DynamicObject rowCurrency = StringUtils.isEmpty(balance.getCurrency()) ? null : TmcDataServiceHelper.loadSingleFromCache(
                                    "bd_currency", "id", new QFilter[]{new QFilter("number", "=", balance.getCurrency())});
                            // Example: currency "USD" found in bd_currency gives that currency's
                            // id; an empty or unknown code falls back to the query's currency.
                            Object currencyId = rowCurrency == null ? queryInfo.getCurrency().getPkValue() : rowCurrency.getPkValue();
                            // 根据前后余额日期生成截止日期
                            Date lastEndDate = BalanceHelper.dealEndDate(i, bizDates, bizdate, bankAcct.getLong("id"),
                                    currencyId, updateBalanceList);
                            logger.info("余额批量查询响应：账户("+acctNo + ");当前余额("+currentBalance
                                    + ");可用余额(" + availableBalance + ");上日余额(" + lastDayAvailableBalance +")");

                            // The key to find an existing record is account + the row's currency +
                            // date, the same currency the rows are grouped by.
                            QFilter [] filter = new QFilter[]{
                                    new QFilter("accountbank","=",bankAcct.getLong("id")),
                                    new QFilter("currency","=",currencyId),
                                    new QFilter("bizdate","=",bizdate)
                            };
                            // The first load fetches only the id; the record is then loaded in
                            // full by primary key so it can be changed and saved back.
                            DynamicObject bankBalance = TmcDataServiceHelper.loadSingle("bei_bankbalance", "id",filter);
                            if(bankBalance != null) {
                                bankBalance = TmcDataServiceHelper.loadSingle(bankBalance.getPkValue(),"bei_bankbalance");
                            }
                            logger.info("BalanceQueryServiceStragety afterQuery bankBalance :" + bankBalance);
                            // Currency, account, bank, company and a new global id are set only
                            // when a record is created; an existing record keeps its own.
                            if(bankBalance == null) {
                                bankBalance = TmcDataServiceHelper.newDynamicObject("bei_bankbalance");
                                bankBalance.set("currency",currencyId);
                                bankBalance.set("accountbank",bankAcct);
                                bankBalance.set("bank",bankAcct.getDynamicObject("bank"));
                                bankBalance.set("company",bankAcct.getDynamicObject("company"));
                                bankBalance.set("id", DBServiceHelper.genGlobalLongId());
                            }
                            bankBalance.set("datasource",DataSourceEnum.FROMBANK.getValue());
                            logger.info("数据来源==============" +  DataSourceEnum.FROMBANK.getValue());
                            // Each amount is overwritten only when the bank returned a value, so
                            // an existing record keeps its old figure for a missing field.
                            if(StringUtils.isNotEmpty(currentBalance)){
                                bankBalance.set("amount" ,    new BigDecimal(currentBalance));
                            }
                            if(StringUtils.isNotEmpty(availableBalance)){
                                bankBalance.set("valibalance",new BigDecimal(availableBalance));
                            }
                            if(StringUtils.isNotEmpty(lastDayAvailableBalance)){
                                bankBalance.set("lstbalance" ,new BigDecimal(lastDayAvailableBalance));
                            }
                            if(StringUtils.isNotEmpty(freezeBalance)){
                                bankBalance.set("freezebalance",new BigDecimal(freezeBalance));
                            }
                            // The plugin runs before the fields below are set, so its values for
                            // bizdate, enddate, modifytime, exchangerate, logo and extraaccno are
                            // overwritten.
                            dealExtData(bankBalance, balanceString);
                            bankBalance.set("bizdate",bizdate);
                            bankBalance.set("enddate",lastEndDate);
                            bankBalance.set("modifytime", DateUtils.getCurrentTime());
                            bankBalance.set("exchangerate", Constants.ZERO);
                            bankBalance.set("logo",bankAcct.get("bank.logo"));
                            bankBalance.set("extraaccno",balance.getExtraAccNo());

                            // New and existing records both go through save; records from
                            // dealEndDate go through update afterwards.
                            balanceList.add(bankBalance);
                            balanceMap.put(acctNo, bankBalance);
                            balMap.put(bankBalance.getLong("id"), balance);
                        }
                    }
                });
                if (balanceList.size() > 0) {
                    SaveServiceHelper.save(balanceList.toArray(new DynamicObject[0]));
                }
                if (updateBalanceList.size() > 0) {
                    SaveServiceHelper.update(updateBalanceList.toArray(new DynamicObject[0]));
                }

            }catch (Exception e){
                tx.markRollback();
                throw e;
            }
        }
        balanceResult.setBalanceMap(balanceMap);

    }
    private void dealExtData(DynamicObject bankBalance, String balanceString) {
        // Calls the registered IFillBankBalance extensions with the record and the row JSON; the
        // Object returned to callReplace is not used.
        PluginProxy<IFillBankBalance> pluginProxy = PluginProxy.create(IFillBankBalance.class, "kd.sdk.tmc.bei.extpoint.balance.IFillBankBalance");
        pluginProxy.callReplace(plugin -> {
            plugin.fillExtBankBalance(bankBalance, balanceString);
            return new Object();
        });
    }

    private DynamicObject getBankAcctByNo(String acctNo) {
        QFilter filter = new QFilter("bankaccountnumber", "=", acctNo);
        // Loads from cache only the fields read later: company, bank, bank logo and create org.
        return TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company,bank,bank.logo,createorg", new QFilter[] { filter });
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new DownBalanceBuilder(queryInfo);
    }

    public String getEntityName() {
        return "bei_bankbalance";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
        // Example: with no bill number and a query account numbered A01, billNo is "A01". With
        // neither, it is the JSON text of the account list.
        String billNo = StringUtils.isNotEmpty(queryInfo.getBillNo()) ? queryInfo.getBillNo() : (queryInfo.getBankAcct() != null) ? queryInfo.getBankAcct().getString("number") : JSON.toJSONString(queryInfo.getBankAccts());
        // accountMap is keyed by account number, so it only hits when billNo is an account number
        // returned without an error. Otherwise the account is looked up by number, and failing
        // that the current request org is used.
        Long orgId = accountMap.get(billNo);
        if (EmptyUtil.isEmpty(orgId)) {
            DynamicObject bankAcct = getBankAcctByNo(billNo);
            orgId = EmptyUtil.isNoEmpty(bankAcct) ? bankAcct.getDynamicObject("company").getLong("id") : RequestContext.get().getOrgId();
        }
        bankLogInfo.setOrgid(orgId);
        bankLogInfo.setBillNo(billNo);
        // 支持批量查询
        List<String> bankAccts = queryInfo.getBankAccts();
        logger.info("setLogDetailList is start orgId is that:" + orgId + ",billNo is:" + billNo);
        logger.info("bankAccts is start :" + SerializationUtils.toJsonString(bankAccts));

        // One log detail per queried account number, all sharing the same org id.
        List<BankLogDetail> detailList = new ArrayList<>(bankAccts.size());
        for (String banlAcc : bankAccts) {
            BankLogDetail bankDetail = new BankLogDetail();
            bankDetail.setBillType("bei_bankbalance");
            bankDetail.setBillOrgId(orgId);
            bankDetail.setBillNumber(banlAcc);
            detailList.add(bankDetail);
        }
        bankLogInfo.setLogDetailList(detailList);
        // 0 is used as the request id when the query has none.
        bankLogInfo.setRequestId(EmptyUtil.isNoEmpty(queryInfo.getRequestId()) ? queryInfo.getRequestId() : 0L);

        return bankLogInfo;
    }
    @Override
    public BalanceResult getEBResult() {
        return balanceResult;
    }

    public Long getBankCateId() {
        // The bank category comes from the query's single account, not from the account list.
        return BankCateHelper.getBankCateId(queryInfo.getBankAcct());
    }

}
