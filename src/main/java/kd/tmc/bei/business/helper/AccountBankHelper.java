/*
 * Decides, for each bank account and bank function, whether an online bank query may run over a
 * requested date range given the account's predicted opening date, and then downloads transaction
 * details or electronic receipts to match. The computer variants build an
 * AccountPredictDateResult. When the company's bei008 parameter is on and the account has an
 * enabled interface entry for the function with a predicted date, a date after the end date sets
 * the permit flag (query refused). A date after the start date sets the change flag (query starts
 * from that date). downTransDetailsSync and downReceipt read these flags to route each account to
 * a changed range, the original range, or an error. The rest supplies account filters, a status
 * check, a country test and list-filter defaults.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.EBReceiptQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccountBankHelper {

    /**
     * Returns a bare result, with no flags, no date and no account bank, when bei008 is off for
     * the company or no am_accountbank row matches the id, bank interface and an enabled entry for
     * the function. Only the first matching row is read. Example with start 1 Mar and end 31 Mar:
     * a date of 10 Mar sets change, 5 Apr sets permit, and 1 Mar sets neither because it is not
     * after the start, so the original range is kept.
     */
    public static AccountPredictDateResult computer(String bankFunction, long compId, long accountId, Date startDate, Date endDate) {
        AccountPredictDateResult result = new AccountPredictDateResult(bankFunction, compId, accountId, startDate, endDate);
        if (!isOpenBeiPredictDate(compId)) {
            return result;
        }
        String props = "id,name,bankaccountnumber,issetbankinterface,entry,entry.e_predictopendate";
        QFilter filter = new QFilter("id", "=", accountId)
                .and("issetbankinterface", "=", "1")
                .and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunction);
        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter.toArray());
        if (EmptyUtil.isEmpty(objects)) {
            return result;
        }
        Date predictDate = objects.get(0).getDate("entry.e_predictopendate");
        if (null != predictDate) {
            // The normalized date is both stored on the result and used in both comparisons, so
            // the date the caller later queries from is the same one that was tested.
            predictDate = DateUtils.getDataFormat(predictDate, true);
            result.setPredictDate(predictDate);
            if (predictDate.after(endDate)) {
                // 预计开通日期在结束日期之后，不允许查询
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                // 预计开通日期在查询期间之内，从预计开通日期开始查询
                result.setChange(true);
            }
        }
        // The account row is set even when the predicted date is null, but it holds only the
        // queried properties.
        result.setAccountBank(objects.get(0));
        return result;
    }

    /**
     * Needs a non-null company on the account. It then replaces the queried row with the caller's
     * object, so later code reads bankaccountnumber and the pk value from the full account.
     */
    public static AccountPredictDateResult computer(String bankFunction, DynamicObject accountBank, Date startDate, Date endDate) {
        AccountPredictDateResult result = computer(bankFunction, accountBank.getDynamicObject("company").getLong("id"), accountBank.getLong("id"), startDate, endDate);
        result.setAccountBank(accountBank);
        return result;
    }

    /**
     * Accounts without a company are dropped, so they get no result at all. The rest start
     * unflagged. Only accounts present in the precomputed map get a date and flags, using the same
     * after-end and after-start rules as the single-account computer. Results keep the input
     * order.
     */
    public static List<AccountPredictDateResult> computerByIds(String bankFunction, Date startDate, Date endDate, Map<Long, Date> acctBank_predictDate, Collection<DynamicObject> accountBanks) {
        List<AccountPredictDateResult> results = accountBanks.stream().filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company"))).map(t -> new AccountPredictDateResult(bankFunction, startDate, endDate, t)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(acctBank_predictDate)) return results;
        // Only results whose id is in the map are indexed, and account ids must be unique because
        // toMap rejects duplicate keys.
        Map<Long, AccountPredictDateResult> resultMap = results.stream().filter(t -> acctBank_predictDate.containsKey(t.getAccountId())).collect(Collectors.toMap(AccountPredictDateResult::getAccountId, Function.identity()));
        Iterator<Map.Entry<Long, Date>> iterator = acctBank_predictDate.entrySet().iterator();
        AccountPredictDateResult result;
        while (iterator.hasNext()) {
            Map.Entry<Long, Date> obj = iterator.next();
            Date predictDate = obj.getValue();
            result = resultMap.get(obj.getKey());
            result.setPredictDate(predictDate);
            if (predictDate.after(endDate)) {
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                // 预计开通日期在查询期间之内，从预计开通日期开始查询
                result.setChange(true);
            }
        }
        return results;
    }

    /**
     * Derives the id-to-date map from the same accounts it then evaluates, so each account needs a
     * company and an id.
     */
    public static List<AccountPredictDateResult> computerByAcctBanks(String bankFunction, Collection<DynamicObject> accountBanks, Date startDate, Date endDate) {
        Map<Long, Date> acctBank_predictDate = getAcctBankWithPredictDate(accountBanks, bankFunction);
        return AccountBankHelper.computerByIds(bankFunction, startDate, endDate, acctBank_predictDate, accountBanks);
    }

    public static List<AccountPredictDateResult> computerByIds(String bankFunction, List<Long> accountBankIds, Date startDate, Date endDate) {
        String props = "id,name,company,bankaccountnumber";
        // Company is loaded because computerByIds drops any account whose company is empty.
        Map<Object, DynamicObject> acctMap = TmcDataServiceHelper.loadFromCache("am_accountbank", props, new QFilter("id", "in", accountBankIds).toArray());
        Map<Long, Date> acctBank_predictDate = getAcctBankWithPredictDate(acctMap.values(), bankFunction);
        return computerByIds(bankFunction, startDate, endDate, acctBank_predictDate, acctMap.values());
    }

    /**
     * Wraps one id in a list and takes the first result of the batch call.
     */
    public static AccountPredictDateResult computerById(String bankFunction, Long accountBankId, Date startDate, Date endDate) {
        return computerByIds(bankFunction, Collections.singletonList(accountBankId), startDate, endDate).get(0);
    }

    /**
     * The BEI application parameter bei008 for the company turns all predicted-date handling on or
     * off.
     */
    public static boolean isOpenBeiPredictDate(long compId) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), compId, "bei008");
    }

    /**
     * Handles three groups and appends their errors in this order: changed accounts, normal
     * accounts, refused accounts. Changed accounts are downloaded from their own predicted date to
     * endDate. Normal accounts go through one batch call over the original range. Refused accounts
     * only get an error. Accounts dropped for lacking a company are neither downloaded nor
     * reported.
     */
    public static List<OperateErrorInfo> downTransDetailsSync(List<DynamicObject> accountBanks, Date startDate, Date endDate, boolean isSchedule, boolean downloadFromBank) {
        List<AccountPredictDateResult> results = computerByAcctBanks(BankFuncEnum.QUERY.getValue(), accountBanks, startDate, endDate);
        // Each changed account gets its own call because each has a different start date.
        List<OperateErrorInfo> errorInfoList = results.stream().filter(AccountPredictDateResult::isChange)
                .map(t -> doDownTransDetails(Collections.singletonList(t.getAccountBank()), t.getPredictDate(), endDate, isSchedule, downloadFromBank))
                .flatMap(Collection::stream).collect(Collectors.toList());

        // 预计开通日期不影响查询期间的账户，按原查询期间查询
        List<DynamicObject> normalList = results.stream().filter(t -> !t.isPermit() && !t.isChange()).map(AccountPredictDateResult::getAccountBank).collect(Collectors.toList());
        if (!normalList.isEmpty()) {
            List<OperateErrorInfo> errorInfos = doDownTransDetails(normalList, startDate, endDate, isSchedule, downloadFromBank);
            if (!CollectionUtils.isEmpty(errorInfos))
                errorInfoList.addAll(errorInfos);
        }

        // 预计开通日期在查询期间之后，不允许查询交易明细
        List<AccountPredictDateResult> permitList = results.stream().filter(AccountPredictDateResult::isPermit).collect(Collectors.toList());
        // Each error carries the account number and the predicted date formatted as yyyy-MM-dd,
        // keyed by the account's pk value.
        if (!permitList.isEmpty()) {
            List<OperateErrorInfo> errors = permitList.stream().map(t -> {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询交易明细。",
                                "AccountBankHelper_0", "tmc-bei-business", new Object[0]),
                        t.getAccountBank().getString("bankaccountnumber"), DateUtils.formatString(t.getPredictDate(), "yyyy-MM-dd")));
                operateErrorInfo.setPkValue(t.getAccountBank().getPkValue());
                return operateErrorInfo;
            }).collect(Collectors.toList());
            errorInfoList.addAll(errors);
        }
        return errorInfoList;
    }

    /**
     * Every pk value is cast to Long, so accounts must carry Long primary keys.
     * EBDetailQueryService runs the download and ErrorInfoHelper turns its results into error
     * entries.
     */
    private static List<OperateErrorInfo> doDownTransDetails(List<DynamicObject> accountBanks, Date startDate, Date endDate, boolean isSchedule, boolean downloadFromBank) {
        List<Long> idList = accountBanks.stream().map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
        DetailQueryParam detailQueryParam = new DetailQueryParam(null, startDate, endDate, idList, false);
        detailQueryParam.setSchedule(isSchedule);
        detailQueryParam.setDownloadFromBank(downloadFromBank);
        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam).downTransDetails();
        return ErrorInfoHelper.convertErrorInfos(results);
    }

    /**
     * Single-account receipt version using the RECEIPT function. It returns an error when the
     * permit flag is set, otherwise downloads from the predicted date when the change flag is set,
     * or from startDate. A null return means the download reported no error.
     */
    public static OperateErrorInfo downReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        AccountPredictDateResult result = computer(BankFuncEnum.RECEIPT.getValue(), accountBank, startDate, endDate);
        if (result.isPermit()) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询电子回单。",
                            "AccountBankHelper_1", "tmc-bei-business", new Object[0]),
                    accountBank.getString("bankaccountnumber"), DateUtils.formatString(result.getPredictDate(), "yyyy-MM-dd")));
            operateErrorInfo.setPkValue(accountBank.getPkValue());
            return operateErrorInfo;
        } else if (result.isChange()) {
            return doDownReceipt(accountBank, currency, result.getPredictDate(), endDate);
        } else {
            return doDownReceipt(accountBank, currency, startDate, endDate);
        }
    }

    /**
     * Returns null both when the service returns null and when its error message is blank; only a
     * non-blank message becomes an error keyed by the account's id.
     */
    private static OperateErrorInfo doDownReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, startDate, endDate);
        ElecReceiptResult elecReceiptResult = new EBReceiptQueryService(receiptQueryParam).downReceipt();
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
     * 获取组织【及其授权组织】共享的银行账户过滤条件
     *
     * @param orgIDs 组织IDs列表
     * @return 授权组织关系的银行账户过滤条件
     */
    public static QFilter getAccountBankFilterByOrg(List<Long> orgIDs) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgIDs, true);
    }

    /**
     * @param orgID 组织ID
     * @return 组织【及其授权组织】共享的银行账户过滤条件
     */
    public static QFilter getAccountBankFilterByOrg(Long orgID) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgID);
    }

    /**
     * <p>批量判断银行账户是否可用
     *
     * <p>按组织查询其可用的银行账户，传入的账户id在账户状态为 normal/closing/freeze/changing 的记录中存在则为true，否则为false
     *
     * @param checkMap 待校验信息：key=orgId,val=acctBankIdSet
     * @return key=orgId，value为该组织下 账户ID -> true/false；
     *      true=账户存在且可用；false=账户不存在或者账户【当前状态】不可用
     */
    public static Map<Long, Map<Long, Boolean>> batchCanUseAccountMap(Map<Long, Set<Long>> checkMap) {
        // Runs one load per organization. An organization whose id set is empty still gets an
        // entry, holding an empty map. Example: org 1 with ids {10, 11}, where 10 loads with
        // status normal and 11 is not returned by the org filter, yields {10=true, 11=false}.
        Map<Long, Map<Long, Boolean>> resultMap = new HashMap<>(16);

        for (Map.Entry<Long, Set<Long>> entry : checkMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> acctBankIdSet = entry.getValue();
            QFilter qFilter = new QFilter("id", "in", acctBankIdSet);
            qFilter.and(AccountBankHelper.getAccountBankFilterByOrg(orgId));
            Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                    "id,acctstatus", new QFilter[]{qFilter});
            // Every requested id starts as false, so ids the load does not return still appear in
            // the answer.
            Map<Long, Boolean> checkResultMap = acctBankIdSet.stream().collect(Collectors.toMap(id -> id, id -> false, (a, b) -> a));

            if (EmptyUtil.isNoEmpty(accountBanks)) {
                for (DynamicObject account : accountBanks.values()) {
                    String status = account.getString("acctstatus");
                    // Both checks are needed: the id must be one that was requested, and its
                    // status must be one of the four listed values.
                    if (checkResultMap.containsKey(account.getLong("id")) &&
                            Arrays.asList("normal",
                                    "closing",
                                    "freeze",
                                    "changing").contains(status)) {
                        checkResultMap.put(account.getLong("id"), true);
                    }
                }
            }
            resultMap.put(orgId, checkResultMap);
        }
        return resultMap;
    }

    /**
     * Any single match returns true. Numbers 001, CHN, 003, 004 and 005 are tested against
     * countryNumber, the name is tested against the localized resource for 中国, and HKG, MAC and
     * TWN are tested against countryCode. Each comparison calls equals on the literal, so null
     * arguments only fail that check.
     */
    public static boolean isChina(String countryName, String countryNumber, String countryCode) {
        if ("001".equals(countryNumber) ||
                "CHN".equals(countryNumber) ||
                ResManager.loadKDString("中国", "AccountBankHelper_2", "tmc-bei-business", new Object[0]).equals(countryName) ||
                "003".equals(countryNumber) ||
                "HKG".equals(countryCode) ||
                "004".equals(countryNumber) ||
                "MAC".equals(countryCode) ||
                "005".equals(countryNumber) ||
                "TWN".equals(countryCode)) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per page: the fromAccountTrade cache flag blocks reapplying, and the parameter is
     * removed afterwards. For bei_bankbalance, company and business date defaults are blanked and
     * the account combo lists every account. Other forms use the passed company and date range,
     * with the combo limited to the company's accounts. Every filter column must be a
     * CommonFilterColumn.
     */
    public static void filterContainerInitForAccountManagerTransfer(ListShowParameter listShowParameter,
                                                                    List<FilterColumn> commonFilterColumns,
                                                                    IPageCache pageCache) {
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        String billFormId = listShowParameter.getBillFormId();
        if (pageCache.get("fromAccountTrade") == null && customParams != null && customParams.containsKey("fromAccountTrade")) {
            pageCache.put("fromAccountTrade", "1");
            // A missing company falls back to "0". Parsed to 0 and passed to initAcctItemsList, it
            // removes the company filter, so every account is listed.
            Object orgId = customParams.getOrDefault("company", "0");
            // 根据条件设置【默认过滤条件】中的值
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // 获取当前遍历的过滤项<默认过滤条件中>的唯一标识
                String fieldName = commonFilterColumn.getFieldName();
                switch (fieldName) {
                    case "company.name":
                        if (customParams.containsKey("company")) {
                            if (StringUtils.equals(billFormId, "bei_bankbalance") || customParams.containsKey("fromAccountAssignCancel"))
                                commonFilterColumn.setDefaultValues(new Object[]{""});
                            else
                                commonFilterColumn.setDefaultValues(new Object[]{customParams.get("company").toString()});
                        }
                        break;
                    case "accountbank.bankaccountnumber":
                        if (customParams.containsKey("accountbank")) {
                            if (StringUtils.equals(billFormId, "bei_bankbalance")) {
                                List<ComboItem> accountBank = initAcctItemsList(0);
                                commonFilterColumn.setComboItems(accountBank);
                                commonFilterColumn.setDefaultValue(customParams.get("accountbank").toString());
                            } else {
                                List<ComboItem> accountBank = initAcctItemsList(Long.parseLong(orgId.toString()));
                                commonFilterColumn.setComboItems(accountBank);
                                commonFilterColumn.setDefaultValue(customParams.get("accountbank").toString());
                            }
                        }
                        break;
                    case "bizdate":
                        if (customParams.containsKey("bizDateRange")) {
                            if (StringUtils.equals(billFormId, "bei_bankbalance")) commonFilterColumn.setDefaultValue("");
                            else
                                commonFilterColumn.setDefaultValues((List<Object>) customParams.get("bizDateRange"));
                        }
                        break;
                    default:
                        break;
                }
            }
            customParams.remove("fromAccountTrade");
        }
    }

    /**
     * An orgId of 0 adds no filter and queries every bd_accountbanks record. Each item shows the
     * account number as its caption and holds the id string as its value. An item already in the
     * list by ComboItem equality is skipped.
     */
    public static List<ComboItem> initAcctItemsList(long orgId) {
        final String selectProperties = "id,name,bankaccountnumber";
        List<QFilter> qFilters = new ArrayList<>(10);
        if (orgId != 0) {
            qFilters.add(new QFilter("company.id", "=", orgId));
        }
        DynamicObjectCollection accountList = QueryServiceHelper.query("bd_accountbanks", selectProperties, qFilters.toArray(new QFilter[0]));

        List<ComboItem> acctItems = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(accountList)) {
            accountList.stream().forEach(cashAcct -> {
                if (cashAcct != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                    item.setValue(cashAcct.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            });
        }
        return acctItems;
    }

    /**
     * Builds an account-id-to-date map in two batch steps: one parameter fetch for all distinct
     * companies, then one am_accountbank query. An account is absent from the map if it has no
     * company, its company has bei008 unset or false, it has no enabled interface entry for the
     * function, or its date is null. If several rows match one account, the last one read wins.
     */
    public static Map<Long, Date> getAcctBankWithPredictDate(Collection<DynamicObject> accountBanks, String bankFunction) {
        List<Long> companyIds = accountBanks.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("company")))
                .map(o -> o.getDynamicObject("company").getLong("id")).distinct().collect(Collectors.toList());
        Map<String, Map<String, Object>> org_params = TmcParameterHelper.getBatchParam("bei", companyIds);
        Set<Long> companyWithBei008 = new HashSet<>(companyIds.size());
        for (Map.Entry<String, Map<String, Object>> params : org_params.entrySet()) {
            Object value = params.getValue().get("bei008");
            // A missing bei008 value counts as off. The map keys are company ids as strings, so
            // they are parsed back to Long.
            if (value != null && (Boolean) value) {
                companyWithBei008.add(Long.parseLong(params.getKey()));
            }
        }

        List<DynamicObject> filterBanks = accountBanks.stream().filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company")))
                .filter(t -> companyWithBei008.contains(t.getDynamicObject("company").getLong("id"))).collect(Collectors.toList());
        Set<Long> accountIds = filterBanks.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        String props = "id,issetbankinterface,entry,entry.e_predictopendate";
        QFilter filter_p = new QFilter("id", "in", accountIds)
                .and("issetbankinterface", "=", "1")
                .and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunction);
        Map<Long, Date> acctBank_predictDate = new HashMap<>(accountIds.size());
        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter_p.toArray());
        for (DynamicObject accountObj : objects) {
            Date predictDate = accountObj.getDate("entry.e_predictopendate");
            if (null != predictDate) {
                predictDate = DateUtils.getDataFormat(predictDate, true);
                acctBank_predictDate.put(accountObj.getLong("id"), predictDate);
            }
        }
        return acctBank_predictDate;
    }
}
