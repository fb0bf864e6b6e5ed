// Stand-in for the cash management application's push-and-save of transaction details to claim centre bills.
package kd.tmc.cas.opplugin;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemStore;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.ClaimAuthorityEnum;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAppCache;

/**
 * Registered as the "pushandsave" operation of bei_transdetail_cas. For each detail it reads the
 * notice setting and rule name cached under the detail's id, saves a claim centre bill waiting for
 * its claim (status "1", numbered by its code rule, else "CN" and its id), one claim row per
 * receiver of the setting, and writes the bill number and rule name back to the detail. A detail
 * with no cached setting is refused.
 */
public class ClaimNoticePushSaveService extends AbstractTmcBizOppService {
    private static final String[][] CLAIM_TYPES = {{"userids", ClaimAuthorityEnum.USER.getValue()},
            {"usergroupids", ClaimAuthorityEnum.USERGROUP.getValue()}, {"orgids", ClaimAuthorityEnum.USERORG.getValue()},
            {"roleids", ClaimAuthorityEnum.ROLER.getValue()}};

    @Override
    public void process(DynamicObject[] details) {
        IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
        for (DynamicObject detail : details) {
            String notify = cache.get(String.valueOf(detail.getPkValue()), String.class);
            if (notify == null || notify.trim().isEmpty()) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(detail.getPkValue());
                error.setMessage("no claim notice setting for detail " + detail.getString("billno"));
                operationResult.addErrorInfo(error);
                continue;
            }
            String ruleName = cache.get(detail.getPkValue() + "rulesname", String.class);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_claimcenterbill");
            long billId = MemStore.get().nextId();
            bill.setPkValue(billId);
            String number = CodeRuleServiceHelper.getNumber("cas_claimcenterbill", bill, null);
            bill.set("billno", number == null ? "CN" + billId : number);
            bill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
            bill.set("mergestatus", "0");
            bill.set("sourceid", String.valueOf(detail.getPkValue()));
            bill.set("tradedetailno", detail.getString("billno"));
            bill.set("company", detail.get("company"));
            bill.set("accountbank", detail.get("accountbank"));
            bill.set("currency", detail.get("currency"));
            bill.set("reamount", detail.getBigDecimal("creditamount"));
            bill.set("payamount", detail.getBigDecimal("debitamount"));
            bill.set("oppunit", detail.getString("oppunit"));
            bill.set("description", detail.getString("description"));
            bill.set("tradetime", detail.getDate("bizdate"));
            bill.set("rulename", ruleName == null ? "" : ruleName.trim());
            JSONObject setting = JSON.parseObject(notify);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity1");
            for (String[] type : CLAIM_TYPES) {
                List<Object> ids = setting.getJSONArray(type[0]) == null ? List.of() : setting.getJSONArray(type[0]);
                for (Object id : ids) {
                    DynamicObject row = rows.addNew();
                    row.set("claimtype", type[1]);
                    row.set("claimtypeid", String.valueOf(id));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            detail.set("claimnoticebillno", bill.getString("billno"));
            detail.set("rulename", bill.getString("rulename"));
            SaveServiceHelper.save(new DynamicObject[]{detail});
            operationResult.getSuccessPkIds().add(detail.getPkValue());
        }
    }
}
