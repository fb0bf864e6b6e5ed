/*
 * Rebuilds day-by-day balances for bank accounts without a bank-link interface after their
 * transaction details change. checkAndAutoBalance collects the accounts of the changed details and
 * keeps those that have no interface and do have a company. It then works out how many days back
 * to rebuild and calls TransDetailHelper.detailGenerateBalance once per company, passing that
 * company's account ids and the existing generation logs.
 */
package kd.tmc.bei.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 交易明细变动后同步自动生成的银行余额：未开通银企接口的银行账户取不到银行余额，其余额由交易明细逐日生成
 */
public class SyncAutoBalanceHelper {

    private static final Log logger = LogFactory.getLog(SyncAutoBalanceHelper.class);

    /**
     * 由交易明细生成余额的最长期间（天）
     */
    private static final int PERIOD = 90;

    /**
     * 检查明细的银行账户，为未开通银企接口的账户重新生成余额
     *
     * 余额自账户开户日（或更早的明细日期）起生成至今天，最长 90 天
     *
     * @param details  变动的交易明细
     * @param isDelete 明细被删除（唯一调用方为引入保存，传 false，不使用）
     * @param cycle    生成余额的天数（唯一调用方传空，不使用）
     */
    public static void checkAndAutoBalance(DynamicObject[] details, boolean isDelete, String cycle) {
        // Details without an account are ignored, and repeated accounts collapse to one id.
        List<Object> accountIds = Arrays.stream(details).map(d -> d.getDynamicObject("accountbank"))
                .filter(Objects::nonNull).map(DynamicObject::getPkValue).distinct().collect(Collectors.toList());
        if (accountIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                "id,company,bankaccountnumber,issetbankinterface,opendate", new QFilter("id", "in", accountIds).toArray());
        // 只为未开通银企接口的账户生成余额（开通的账户余额取自银行）
        Map<Long, List<Long>> companyAccounts = accounts.values().stream()
                .filter(a -> !a.getBoolean("issetbankinterface") && a.getDynamicObject("company") != null)
                .collect(Collectors.groupingBy(a -> a.getDynamicObject("company").getLong("id"),
                        Collectors.mapping(a -> a.getLong("id"), Collectors.toList())));
        if (companyAccounts.isEmpty()) {
            return;
        }
        List<Long> autoAccountIds = companyAccounts.values().stream().flatMap(List::stream).collect(Collectors.toList());
        // The earliest business date among changed details of the selected accounts; with no dated
        // detail it falls back to today.
        Date minDate = Arrays.stream(details)
                .filter(d -> d.getDynamicObject("accountbank") != null && autoAccountIds.contains(d.getDynamicObject("accountbank").getLong("id")))
                .map(d -> d.getDate("bizdate")).filter(Objects::nonNull).min(Date::compareTo).orElse(DateUtils.getCurrentDate());
        // 余额自开户日起逐日生成，开户日之后的明细变动也从开户日重算
        Date openDate = accounts.values().stream().filter(a -> autoAccountIds.contains(a.getLong("id")))
                .map(a -> a.getDate("opendate")).filter(Objects::nonNull).min(Date::compareTo).orElse(minDate);
        // Logs for all selected accounts are loaded at once, grouped below, and passed unchanged
        // to every company's call.
        DynamicObject[] logs = BusinessDataServiceHelper.load("bei_genbalance_log",
                "id,accountbank,currency,lastupdatetime,initdate,deletetime,balancedeletetime",
                new QFilter("accountbank", "in", autoAccountIds).toArray());
        // Counts from the earlier of the open date and the earliest detail date through today
        // inclusive, capped at 90; a difference of 200 days gives min(201, 90) = 90, a difference
        // of 5 days gives 6, and the result is passed as text.
        String days = String.valueOf(Math.min(DateUtils.getDiffDays(openDate.before(minDate) ? openDate : minDate, DateUtils.getCurrentDate()) + 1, PERIOD));
        // Keys join the account number and the currency number with #, so an account holding two
        // currencies has two keys.
        Map<String, List<DynamicObject>> logMap = Arrays.stream(logs).collect(Collectors.groupingBy(
                l -> l.getString("accountbank.bankaccountnumber") + "#" + l.getString("currency.number")));
        for (Map.Entry<Long, List<Long>> entry : companyAccounts.entrySet()) {
            logger.info("auto balance company {} accounts {} days {}", entry.getKey(), entry.getValue(), days);
            // Every company gets the same day count, computed across all selected accounts, and
            // each call gets a new latch with a count of 1.
            TransDetailHelper.detailGenerateBalance(entry.getKey(), entry.getValue(), days, new CountDownLatch(1), 0, logMap);
        }
    }
}
