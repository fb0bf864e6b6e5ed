/*
 * Prepares imported bank transaction detail rows before saving, then triggers automatic balance
 * generation before commit. process first groups rows by bank account number plus currency number
 * and flags the groups in which every sortno is zero. Rows in flagged groups then get a generated
 * sort number. Every row also receives a check flag if it has none, modify times, a zero confirmed
 * amount, an unconfirmed amount, a synonym and an operating related account. beforeCommit hands
 * the prepared rows to SyncAutoBalanceHelper.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 银行交易明细引入保存服务
 */
public class DetailImportSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(DetailImportSaveService.class);

    @Override
    public List<String> getSelector() {
        // Adds to the parent's selector the fields that process reads or writes, so they are
        // loaded on each row.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("claimnoticebillno");
        selector.add("isdowntobankstate");
        selector.add("bankcheckflag");
        selector.add("company");
        selector.add("currency");
        selector.add("creditamount");
        selector.add("receredtype");
        selector.add("datasource");
        selector.add("billno");
        selector.add("accountbank");
        selector.add("bizdate");
        selector.add("transbalance");
        selector.add("sortno");
        selector.add("biztime");
        selector.add("modifytime");
        selector.add("lastmodifytime");
        selector.add("uniqueSeq");
        selector.add("synonym");
        selector.add("opprelacct");
        return selector;
    }

    public void process(DynamicObject[] details) throws KDException {
        //同一银行账户、币种的数据，流水号是否全为空，全为空 需要系统自动生成
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(details).collect(Collectors.groupingBy(v -> (v.getDynamicObject("accountbank") == null ? "accountbank" : v.getDynamicObject("accountbank").getString("bankaccountnumber"))
                + "---" + (v.getDynamicObject("currency") == null ? "currency" : v.getDynamicObject("currency").getString("number"))));
        Map<String, Boolean> needResortMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> dataList = entry.getValue();
            // A sortno of 0 counts as empty. A group is re-sorted only when none of its rows has a
            // nonzero sortno. If even one row has a nonzero sortno, every row in that group keeps
            // its value, including rows still at zero.
            List<Integer> sortNoList = dataList.stream().map(b -> b.getInt("sortno")).filter(c -> c != 0).collect(Collectors.toList());
            boolean needReSort = sortNoList.size() < 1;
            needResortMap.put(entry.getKey(), needReSort);
        }
        // The counter is shared by all groups, so generated sequence parts continue across groups
        // rather than restarting for each one.
        long count = 0;
        // For each row, the unconfirmed amount is taken from creditamount when EmptyUtil reports
        // it non-empty, and otherwise from debitamount.
        for (DynamicObject detail : details) {
            //银行交易明细的银行对账标志
            String checkFlag = detail.getString("bankcheckflag");
            //生成银行交易明细对账标志
            if (StringUtils.isEmpty(checkFlag)) {
                // Only an empty check flag is replaced; an imported flag is kept.
                detail.set("bankcheckflag", GenBankcheckCode.genCode());
            }
            //同一银行账户、币种的数据流水号全为空时，由系统自动生成
            //银行账户
            DynamicObject accountBank = detail.getDynamicObject("accountbank");
            String acctBankPropVal = accountBank == null ? "accountbank" : accountBank.getString("bankaccountnumber");
            DynamicObject currency = detail.getDynamicObject("currency");
            String currencyPropVal = currency == null ? "currency" : currency.getString("number");
            // The key must be built exactly as in the grouping above; otherwise the map lookup
            // returns null and unboxing it throws a NullPointerException.
            String key = acctBankPropVal + "---" + currencyPropVal;
            // The generated sortno is the current time in milliseconds times 100000 plus count
            // modulo 100000. For example, 1,700,000,000,000 ms gives 170,000,000,000,000,000 plus
            // the sequence, which still fits in a long. The sequence wraps after 100000 rows.
            if (needResortMap.get(key)) {
                //当前时间戳 * 100000 加序号生成流水号
                detail.set("sortno", DateUtils.getCurrentTime().getTime() * 100000L + (count++ % 100000L));
            }
            //修改时间和最后修改时间
            detail.set("modifytime", DateUtils.getCurrentTime());
            // Each timestamp comes from its own getCurrentTime call, so modifytime and
            // lastmodifytime can differ slightly.
            detail.set("lastmodifytime", DateUtils.getCurrentTime());
            //已对账金额=0
            detail.set("confirmamount", Constants.ZERO);
            //未对账金额=明细.贷方取贷方，若贷方为空取借方
            detail.set("unconfirmamount", EmptyUtil.isNoEmpty(detail.getBigDecimal("creditamount")) ? detail.getBigDecimal("creditamount") : detail.getBigDecimal("debitamount"));
            //同义词
            detail.set("synonym", TransDetailHelper.updateSynonym(detail, accountBank, detail.getDynamicObject("company")));
            //运营关联户
            detail.set("opprelacct", TransDetailHelper.getOppRelAcct(detail.getString("oppbanknumber")));
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] details) throws KDException {
        // The parent commit step runs first. Balance generation then sees the rows only after
        // process has filled sortno and the amounts.
        super.beforeCommit(details);
        //自动生成余额
        logger.info("离线明细引入保存：自动生成余额开始");
        SyncAutoBalanceHelper.checkAndAutoBalance(details, false, null);
        logger.info("离线明细引入保存：自动生成余额结束");
    }
}
