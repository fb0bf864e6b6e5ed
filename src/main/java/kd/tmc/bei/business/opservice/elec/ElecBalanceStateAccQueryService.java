/*
 * Runs a schedule-driven query for electronic balance reconciliation. The accounts and month range
 * come from the first entity only. Accounts are grouped by bank-category number plus currency
 * number, and each group is checked for reconciliation bills already finished in the months asked
 * for. Finished ones are reported in the operation result, and their account, currency and month
 * keys are gathered. When exactly one entity is passed, a pooled task that carries the request
 * context gets the grouped account numbers, the currency map and the finished keys.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @description: 电子对账-调度来源 调度单对账控制
 **/
public class ElecBalanceStateAccQueryService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        // Adds the fields that process reads, so they are loaded on the entities it receives.
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("startmonth");
        selector.add("endmonth");
        return selector;
    }

    /**
     * 企业银行账号对账
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 创建一个存放bank+currency，number的缓存区
        Map<String, List<String>> recordMap = new HashMap(16);
        // Holds the same "category;currency" keys as recordMap, but maps them to account primary
        // keys for the finished-bill filter.
        Map<String, List<Long>> bankAccountNumberIdMap = new HashMap(16);
        // Maps a currency number to its currency object; execFinishStateTips uses it to turn the
        // number in a key back into a currency id.
        Map<String, DynamicObject> currencyMap = new HashMap(16);

        // Only the first entity is read; the account and month fields of any other entity are
        // ignored.
        DynamicObjectCollection accountBanks = dataEntities[0].getDynamicObjectCollection("accountbank");
        // 取得查询起始日期
        Date startMonth = dataEntities[0].getDate("startmonth");
        // 取得查询结束日期
        Date endMonth = dataEntities[0].getDate("endmonth");
        // The first pass gathers the distinct bank ids, so the financial-institution data loads in
        // one cached query.
        Set<Object> bankSets = new HashSet<>(16);
        accountBanks.forEach(s -> {
            DynamicObject account = s.getDynamicObject("fbasedataid");
            Object bankId = account.getDynamicObject("bank").getPkValue();

            bankSets.add(bankId);
        });

        QFilter qFilter = new QFilter("id", "in", bankSets);
        // The result is keyed by bank primary key, which is how the second pass looks up each
        // account's bank.
        Map<Object, DynamicObject> finOrgInfo = TmcDataServiceHelper.loadFromCache("bd_finorginfo", "id,bank_cate", qFilter.toArray());

        // 按照bankCategory+currency进行分区
        accountBanks.forEach(s -> {
            DynamicObject account = s.getDynamicObject("fbasedataid");
            Object bankId = account.getDynamicObject("bank").getPkValue();
            // 取得银行对应的金融机构信息
            DynamicObject bankCgSetting = finOrgInfo.get(bankId);
            // The bank must have a bank category set, or this line dereferences null.
            String bankCateNumber = bankCgSetting.getDynamicObject("bank_cate").getString("number");
            // 取得银行账号id
            Long accountNumberId = (Long)account.getPkValue();
            // 取得银行账号
            String accountNumber = account.getString("bankaccountnumber");
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencys){
                //拿到currency
                currency = currency.getDynamicObject("fbasedataid");
                String currencyNum = currency.getString("number");
                // The first currency object seen for a number is kept; later duplicates add
                // nothing.
                if (!currencyMap.containsKey(currencyNum)){
                    currencyMap.put(currencyNum, currency);
                }

                // A category number C1 with currency number CUR gives the key "C1;CUR". An account
                // with two currencies joins two groups.
                String recordKey = bankCateNumber + ";" + currencyNum;

                // getOrDefault followed by put creates the list the first time a key appears and
                // reuses it after that.
                List<String> accountNumbers = recordMap.getOrDefault(recordKey, new ArrayList(10));
                accountNumbers.add(accountNumber);
                recordMap.put(recordKey, accountNumbers);

                List<Long> accountNumberIds = bankAccountNumberIdMap.getOrDefault(recordKey, new ArrayList(10));
                accountNumberIds.add(accountNumberId);
                bankAccountNumberIdMap.put(recordKey, accountNumberIds);
            }
        });

        // Runs before the async task starts, so the task already has the finished keys and the tip
        // message is already set on the result.
        Set<String> finishKeySet = execFinishStateTips(bankAccountNumberIdMap, currencyMap, operationResult, startMonth, endMonth);

        // The background query starts only when there is exactly one entity; with more, only the
        // finished-state check runs.
        if (dataEntities.length == 1) {
            ThreadPools.executeOnceIncludeRequestContext("ElecBalanceStateAccQuerySeexice", () -> {
                ElecBalanceStateAccServiceHelper
                    .queryRecordMapPart(recordMap, currencyMap,operationResult,
                        "op_balancestate_acc_", startMonth, endMonth, finishKeySet);
            });
        }
    }

    /**
     * Runs one query per category-currency group. It returns null, not an empty set, when no group
     * has finished bills.
     */
    private Set<String> execFinishStateTips(Map<String, List<Long>> bankAccountNumberIdMap,
                                            Map<String, DynamicObject> currencyMap, OperationResult operationResult,
                                            Date startMonth, Date endMonth) {
        Set<String> finishKeySet = null;
        List<Date> periodList = getPeriod(startMonth, endMonth);
        for (Map.Entry<String, List<Long>> record : bankAccountNumberIdMap.entrySet()){
            String bankCurrency = record.getKey();
            // Index 1 is the currency number. This holds only while the category number contains
            // no ";".
            String[] split = bankCurrency.split(";");
            String currNumber = split[1];
            Long currencyId = (Long) currencyMap.get(currNumber).getPkValue();
            List<Long> accountNumberIds = record.getValue();
            // 设置过滤条件匹配账号集合，币别ID，期间
            QFilter finishFilter = new QFilter("accountbank", "in", accountNumberIds);
            finishFilter.and("currency", "=", currencyId);
            // Limits the match to the month-start dates built by getPeriod.
            finishFilter.and("period", "in", periodList);
            // 过滤余额对账完成 匹配结果为Y 或 银行对账状态为结束对账
            QFilter elecAccFinishFilter = new QFilter("matchresult", "=", "Y");
            // A bill counts as finished if its match result is "Y" or its bank status is OC; the
            // three filters passed to load are combined with AND.
            elecAccFinishFilter.or("bankstatus", "=", ElecStatementStatusEnum.OC.getValue());

            QFilter elecAccFilter = new QFilter("billtype", "=", "bei_elecbalancestate_acc");

            // 查询对账完成提示单据 过滤条件 账号 币别 日期 对账完成状态
            DynamicObject[] finishObjs = BusinessDataServiceHelper.load(
                "bei_elecbalancestate_acc", "id,accountbank,currency,period" +
                        ",billtype,matchresult,bankstatus",
                new QFilter[] {elecAccFilter, elecAccFinishFilter, finishFilter});

            if (finishObjs.length > 0) {
                if (finishKeySet == null) {
                    // Created only on the first hit, so its size is based on the first group's
                    // results.
                    finishKeySet = new HashSet<>(finishObjs.length * 2);
                }
                // Being a set, it stores repeated identical messages once.
                Set<String> finishTipsSet = new HashSet<>(finishObjs.length);
                String tips = ResManager.loadKDString("银行账号：%1$s币种：%2$s在%3$s年%4$s月"
                        + "已完成余额对账，不能再次查询。", "ElecBalanceStateAccSyncService_0",
                    "tmc-bei-business");

                for (DynamicObject finishObj : finishObjs) {
                    DynamicObject accountObj = finishObj.getDynamicObject("accountbank");
                    // 取得对账成功账号
                    String bankAccountNumber = accountObj.getString("bankaccountnumber");

                    DynamicObject currencyObj = finishObj.getDynamicObject("currency");
                    // 取得对账成功币种
                    String currencyNum = currencyObj.getString("number");
                    String currencyName = currencyObj.getString("name");

                    Date period = finishObj.getDate("period");
                    // 取得对账成功年
                    String yyyy = DateUtils.formatString(period, "yyyy");
                    // 取得对账成功月
                    String MM = DateUtils.formatString(period, "MM");

                    String message =
                        String.format(tips, bankAccountNumber, currencyName, yyyy, MM);
                    finishTipsSet.add(message);

                    // The key joins account number, currency number, year and two-digit month with
                    // no separator; the background helper gets it as finishKeySet.
                    String finishKey = bankAccountNumber + currencyNum + yyyy + MM;
                    finishKeySet.add(finishKey);
                }

                if (CollectionUtils.isNotEmpty(finishTipsSet)) {
                    String tipMsg = String.join("\r\n", finishTipsSet);
                    // Each group with finished bills replaces the message set by an earlier group,
                    // so the result carries the text of the last such group.
                    operationResult.setMessage(tipMsg);
                    operationResult.setMessageType(MessageTypes.Business.getValue());
                }
            }

        }
        return finishKeySet;
    }


    /**
     * Starts at the first day of the start month and ends at the last day of the end month, adding
     * one period per month while the cursor is before the end. A start month one and an end month
     * three give months one, two and three, then stop. An end month before the start month gives
     * an empty list.
     */
    private static List<Date> getPeriod(Date startMonth, Date endMonth) {
        List<Date> periodList = new ArrayList<>(8);
        Calendar beginCalendar = Calendar.getInstance();
        startMonth = DateUtils.getFirstDateOfAnyMonth(startMonth, 0);
        beginCalendar.setTime(startMonth);
        Calendar endCalendar = Calendar.getInstance();
        endMonth = DateUtils.getLastDateOfAnyMonth(endMonth, 0);
        endCalendar.setTime(endMonth);
        while (beginCalendar.before(endCalendar)) {
            Date time = beginCalendar.getTime();
            // Formatting to yyyyMM and parsing back drops the day and time, leaving a
            // first-of-month period value at midnight.
            String yyyyMM = DateUtils.formatString(time, "yyyyMM");
            Date period = DateUtils.stringToDate(yyyyMM, "yyyyMM");
            periodList.add(period);
            // 在比较事后把月份加1
            beginCalendar.add(Calendar.MONTH, 1);
        }
        return periodList;
    }

}
