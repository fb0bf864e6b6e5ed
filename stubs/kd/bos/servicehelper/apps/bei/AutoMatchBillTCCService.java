// Stand-in for the bei micro-service's TCC branch on business bills: adds each match's amount to the bill's matched amounts and flags (or takes it off when undoing), keeps the detail's bank check flag on the bill, and runs the receive (rec) or pay operation on fully matched bills whose rule confirms by itself.
package kd.bos.servicehelper.apps.bei;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OperationServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchBillTCCService {
    static final int FLAG_LENGTH = 1024;
    private final TCCBranchSnapshot snapshot = new TCCBranchSnapshot();

    public void Try(CommonParam param) {
        List<AutoMatchInfoParam> infos = AutoMatchServiceHelper.getAutoMatchInfoList(param);
        boolean doExecute = Boolean.TRUE.equals(param.get(AutoMatchServiceHelper.DOEXECUTE));
        String receredWay = param.getString(AutoMatchServiceHelper.RECEREDWAY);
        Map<String, Map<Long, List<AutoMatchInfoParam>>> byBill = new LinkedHashMap<>();
        for (AutoMatchInfoParam info : infos) {
            byBill.computeIfAbsent(AutoMatchServiceHelper.getRecedBillType(info.getRecedBillType()), k -> new LinkedHashMap<>())
                    .computeIfAbsent(info.getRecedBillId(), k -> new ArrayList<>()).add(info);
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<String, Map<Long, List<AutoMatchInfoParam>>> type : byBill.entrySet()) {
            String billType = type.getKey();
            DynamicObject[] bills = BusinessDataServiceHelper.load(type.getValue().keySet().toArray(), MetadataServiceHelper.getDataEntityType(billType));
            if (bills.length != type.getValue().size()) {
                throw new KDBizException("business bill not found: " + billType + " " + type.getValue().keySet());
            }
            for (DynamicObject bill : bills) {
                snapshot.keep(billType, bill.getPkValue());
                for (AutoMatchInfoParam info : type.getValue().get(bill.getLong("id"))) {
                    if (doExecute) {
                        match(bill, billType, info, receredWay);
                    } else {
                        unmatch(bill, billType, info);
                    }
                }
                changed.add(bill);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        if (doExecute) {
            confirmAutoRecPay(param, changed);
        }
    }

    /** Bills whose rule confirms by itself: audited receipt and payment bills now fully matched are received or paid. */
    @SuppressWarnings("unchecked")
    private static void confirmAutoRecPay(CommonParam param, List<DynamicObject> bills) {
        Map<String, Map<Long, DynamicObject>> byType = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            byType.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(bill.getLong("id"), bill);
        }
        Map<String, List<Long>> confirm = AutoMatchServiceHelper.getAutoRecPayMap(
                (Set<Object>) param.get(AutoMatchServiceHelper.AUTORECPAYBIZBILLID), byType, true);
        for (Map.Entry<String, List<Long>> e : confirm.entrySet()) {
            if (SourceBillTypeEnum.RECBILL.getValue().equals(e.getKey()) || SourceBillTypeEnum.PAYBILL.getValue().equals(e.getKey())) {
                String operation = SourceBillTypeEnum.RECBILL.getValue().equals(e.getKey()) ? "rec" : "pay";
                OperationServiceHelper.executeOperate(operation, e.getKey(), e.getValue().toArray(), OperateOption.create());
            }
        }
    }

    public void confirm(CommonParam param) {
    }

    public void cancel(CommonParam param) {
        snapshot.restore();
    }

    private static void match(DynamicObject bill, String billType, AutoMatchInfoParam info, String receredWay) {
        Long entryId = info.getRecedBillEntryId() == null ? Long.valueOf(0L) : info.getRecedBillEntryId();
        if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billType)) {
            MatchAmountDealHelper.matchExchangeBill(bill, info.getTraceType(), info.getAmount(), receredWay);
            AutoMatchServiceHelper.updataExchangeBill(bill, info.getTraceType(), info.getBankCheckFlag(), info.getTraceDate());
            return;
        }
        if (MatchAmountDealHelper.A_BUSINESS_TYPE.contains(billType)) {
            MatchAmountDealHelper.matchManyToOne(bill, billType, info.getAmount(), entryId, receredWay);
        } else {
            String way = AutoMatchServiceHelper.getBunessType(sourceEntity(info), receredWay);
            MatchAmountDealHelper.matchManyToOne(bill, way, info.getAmount(), info.getRecedBillType(), receredWay);
        }
        DynamicObject flagHolder = flagHolder(bill, billType, entryId);
        String flagProp = flagProp(billType);
        if (flagProp == null) {
            DynamicObjectCollection flags = bill.getDynamicObjectCollection("bankcheckentity");
            String flag = info.getBankCheckFlag();
            if (flag != null && !flag.trim().isEmpty() && flags.stream().noneMatch(r -> flag.equals(r.getString("ebankcheckflag")))) {
                flags.addNew().set("ebankcheckflag", flag);
            }
        } else {
            flagHolder.set(flagProp, AutoMatchServiceHelper.getbankcheckBill(flagHolder.getString(flagProp), info.getBankCheckFlag(), FLAG_LENGTH));
        }
    }

    private static void unmatch(DynamicObject bill, String billType, AutoMatchInfoParam info) {
        Long entryId = info.getRecedBillEntryId() == null ? Long.valueOf(0L) : info.getRecedBillEntryId();
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(info.getTransDetailId(), "bei_transdetail_cas");
        String detailWay = detail == null ? "" : detail.getString("receredway");
        if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billType)) {
            MatchAmountDealHelper.matchExchangeBill(bill, detail);
            AutoMatchServiceHelper.cancelExchangeBill(bill, info.getTraceType(), info.getBankCheckFlag(), info.getTraceDate());
            return;
        }
        String way = AutoMatchServiceHelper.getBunessType(sourceEntity(info), detailWay);
        MatchAmountDealHelper.dealCancelMatchInfo(way, info.getAmount(), entryId, bill, detailWay);
        String flagProp = flagProp(billType);
        if (flagProp == null) {
            bill.getDynamicObjectCollection("bankcheckentity").removeIf(r -> r.getString("ebankcheckflag").equals(info.getBankCheckFlag()));
        } else {
            DynamicObject flagHolder = flagHolder(bill, billType, entryId);
            flagHolder.set(flagProp, AutoMatchServiceHelper.dealBankcheckflag(flagHolder.getString(flagProp), info.getBankCheckFlag()));
        }
    }

    /** The entity the match counts from: a differ match's cancel names it by the bill's type. */
    private static String sourceEntity(AutoMatchInfoParam info) {
        return info.getDifferMatchSourceEntity() != null ? info.getDifferMatchSourceEntity() : info.getSourceEntity();
    }

    /** The field holding the bank check flags as text, or null where the bill keeps them as bankcheckentity rows. */
    private static String flagProp(String billType) {
        if (MatchAmountDealHelper.A_BUSINESS_TYPE.contains(billType) && !SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billType)) {
            return "bankcheckflag";
        }
        return SourceBillTypeEnum.TRANSHANDLEBILL.getValue().equals(billType) ? "beibankcheckflag" : null;
    }

    /** The bill, or the entry row matched where the match is by entry. */
    private static DynamicObject flagHolder(DynamicObject bill, String billType, Long entryId) {
        if (entryId != 0L && (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billType) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billType))) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entrys")) {
                if (row.getLong("id") == entryId) {
                    return row;
                }
            }
        }
        return bill;
    }
}
