/*
 * Bit-back operation for bank transfer bills. process guards the batch with one conditional SQL
 * update of billstatus and fails unless every bill was updated. It then runs the beibitback
 * operation on all source bills in one call and saves the bills with the bit-back fields set. The
 * selector covers the header fields and the entrys keys that the bill carries.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.helper.BankTransBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description
 * 银行转账打回操作
 */
public class BankTransBitBackService extends AbstractTmcBizOppService {

    /**
     * Appends to the parent's list, which must therefore be mutable, and returns that same list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("isbitback");
        selectors.add("sourcebillid");
        selectors.add("billstatus");
        selectors.add("payunique");
        selectors.add("isupdatestate");

        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bitbackopinion");

        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actcount");
        selectors.add("actamount");

        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");

        selectors.add("entrys");
        selectors.add("status");
        selectors.add("transamt");
        selectors.add("subacct");
        selectors.add("sourceentryid");
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");

        selectors.add("amount");
        return selectors;
    }

    /**
     * Like BankPayingBitBackService.process, it reads the table alias from the first bill, so it
     * needs a non-empty batch of one entity type with Long primary keys.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        String tableName = dataEntities[0].getDynamicObjectType().getAlias();
        List<Long> idList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        // Allowed states are audited with pay state TF or PS, or saved with pay state OP; any
        // other combination leaves the row untouched.
        String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList)
                + ") and ((fbillstatus = ? and (fpaystate = ? or fpaystate = ?)) or (fbillstatus = ? and fpaystate = ?))";
        // The values bind in order: the new status, then AUDIT with TF and PS, then SAVE with OP.
        // The single parameter set makes result[0] the number of rows changed.
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{
                BillStatusEnum.BIT_BACK.getValue(),
                BillStatusEnum.AUDIT.getValue(),
                BeBillStatusEnum.TF.getValue(),
                BeBillStatusEnum.PS.getValue(),
                BillStatusEnum.SAVE.getValue(),
                BeBillStatusEnum.OP.getValue()
        }));
        // For example, four bills where one has another pay state update three rows, 3 != 4, and
        // the batch fails with the message naming the states that allow bit-back.
        if (result.length < 1 || result[0] != idList.size()){
            throw new KDBizException(ResManager.loadKDString("只有“暂存”、“交易失败”或“部分失败”的单据才能打回。", "BankTransBitBackValidator_0", "tmc-bei-business", new Object[0]));
        }
        String bitBackOpinion = (String) getOperationVariable().get("bitbackopinion");
        // The upstream bit-back runs once for the whole batch before any field is set on the
        // bills, so a failure throws before save.
        execSrcBillBitBack(dataEntities, bitBackOpinion);

        for (DynamicObject info : dataEntities) {
            info.set("payunique", info.getPkValue());
            info.set("isbitback", "1");
            info.set("bitbackopinion", bitBackOpinion);
            info.set("billstatus", BillStatusEnum.BIT_BACK.getValue());
        }

        // One call writes payunique, isbitback, the opinion and the bit-back status for every
        // bill.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * BankTransBillHelper chooses the upstream entity from the first bill only, so every bill in
     * the batch is treated as having that same upstream type. The source ids are passed as boxed
     * Longs in one array, in the order of dataEntities.
     */
    private void execSrcBillBitBack(DynamicObject[] dataEntities, String bitBackOpinion){
        String transBillName = BankTransBillHelper.getTransBillEntity(dataEntities[0]);
        Object[] sourceBillIds = Arrays.stream(dataEntities).map(o->o.getLong("sourcebillid")).toArray();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isbitback", "1");
        operateOption.setVariableValue("bitbackopinion", bitBackOpinion);
        // Runs beibitback with isbitback set to 1 and the opinion as operation variables. A failed
        // result is turned into a KDBizException with the upstream message.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("beibitback", transBillName, sourceBillIds, operateOption, true);
        if (!operationResult.isSuccess()) {
            String message = operationResult.getMessage();
            throw new KDBizException(ResManager.loadKDString("执行上游打回操作异常：%s", "BankPayingBitBackValidator_3", "tmc-bei-business", new Object[] { message }));
        }
    }

}
