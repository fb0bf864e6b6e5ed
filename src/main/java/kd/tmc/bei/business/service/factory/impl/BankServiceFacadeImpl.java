/*
 * Reads bank balances from the bei_bankbalance entity and wraps the bank connection test. The
 * single-account methods take the amount or the available balance from the newest row by bizdate.
 * The batch methods load every row up to a date and keep only rows on each group's latest bizdate.
 * They then drop rows that repeat the same amount and sum what remains per group into a map keyed
 * by ids joined with '-'. testConnect turns any failure into an EBBizException.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.service.factory.IBankServiceFacade;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.service.TestConnectService;

public class BankServiceFacadeImpl  implements IBankServiceFacade {

    private static final Log logger = LogFactory.getLog(BankServiceFacadeImpl.class);

    /**
     * 根据银行账号、币别，查找对应的数据
     */
    @Override
    public BigDecimal getCurBalance(Long acctBankId, Long currncyId) {
        // Stays null when the account and currency have no balance rows, so callers get null
        // rather than zero.
        BigDecimal balance = null;
        QFilter[] filter = new QFilter[]{new QFilter("accountbank.id", "=", acctBankId),
                new QFilter("currency.id","=",currncyId)};
        // Sorting by bizdate descending with a limit of 1 reads only the latest row. Unlike
        // getBalanceBatch, rows that share that date are not summed here.
        DynamicObjectCollection bankBalance = QueryServiceHelper.query("bei_bankbalance"
                , "id, amount", filter, "bizdate desc", 1);
        if (!EmptyUtil.isEmpty(bankBalance)) {
            balance = ((DynamicObject) bankBalance.get(0)).getBigDecimal("amount");
        }
        return balance;
    }

    @Override
    public BigDecimal getValidBalance(Long acctBankId, Long currncyId) {
        BigDecimal balance = null;
        QFilter[] filter = new QFilter[]{new QFilter("accountbank.id", "=", acctBankId),
                new QFilter("currency.id","=",currncyId)};
        // Same lookup as getCurBalance, but it reads the valibalance field.
        DynamicObjectCollection bankBalance = QueryServiceHelper.query("bei_bankbalance",
                "id, valibalance ", filter, "bizdate desc", 1);
        if (!EmptyUtil.isEmpty(bankBalance)) {
            balance = ((DynamicObject) bankBalance.get(0)).getBigDecimal("valibalance");
        }
        return balance;
    }

    @Override
    public Map<String, Object> testConnect() {
        try {
            return TestConnectService.testConnect();
        }catch (Exception e) {
            // Every failure is logged at info level before it is converted.
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            if(e instanceof BEBizException){
                String code = ((BEBizException) e).getErrorCode().getCode();
                // Only a BEBizException with this code keeps its own error code. Every other
                // exception becomes CONNECT_ERR, with the message as its argument.
                if("tmc.bei.TENANTID_ERROR".equals(code)){ //租户id异常时直接抛出原始错误码
                    throw new EBBizException(((BEBizException) e).getErrorCode());
                }
            }
            throw new EBBizException(new BeErrorCode().CONNECT_ERR(), new String[]{"“"+e.getMessage()});
        }
    }

    private DataSet dsGroupBy(DataSet ds) {
        // Yields one row per org, account and currency with the largest bizdate. The caller joins
        // against this result on a field named bizdate.
        ds = ds.groupBy(new String[]{"orgid", "accoutid", "cuid"}).max("bizdate").finish();
        return ds;
    }

    @Override
    public  Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, Date queryDate) {
        Map<String, BigDecimal> balanceMap = new HashMap<>();
        // queryDateEnd is the upper bound for bizdate, so rows after it are ignored.
        Date queryDateEnd = DateUtils.getDataFormat(queryDate, false);

        QFilter qFilter = new QFilter("accountbank.id", "in", bankAcctId);
        // With a null or empty orgIdList, the company filter is skipped and rows of every company
        // for the given accounts are read.
        if(EmptyUtil.isNoEmpty(orgIdList)){
            qFilter.and(new QFilter("company.id", "in", orgIdList));
        }
        qFilter.and(new QFilter("bizdate", "<=", queryDateEnd));

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(BankServiceFacadeImpl.class.getName() +
                ".getCurBalance", "bei_bankbalance",
                "company as orgid,accountbank as accoutid,currency as cuid,amount as factamt,bizdate",
                qFilter.toArray(), null)) {

            //balanceRawDataSet按组织、账户、币别分组取最大业务日期
            DataSet balanceRawDataSetTemp = this.dsGroupBy(balanceRawDataSet);
            //balanceRawDataSet 按组织、账户、币别、业务日期关联并过滤出最新的数据
            DataSet ds = balanceRawDataSet.join(balanceRawDataSetTemp)
                    .on("orgid", "orgid").on("accoutid", "accoutid").on("cuid", "cuid")
                    .on("bizdate", "bizdate")
                    .select("orgid", "accoutid", "cuid", "factamt")
                    .finish();
            //去除重复值
            try (DataSet finalJournalDataSet = ds.groupBy(new String[]{"orgid","accoutid","cuid", "factamt"}).finish().distinct()){
                // Grouping on all four fields and then applying distinct leaves one row per
                // distinct amount on the latest date. For example, rows of 100, 100 and 50 for org
                // 3, account 1, currency 2 become 100 and 50.
                Iterator<Row> iterator = finalJournalDataSet.iterator();
                while(iterator.hasNext()){
                    Row next = iterator.next();
                    String key = next.getString("orgid") + '-' + next.getString("accoutid") + '-' + next.getString("cuid");
                    BigDecimal balance = next.getBigDecimal("factamt");
                    BigDecimal bigDecimal = balanceMap.get(key);
                    // Remaining amounts for the same key are summed, so the example gives key
                    // "3-1-2" mapped to 150. Groups with no row up to the date are absent from the
                    // map.
                    if(bigDecimal != null){
                        balance = bigDecimal.add(balance);
                    }
                    balanceMap.put(key, balance);
                }
            }
        }
        return balanceMap;
    }

    @Override
    public  Map<String, BigDecimal> getBalanceBatch(List<Long> bankAcctId, Date queryDate) {
        Map<String, BigDecimal> balanceMap = new HashMap<>();
        Date queryDateEnd = DateUtils.getDataFormat(queryDate, false);

        // With no company field in this query, rows that differ only in company fall into the same
        // account and currency group.
        QFilter qFilter = new QFilter("accountbank.id", "in", bankAcctId);
        qFilter.and(new QFilter("bizdate", "<=", queryDateEnd));
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(BankServiceFacadeImpl.class.getName() +
                        ".getCurBalance", "bei_bankbalance",
                "accountbank as accoutid,currency as cuid,amount as factamt,bizdate",
                qFilter.toArray(), null)) {

            //balanceRawDataSet按账户、币别分组取最大业务日期
            DataSet balanceRawDataSetTemp = balanceRawDataSet.groupBy(new String[]{"accoutid", "cuid"}).max("bizdate").finish();
            //balanceRawDataSet 按账户、币别、业务日期关联并过滤出最新的数据
            DataSet ds = balanceRawDataSet.join(balanceRawDataSetTemp)
                    .on("accoutid", "accoutid").on("cuid", "cuid")
                    .on("bizdate", "bizdate")
                    .select("accoutid", "cuid", "factamt")
                    .finish();
            //去除重复值
            try (DataSet finalJournalDataSet = ds.groupBy(new String[]{"accoutid", "cuid", "factamt"}).finish().distinct()){
                // Same dedupe and summing as the organisation overload, but the keys are
                // account-currency only, e.g. "1-2".
                for (Row row : finalJournalDataSet) {
                    String key = row.getString("accoutid") + '-' + row.getString("cuid");
                    BigDecimal balance = row.getBigDecimal("factamt");
                    BigDecimal bigDecimal = balanceMap.get(key);
                    if(bigDecimal != null){
                        balance = bigDecimal.add(balance);
                    }
                    balanceMap.put(key, balance);
                }
            }
        }
        return balanceMap;
    }
}
