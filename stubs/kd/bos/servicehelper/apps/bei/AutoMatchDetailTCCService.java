// Stand-in for the bei micro-service's TCC branch on transaction details: records the matched bills on each detail and marks it entered (or, undoing, takes the bills off and marks it pending once none is left).
package kd.bos.servicehelper.apps.bei;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

public class AutoMatchDetailTCCService {
    private static final String DETAIL = "bei_transdetail_cas";
    private final TCCBranchSnapshot snapshot = new TCCBranchSnapshot();

    public void Try(CommonParam param) {
        List<AutoMatchInfoParam> infos = AutoMatchServiceHelper.getAutoMatchInfoList(param);
        boolean doExecute = Boolean.TRUE.equals(param.get(AutoMatchServiceHelper.DOEXECUTE));
        String receredWay = param.getString(AutoMatchServiceHelper.RECEREDWAY);
        Map<?, ?> ruleNames = (Map<?, ?>) param.get(AutoMatchServiceHelper.RULENAME);
        Map<Long, List<AutoMatchInfoParam>> byDetail = new LinkedHashMap<>();
        infos.forEach(info -> byDetail.computeIfAbsent(info.getTransDetailId(), k -> new ArrayList<>()).add(info));
        DynamicObject[] details = BusinessDataServiceHelper.load(byDetail.keySet().toArray(), MetadataServiceHelper.getDataEntityType(DETAIL));
        if (details.length != byDetail.size()) {
            throw new KDBizException("transaction detail not found: " + byDetail.keySet());
        }
        for (DynamicObject detail : details) {
            snapshot.keep(DETAIL, detail.getPkValue());
            List<AutoMatchInfoParam> detailInfos = byDetail.get(detail.getLong("id"));
            String direction = detailInfos.get(0).getDirection();
            for (AutoMatchInfoParam info : detailInfos) {
                if (doExecute) {
                    AutoMatchHelper.setRecedBillEntry(detail, info.getRecedBillType(), info.getRecedBillNumber(), info.getRecedBillId(),
                            info.getRecedBillEntryId(), info.getTraceType(), info.getAmount(), info.getThisOpnumber(), info.getDirection());
                } else if (info.getRecedBillEntryId() != null && info.getRecedBillEntryId() != 0L) {
                    AutoMatchHelper.deleteRecedBillEntry(detail, info.getRecedBillId(), info.getRecedBillEntryId());
                } else {
                    AutoMatchHelper.deleteRecedBillEntry(detail, info.getRecedBillId());
                }
            }
            BigDecimal confirmed = detail.getDynamicObjectCollection("recedbillentry").stream()
                    .map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal amount = detail.getBigDecimal("rec".equals(direction) ? "creditamount" : "debitamount");
            detail.set("confirmamount", confirmed);
            detail.set("unconfirmamount", amount.subtract(confirmed));
            if (doExecute) {
                detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                detail.set("receredway", receredWay);
                Object ruleName = ruleNames == null ? null : ruleNames.get(detail.getPkValue());
                ruleName = ruleName != null || ruleNames == null ? ruleName : ruleNames.get(String.valueOf(detail.getPkValue()));
                if (ruleName != null) {
                    detail.set("rulename", ruleName);
                }
            } else if (detail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                detail.set("receredway", null);
                detail.set("rulename", null);
            }
        }
        SaveServiceHelper.save(details);
    }

    public void confirm(CommonParam param) {
    }

    public void cancel(CommonParam param) {
        snapshot.restore();
    }
}
