/*
 * Keeps the matched amount, unmatched amount and match flag of business bills in step when bank
 * flow amounts are matched against them or a match is cancelled. Pay and receive bills use field
 * names ending in pay or rec, exchange bills use names starting with buy or sell, and bills with
 * entry collections update an entry row and then the head. Every path reads the stored amounts,
 * lets AutoMatchHelper.getMatchAmount compute the new amounts and flag, and writes them back onto
 * the same DynamicObject. Cancelling passes the amount negated. For exchange bills,
 * updataExchangeBill then rolls the per-direction flags up into the head matchflag.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * @Description 匹配金额处理
 */
public class MatchAmountDealHelper {

    /**
     * Bill types whose amounts live on head fields ending in pay or rec. Matching calls check this
     * list against the bill type they are given, and cancellation checks it against the entity
     * name.
     */
    public static final List<String> BUSINESS_TYPE = Arrays.asList("cas_paybill_spanmainpart",
            SourceBillTypeEnum.PAYBILL.getValue(), SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(),
            "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(), "ifm_transhandlebill",
            SourceBillTypeEnum.PAYBILL_DCEP.getValue());
    /**
     * Bill types matched per entry row: the agent pay bill keeps its rows in entry, and the up and
     * down bills keep theirs in entrys.
     */
    public static final List<String> A_BUSINESS_TYPE = Arrays.asList(SourceBillTypeEnum.AGENTPAYBILL.getValue(),
            AutoMatchBillEnum.DOWN_BILL.getName(), AutoMatchBillEnum.UP_BILL.getName());
    /**
     * Field-name stems that get a pay/rec suffix, an entry prefix or a trace-type prefix, giving
     * names such as matchamountpay or buymatchamount.
     */
    private static final String MATCH_AMT = "matchamount";
    private static final String UN_MATCH_AMT = "unmatchamount";
    private static final String MATCH_FLAG = "matchflag";
    private static final String MATCH_FLAG_MSG = "matchflagmsg";
    /**
     * Trace directions of an exchange bill. Each direction has its own matched, unmatched and flag
     * fields, and updataExchangeBill reads them in this order.
     */
    private static final List<String> TRACE_TYPE = Arrays.asList("buy", "sell");

