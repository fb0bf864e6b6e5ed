/*
 * Bit-back operation for bank agent pay bills. It moves each selected bill to the bit-back status
 * with a single conditional SQL update, marks the loaded bills, runs the bitback operation on
 * their source bills in cas_agentpaybill, and saves. The entryIds field carries the source entry
 * ids of entries with status TF or OP from process to execSrcBillBitBack, so the upstream call
 * must follow the loop that fills it. A rejected bill or an upstream failure throws KDBizException
 * before SaveServiceHelper.save runs.
 */
package kd.tmc.bei.business.opservice.bankagent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 代发单批量打回服务
 *
 */
public class BankAgentBitBackService extends AbstractTmcBizOppService {

    /**
     * Filled only in process and read in execSrcBillBitBack. It is held on the instance, so ids
     * added by earlier process calls on the same object stay in it.
     */
    private List<Long> entryIds = new ArrayList<>();

    /**
     * Adds, on top of the parent's list, the header and entry fields that process reads, the
     * bit-back fields it sets, and the fields saved with the bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("isbitback");
        selectors.add("sourcebillid");
        selectors.add("status");
        selectors.add("isrefund");
        selectors.add("payunique");
        selectors.add("sourcebillid");
        selectors.add("billstatus");
        selectors.add("entrys");
        selectors.add("entrys.sourceentryid");
        selectors.add("isupdatestate");
        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bitbackopinion");
        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actpayamount");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("entrys");
        selectors.add("status");
        selectors.add("recamount");
        selectors.add("sourceentryid");
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");
        selectors.add("isrefund");
        selectors.add("incomeradds");
        selectors.add("incomeswiftcode");
        selectors.add("incomebankcode");
        selectors.add("istranspay");
        selectors.add("usecn");
        selectors.add("excontract");
        selectors.add("payerfeeaccno");
        selectors.add("paymentmethod");
        selectors.add("servicelevel");
        selectors.add("transremarks");
        selectors.add("proxyaccno");
        selectors.add("proxyaccname");
        selectors.add("proxybankcountry");
        selectors.add("proxybankarea");
        selectors.add("proxyswiftcode");
        selectors.add("proxybankname");
        selectors.add("proxybankadds");
        selectors.add("deliverymethod");
        selectors.add("chequetype");
        selectors.add("chequeusage");
        selectors.add("payerfeetype");
        selectors.add("payerfeecurrency");
        selectors.add("tolexchangerate");
        selectors.add("isagencypersonpay");
        selectors.add("amount");
        selectors.add("payamt");
        return selectors;
    }

    public void process(DynamicObject[] infos) throws KDException {
        // Assumes a non-empty array whose bills share one entity type. The table name comes from
        // the first bill's alias, and each pk must be a Long.
        String tableName = infos[0].getDynamicObjectType().getAlias();
        List<Long> idList = Arrays.stream(infos).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        // The status change applies only to bills that are audited with a pay state of TF or PS,
        // or saved with a pay state of OP. The parameters below follow the placeholder order: new
        // status, AUDIT, TF, PS, SAVE, OP.
        String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ")" +
                " and (" +
                "(fbillstatus = ? and (fpaystate = ? or fpaystate = ?)) or (fbillstatus = ? and fpaystate = ?)" +
                ")";
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{
                BillStatusEnum.BIT_BACK.getValue(), BillStatusEnum.AUDIT.getValue(), BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.PS.getValue(),
                BillStatusEnum.SAVE.getValue(), BeBillStatusEnum.OP.getValue()
        }));
        // Any bill failing the condition lowers the update count, so the batch is accepted only as
        // a whole. With 3 ids of which 2 qualify, result[0] is 2 and the operation throws.
        if (result.length < 1 || result[0] != idList.size()) {
            throw new KDBizException(ResManager.loadKDString("只有“暂存”、“交易失败”或“部分成功”的银行代发单才能打回。",
                    "BankAgentBitBackValidator_1", "tmc-bei-business"));
        }
        // The opinion comes from the operation variables; it is written to every bill and passed
        // upstream unchanged.
        String bitBackOpinion = (String) this.getOperationVariable().get("bitbackopinion");
        for (DynamicObject info : infos) {
            info.set("isbitback", "1");
            info.set("bitbackopinion", bitBackOpinion);
            info.set("billstatus", BillStatusEnum.BIT_BACK.getValue());
            // payunique is set to the bill's own pk.
            info.set("payunique", info.getPkValue());

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
            for (DynamicObject entryEntity : entrys) {
                // Only entries whose status is TF or OP contribute their sourceentryid to the
                // upstream bit-back.
                boolean isFailed = StringUtils.equals(BeBillStatusEnum.TF.getValue(), entryEntity.getString("status"));
                boolean isOp = StringUtils.equals(BeBillStatusEnum.OP.getValue(), entryEntity.getString("status"));
                if (isFailed || isOp) {
                    entryIds.add(entryEntity.getLong("sourceentryid"));
                }
            }
        }
        //上游代发单打回操作
        execSrcBillBitBack(infos, bitBackOpinion);
        // Saving comes after the upstream operation, so a failed upstream bit-back throws and
        // leaves the in-memory changes unsaved.
        SaveServiceHelper.save(infos);
    }

    /**
     * Runs the bitback operation on cas_agentpaybill for each bill's sourcebillid. It passes the
     * collected entry ids as a JSON array along with the flag and the opinion, and turns an
     * unsuccessful result into a KDBizException carrying the result message.
     */
    private void execSrcBillBitBack(DynamicObject[] dataEntities, String bitBackOpinion) {
        Object[] ids = Arrays.stream(dataEntities).map(o -> o.getLong("sourcebillid")).toArray();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("bitbackentryids", JSON.toJSONString(entryIds));
        operateOption.setVariableValue("isbitback", "1");
        operateOption.setVariableValue("bitbackopinion", bitBackOpinion);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("bitback", "cas_agentpaybill", ids, operateOption, true);
        if (!operationResult.isSuccess()) {
            String message = operationResult.getMessage();
            throw new KDBizException(ResManager.loadKDString("执行上游打回操作异常：%s", "BankPayingBitBackValidator_3", "tmc-bei-business", message));
        }
    }

}