    /**
     * 设置业务单据行匹配金额
     *
     * @param businessBill    业务单据
     * @param type            设置标识。pay---流水支出，rec---流水收入
     * @param thisMatchAmount 流水本次匹配金额
     * @param billType        匹配的业务单据类型
     * @param receredway      到账方式
     */
    public static void matchManyToOne(DynamicObject businessBill, String type, BigDecimal thisMatchAmount, String billType, String receredway) {
        // The check uses the caller's billType, not the entity name, so a bill passed with another
        // type is left unchanged.
        if (!BUSINESS_TYPE.contains(billType)) {
            return;
        }
        // Any type other than pay, including null, is treated as rec, so the field names always
        // end in one of the two suffixes.
        if ("pay".equals(type)) { // 支出
            type = "pay";
        } else {
            type = "rec";
        }
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        BigDecimal matchAmount = businessBill.getBigDecimal(matchAmt);
        BigDecimal unMatchAmount = businessBill.getBigDecimal(unMatchAmt);
        // 已完全匹配不再更新数据
        boolean isMatched = unMatchAmount.compareTo(BigDecimal.ZERO) == 0;
        // A bill whose unmatched amount is zero is left as it is, whatever this flow amount is.
        if (isMatched) {
            return;
        }
        // 若到账方式为单笔+差分、单笔的，默认将原已匹配金额转为未匹配，再更新
        if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
            // For the single and single-plus-difference arrival ways the stored split is discarded
            // and the whole flow amount counts as unmatched. For example, 600 matched and 400
            // unmatched with a flow of 1000 becomes 0 matched and 1000 unmatched before the
            // calculation.
            matchAmount = BigDecimal.ZERO;
            unMatchAmount = thisMatchAmount;
        }
        Map<String, Object> tMatchResult;
        // The two-sided calculation applies only when the entity itself is one of these pay or
        // receive bills. This list leaves out ifm_transhandlebill, so that type takes the
        // one-sided path.
        boolean flag = Arrays.asList("cas_paybill_spanmainpart", SourceBillTypeEnum.PAYBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(), "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_DCEP.getValue()).contains(businessBill.getDataEntityType().getName());
        // Must run before the flag branch, because the branch reads relateotherflow, which this
        // call recomputes for receive and pay bills.
        dealRelateOtherFlow(businessBill);
        if (flag) {
            // The opposite direction's amounts are passed along so the helper can use them when
            // relateotherflow is set. Under the single arrival ways they get the same reset to
            // zero matched and the flow amount unmatched.
            String otype = "pay".equals(type) ? "rec" : "pay";
            BigDecimal oMatchAmount = businessBill.getBigDecimal(MATCH_AMT + otype);
            BigDecimal oUnMatchAmount = businessBill.getBigDecimal(UN_MATCH_AMT + otype);
            if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
                oMatchAmount = BigDecimal.ZERO;
                oUnMatchAmount = thisMatchAmount;
            }
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount, businessBill.getBoolean("relateotherflow"), oMatchAmount, oUnMatchAmount);
        } else {
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        }
        // Hands the result map to initMatchAmount with the names of this direction's matched,
        // unmatched, flag and flag-message fields.
        AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, matchAmt, unMatchAmt, MATCH_FLAG, MATCH_FLAG_MSG);
    }

    public static void matchManyToOne(DynamicObject businessBill, String type, BigDecimal thisMatchAmount, String billType) {
        matchManyToOne(businessBill, type, thisMatchAmount, billType, "");
    }

    /**
     * Sets relateotherflow on receive and pay bills and leaves other entity names untouched. The
     * value is the CAS parameter cs1047 for the bill's org when the counterparty is an org equal
     * to the bill's own org, and false otherwise.
     */
    private static void dealRelateOtherFlow(DynamicObject businessBill) {
        String billName = businessBill.getDataEntityType().getName();
        if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
            String payerType = businessBill.getString("payertype");
            Long payerId = businessBill.getLong("payer");
            Long payeeId = (businessBill.getDynamicObject("org")).getLong("id");
            // For a receive bill the payer is compared with the org. With org 10, a bos_org payer
            // 10 takes the parameter value, while payer 11 or a non-org payer type gives false.
            if ("bos_org".equals(payerType) && payeeId.compareTo(payerId) == 0) {
                boolean cs1047 = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.CAS.getId(), (businessBill.getDynamicObject("org")).getLong("id"), "cs1047");
                businessBill.set("relateotherflow", cs1047);
            } else {
                businessBill.set("relateotherflow", false);

            }
        } else if (Arrays.asList(SourceBillTypeEnum.PAYBILL.getValue(), SourceBillTypeEnum.PAYBILL_SYNONYM.getValue()).contains(billName)) {
            String payeeType = businessBill.getString("payeetype");
            Long payerId = ((DynamicObject) businessBill.getDynamicObject("org")).getLong("id");
            Long payeeId = businessBill.getLong("payee");
            // For a pay bill it is the payee that is compared with the org.
            if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0) {
                boolean cs1047 = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.CAS.getId(), (businessBill.getDynamicObject("org")).getLong("id"), "cs1047");
                businessBill.set("relateotherflow", cs1047);
            } else {
                businessBill.set("relateotherflow", false);
            }
        }
    }

    /**
     * 设置明细行匹配金额
     *
     * @param businessBill    业务单据
     * @param billType        匹配的业务单据类型
     * @param type            设置标识。pay---流水支出，rec---流水收入
     * @param thisMatchAmount 流水本次匹配金额
     */
    public static void matchOneToMany(DynamicObject businessBill, String billType, String type, BigDecimal thisMatchAmount) {
        // Unlike matchManyToOne, this has no early return for a fully matched bill and no
        // arrival-way reset, and it reads relateotherflow as stored instead of recomputing it.
        if (!BUSINESS_TYPE.contains(billType)) {
            return;
        }
        if ("pay".equals(type)) { // 支出
            type = "pay";
        } else {
            type = "rec";
        }
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        BigDecimal matchAmount = businessBill.getBigDecimal(matchAmt);
        BigDecimal unMatchAmount = businessBill.getBigDecimal(unMatchAmt);
        Map<String, Object> tMatchResult;
        boolean flag = Arrays.asList("cas_paybill_spanmainpart", SourceBillTypeEnum.PAYBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(), "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_DCEP.getValue()).contains(businessBill.getDataEntityType().getName());
        if (flag) {
            String otype = "pay".equals(type) ? "rec" : "pay";
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount,
                    businessBill.getBoolean("relateotherflow"), businessBill.getBigDecimal(MATCH_AMT + otype), businessBill.getBigDecimal(UN_MATCH_AMT + otype));
        } else {
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        }

        // Writes the result into the direction's matched, unmatched, flag and flag-message fields.
        AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, matchAmt, unMatchAmt, MATCH_FLAG, MATCH_FLAG_MSG);
    }

    /**
     * 自动匹配-设置明细行匹配金额
     *
     * @param busnessBill 业务单据
     * @param billtype    匹配的业务单据类型
     * @param totalamount 作为源的单据金额
     * @param receredway  到账方式
     */
    public static void matchManyToOne(DynamicObject busnessBill, String billtype, BigDecimal totalamount, Object billEntryId, String receredway) {
        // 若不是标识允许自动匹配的单据，直接跳过
        if (!A_BUSINESS_TYPE.contains(billtype)) {
            return;
        }
        // The entry collection name depends on the bill type: entrys for up and down bills, entry
        // for agent pay bills.
        String entryName = "";
        if (AutoMatchBillEnum.UP_BILL.getName().equals(billtype) || AutoMatchBillEnum.DOWN_BILL.getName().equals(billtype)) {
            entryName = "entrys";
        } else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            entryName = "entry";
        }

        // A positive entry id targets that row under the entry prefix, and through
        // dealWithMatchProperty also the head. Zero or a negative id matches the head directly.
        // The id's string form must parse as a long.
        if (Long.parseLong(billEntryId.toString()) > 0) {
            DynamicObjectCollection entry = busnessBill.getDynamicObjectCollection(entryName);

            // The row must exist, or findFirst().get() throws NoSuchElementException. The primary
            // key is compared with equals, so billEntryId must have the same boxed type as the
            // key.
            DynamicObject first = entry.stream().filter(y->y.getPkValue().equals(billEntryId)).findFirst().get();

            dealWithMatchProperty(first, busnessBill, totalamount, "entry", receredway);

        } else {
            dealWithMatchProperty(busnessBill, busnessBill, totalamount, "",receredway);
        }
    }

    public static void matchManyToOne(DynamicObject busnessBill, String billtype, BigDecimal totalamount, Object billEntryId) {
        matchManyToOne(busnessBill, billtype, totalamount, billEntryId, "");
    }

    /**
     * 转账单-设置明细行匹配金额
     *
     * @param busnessBill 业务单据
     * @param billtype    匹配的业务单据类型
     * @param totalAmount 作为源的单据金额
     */
    public static BigDecimal matchOneToMany(DynamicObject busnessBill, Long billEntryId, String billtype, BigDecimal totalAmount) {
        // Returns zero for bill types outside A_BUSINESS_TYPE, and otherwise whatever
        // dealWithMatchProperty returns.
        if (!A_BUSINESS_TYPE.contains(billtype)) {
            return BigDecimal.ZERO;
        }

        String entryName = "";
        if (AutoMatchBillEnum.UP_BILL.getName().equals(billtype) || AutoMatchBillEnum.DOWN_BILL.getName().equals(billtype)) {
            entryName = "entrys";
        } else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            entryName = "entry";
        }
        BigDecimal canMatchAmount = totalAmount;
        DynamicObjectCollection entrys = busnessBill.getDynamicObjectCollection(entryName);

        // Rows are matched on their long id. When no row matches, the head is updated instead,
        // where the many-to-one variant would throw.
        List<DynamicObject> selectedEntry = entrys.stream().filter(y -> billEntryId.equals(y.getLong("id"))).collect(Collectors.toList());

        if (selectedEntry != null && selectedEntry.size() > 0) {
            // No arrival way is passed here, so the row keeps its stored split.
            canMatchAmount = dealWithMatchProperty(selectedEntry.get(0), busnessBill, canMatchAmount, "entry");
        } else {
            canMatchAmount = dealWithMatchProperty(busnessBill, busnessBill, canMatchAmount, "");
        }
        return canMatchAmount;
    }

    /**
     * 设置业务单据行匹配金额
     *
     * @param businessBill    交易追踪单据
     * @param tracetype       设置标识。buy---企业买入，sell---企业卖出
     * @param thisMatchAmount 本次匹配金额
     * @param receredway      到账方式
     */
    public static void matchExchangeBill(DynamicObject businessBill, String tracetype, BigDecimal thisMatchAmount, String receredway) {
        // Acts only on a non-null exchange bill with trace type buy or sell. Anything else is
        // ignored without error.
        if (businessBill != null && SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(businessBill.getDataEntityType().getName()) && TRACE_TYPE.contains(tracetype)) {
            BigDecimal matchAmount = businessBill.getBigDecimal(tracetype + MATCH_AMT);
            BigDecimal unMatchAmount = businessBill.getBigDecimal(tracetype + UN_MATCH_AMT);
            // 已完全匹配不再更新数据
            boolean isMatched = unMatchAmount.compareTo(BigDecimal.ZERO) == 0;
            if (isMatched) {
                return;
            }
            // 若到账方式为单笔+差分、单笔的，默认将原已匹配金额转为未匹配，再更新
            if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
                // Same reset as for pay and receive bills: the stored split is dropped and the
                // whole amount counts as unmatched.
                matchAmount = BigDecimal.ZERO;
                unMatchAmount = thisMatchAmount;
            }
            Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
            // Field names are prefixed by the trace type, for example buymatchamount,
            // buyunmatchamount and buymatchflag.
            AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, tracetype + MATCH_AMT, tracetype + UN_MATCH_AMT, tracetype + MATCH_FLAG, tracetype + MATCH_FLAG_MSG);
            // 更新交易追踪单据匹配标记、信息
            updataExchangeBill(businessBill);
        }

    }

    public static void matchExchangeBill(DynamicObject businessBill, String tracetype, BigDecimal thisMatchAmount) {
        matchExchangeBill(businessBill, tracetype, thisMatchAmount, "");
    }

    /**
     * 更新交易追踪单据匹配标记、信息
     *
     * @param businessBill 交易追踪单据
     */
    public static void updataExchangeBill(DynamicObject businessBill) {
        // Rolls the buy and sell flags up into matchflag, checked in this order: both NONE gives
        // NONE, both ALL gives ALL, any ERROR gives ERROR, and anything else gives SOME. For
        // example, buy ALL with sell NONE gives SOME.
        List<String> matchflagList = new ArrayList<>(TRACE_TYPE.size());
        TRACE_TYPE.stream().forEach(o -> matchflagList.add(businessBill.getString(o + MATCH_FLAG)));
        if (matchflagList.stream().allMatch(o -> AutoMatchFlagEnum.NONE.getValue().equals(o))) {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.NONE.getValue());
        } else if (matchflagList.stream().allMatch(o -> AutoMatchFlagEnum.ALL.getValue().equals(o))) {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.ALL.getValue());
        } else if (matchflagList.stream().anyMatch(o -> AutoMatchFlagEnum.ERROR.getValue().equals(o))) {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
        } else {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
        }
    }

    /**
     * Matches totalamount against dy, whose field names are prefixed with type: entry for a row,
     * empty for the head. With a row, the head billDy is then updated with the same totalamount
     * from its own stored amounts, without the arrival-way reset. With the head alone,
     * ismatchbyhead is set to 1.
     */
    public static BigDecimal dealWithMatchProperty(DynamicObject dy, DynamicObject billDy, BigDecimal totalamount, String type, String receredway) {
        Map<String, Object> tMatchResult = new HashMap<>(4);
        BigDecimal canMatchAmount = BigDecimal.ZERO;
        BigDecimal matchAmount = dy.getBigDecimal(type + "matchamount");
        BigDecimal unMatchAmount = dy.getBigDecimal(type + "unmatchamount");
        // 已完全匹配不再更新数据
        boolean isMatched = unMatchAmount.compareTo(BigDecimal.ZERO) == 0;
        if (isMatched) {
            // A fully matched row or head returns zero, and the head is not touched either.
            return BigDecimal.ZERO;
        }
        // 若到账方式为单笔+差分、单笔的，默认将原已匹配金额转为未匹配，再更新
        if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
            matchAmount = BigDecimal.ZERO;
            unMatchAmount = totalamount;
        }
        tMatchResult = AutoMatchHelper.getMatchAmount(totalamount, matchAmount, unMatchAmount);
        // The flag message is optional in the result map and is written to matcherrmsg under the
        // same prefix.
        if (tMatchResult != null) {
            dy.set(type + "matchamount", tMatchResult.get("matchAmount"));
            dy.set(type + "unmatchamount", tMatchResult.get("unMatchAmount"));
            dy.set(type + "matchflag", tMatchResult.get("matchFlag"));
            if (tMatchResult.containsKey("matchFlagMsg")) {
                dy.set(type + "matcherrmsg", tMatchResult.get("matchFlagMsg"));
            }
        }
        if (!type.isEmpty()) {
            matchAmount = billDy.getBigDecimal("matchamount");
            unMatchAmount = billDy.getBigDecimal("unmatchamount");
            tMatchResult = AutoMatchHelper.getMatchAmount(totalamount, matchAmount, unMatchAmount);
            if (tMatchResult != null) {
                billDy.set("matchamount", tMatchResult.get("matchAmount"));
                billDy.set("unmatchamount", tMatchResult.get("unMatchAmount"));
                billDy.set("matchflag", tMatchResult.get("matchFlag"));
                if (tMatchResult.containsKey("matchFlagMsg")) {
                    billDy.set("matcherrmsg", tMatchResult.get("matchFlagMsg"));
                }
            }
        } else {
            // Marks the head as matched directly. dealCancelMatchObj clears this flag once an
            // A-type head's matched amount is back to zero.
            dy.set("ismatchbyhead", "1");
        }

        return canMatchAmount;
    }

    public static BigDecimal dealWithMatchProperty(DynamicObject dy, DynamicObject billDy, BigDecimal totalamount, String type) {
        return dealWithMatchProperty(dy, billDy, totalamount, type, "");
    }

    /**
     * 取消匹配-取消分录匹配信息
     */
    public static void dealCancelMatchInfo(String type, BigDecimal amount, Long entryId, DynamicObject bizDto, String receredWay) {
        // 若不是标识允许自动匹配的单据，直接跳过
        if (BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName()) || A_BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName())) {
            // Cancels a match on a bill whose entity name is in either list. The type is appended
            // to the field names and is not normalised here.
            BigDecimal entryMatchedAmt = null;
            String matchAmt = MATCH_AMT + type;
            String unMatchAmt = UN_MATCH_AMT + type;
            // These three entity names keep their totals on head fields without a suffix and their
            // rows in entry or entrys, so the type suffix is dropped for them.
            if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())
                    || "fca_transupbill".equals(bizDto.getDataEntityType().getName())
                    || "fca_transdownbill".equals(bizDto.getDataEntityType().getName())) {
                // An entry id of zero cancels on the head only.
                if (Long.compare(entryId, 0L) != 0) {
                    String entityName = "entrys";
                    String totalAmtKey = "transamt";
                    if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())) {
                        entityName = "entry";
                        totalAmtKey = "e_amount";
                    }
                    DynamicObjectCollection entryList = bizDto.getDynamicObjectCollection(entityName);
                    Optional<DynamicObject> cancelEntryOp = entryList.stream().filter(y -> y.getPkValue().equals(entryId)).findFirst();
                    if (cancelEntryOp.isPresent()) {
                        DynamicObject cancelEntry = cancelEntryOp.get();
                        // The row's matched amount is read before dealCancelMatchEntryInfo changes
                        // it, because under the single arrival ways the head cancellation uses
                        // this earlier value.
                        entryMatchedAmt = cancelEntry.getBigDecimal("entrymatchamount");
                    }
                    dealCancelMatchEntryInfo(bizDto, entryId, amount, entityName, totalAmtKey, receredWay);
                }
                matchAmt = MATCH_AMT;
                unMatchAmt = UN_MATCH_AMT;
            }
            dealCancelMatchObj(bizDto, matchAmt, unMatchAmt, amount, entryMatchedAmt, MATCH_FLAG, false, bizDto, type, receredWay);
        }
    }

    /**
     * Reverses a match on bizDto, which is either a head or an entry row, by passing the negated
     * amount to getMatchAmount. billDy is always the head and decides which message field is
     * written.
     */
    private static void dealCancelMatchObj(DynamicObject bizDto, String matchAmt, String unMatchAmt, BigDecimal amount, BigDecimal entryMatchedAmt, String matchFlag, Boolean isEntry, DynamicObject billDy, String type,
                                           String receredWay) {
        Map<String, Object> tMatchResult = null;
        // The two-sided calculation needs both a pay or receive bill entity and a relateotherflow
        // property on it.
        boolean hasRelateOtherFlow = bizDto.getDataEntityType().getProperties().stream().anyMatch(o -> "relateotherflow".equals(o.getName()));
        boolean flag = Arrays.asList(SourceBillTypeEnum.PAYBILL.getValue(), SourceBillTypeEnum.RECBILL.getValue()).contains(bizDto.getDataEntityType().getName());
        // 已匹配金额
        BigDecimal matchAmount = bizDto.getBigDecimal(matchAmt);
        // 未匹配金额
        BigDecimal unMatchAmount = bizDto.getBigDecimal(unMatchAmt);
        // 已完全未匹配不再更新数据
        final boolean isCancleMatched = matchAmount.compareTo(BigDecimal.ZERO) == 0;
        // With nothing matched there is nothing to cancel.
        if (isCancleMatched) {
            return;
        }
        // 若到账方式为单笔+差分、单笔的，默认将原已匹配金额转为未匹配，再更新
        if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredWay)) {
            // Under the single arrival ways the whole match is cancelled. A row, or a head with no
            // captured row amount, cancels its full matched amount, and a head with a captured row
            // amount cancels that amount. For example, head matched 300 and row matched 100
            // cancels 100 on the head.
            amount = (isEntry || entryMatchedAmt == null) ? matchAmount : entryMatchedAmt;
        }
        if (flag && hasRelateOtherFlow) {
            String otype = "pay".equals(type) ? "rec" : "pay";
            BigDecimal oMatchAmount = bizDto.getBigDecimal(MATCH_AMT + otype);
            BigDecimal oUnMatchAmount = bizDto.getBigDecimal(UN_MATCH_AMT + otype);
            // The opposite direction is reset with the amount already adjusted above.
            if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredWay)) {
                oMatchAmount = BigDecimal.ZERO;
                oUnMatchAmount = amount;
            }
            tMatchResult = AutoMatchHelper.getMatchAmount(amount.negate(), matchAmount, unMatchAmount, bizDto.getBoolean("relateotherflow"), oMatchAmount, oUnMatchAmount);
        } else {
            tMatchResult = AutoMatchHelper.getMatchAmount(amount.negate(), matchAmount, unMatchAmount);
        }

        if (tMatchResult != null && tMatchResult.size() > 0) {
            bizDto.set(matchAmt, tMatchResult.get("matchAmount"));
            bizDto.set(unMatchAmt, tMatchResult.get("unMatchAmount"));
            bizDto.set(matchFlag, tMatchResult.get("matchFlag"));
            if (tMatchResult.containsKey("matchFlagMsg")) {
                // For A-type bills the message goes to entrymatcherrmsg on a row and to
                // matcherrmsg on the head. Other bills use matchflagmsg.
                if (A_BUSINESS_TYPE.contains(billDy.getDataEntityType().getName())) {
                    if (isEntry) {
                        bizDto.set("entrymatcherrmsg", tMatchResult.get("matchFlagMsg"));
                    } else {
                        bizDto.set("matcherrmsg", tMatchResult.get("matchFlagMsg"));
                    }
                } else {
                    bizDto.set("matchflagmsg", tMatchResult.get("matchFlagMsg"));
                }

            }
        }
        // Once an A-type head's matched amount is back to zero, ismatchbyhead is cleared.
        if (A_BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName()) && !isEntry && bizDto.getBigDecimal(matchAmt).compareTo(BigDecimal.ZERO) == 0) {
            bizDto.set("ismatchbyhead", Boolean.FALSE);
        }
    }

    /**
     * Finds the row by primary key and cancels on its entry-prefixed fields. The row must exist,
     * or get() throws NoSuchElementException.
     */
    public static void dealCancelMatchEntryInfo(DynamicObject bizDto, Long entryId, BigDecimal amount,
                                                String entityName, String totalAmtKey, String receredWay) {
        DynamicObjectCollection entry = bizDto.getDynamicObjectCollection(entityName);
        DynamicObject row = entry.stream().filter(y -> y.getPkValue().equals(entryId)).findFirst().get();
        String matchAmtKey = "entrymatchamount";
        String unMatchAmtKey = "entryunmatchamount";
        String matchFlagKey = "entrymatchflag";
        dealCancelMatchObj(row, matchAmtKey, unMatchAmtKey, amount, null, matchFlagKey, true, bizDto, null,
                receredWay);
    }

    /**
     * 设置业务单据行匹配金额
     *
     * @param businessBill 交易追踪单据
     * @param detail       收付款明细
     */
    public static void matchExchangeBill(DynamicObject businessBill, DynamicObject detail) {
        // Cancels the exchange-bill matches recorded in a receipt or payment detail. Each
        // recedbillentry row that points at this exchange bill by type and id reverses its amount
        // on its trace type's fields, and the head flag is then rolled up once.
        if (businessBill != null && detail != null
                && SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(businessBill.getDataEntityType().getName())) {
            // The detail's arrival way applies to every row.
            String oldReceredWay = detail.getString("receredway");
            detail.getDynamicObjectCollection("recedbillentry").stream()
                    .filter(o -> SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(o.getString("e_recedbilltype"))
                            && Long.compare(businessBill.getLong("id"), o.getLong("e_recedbillid")) == 0)
                    .forEach(o -> {
                        String tracetype = o.getString("e_amttype");
                        BigDecimal amount = o.getBigDecimal("e_amount");
                        BigDecimal matchAmount = businessBill.getBigDecimal(tracetype + MATCH_AMT);
                        BigDecimal unMatchAmount = businessBill.getBigDecimal(tracetype + UN_MATCH_AMT);
                        // 已完全未匹配不再更新数据
                        boolean isCancleMatched = matchAmount.compareTo(BigDecimal.ZERO) == 0;
                        if (isCancleMatched) {
                            // This return skips only the current row inside forEach.
                            return;
                        }
                        // 若到账方式为单笔+差分、单笔的，默认将原已匹配金额转为未匹配，再更新
                        if (Arrays
                                .asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue())
                                .contains(oldReceredWay)) {
                            // Under the single ways the whole stored match is reversed, whatever
                            // e_amount was. For example, buy matched 500 becomes amount 500
                            // against 500 matched and 0 unmatched.
                            amount = businessBill.getBigDecimal(tracetype + MATCH_AMT);
                            matchAmount = amount;
                            unMatchAmount = BigDecimal.ZERO;
                        }
                        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(amount.negate(), matchAmount,
                                unMatchAmount);
                        AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, tracetype + MATCH_AMT,
                                tracetype + UN_MATCH_AMT, tracetype + MATCH_FLAG, tracetype + MATCH_FLAG_MSG);
                    });
            // Rolls the buy and sell flags up after all rows have been reversed.
            updataExchangeBill(businessBill);
        }
    }

}
