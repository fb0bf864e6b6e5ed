/*
 * Bit-back operation for bank payment bills. process first runs one conditional SQL update that
 * sets billstatus to the bit-back value, but only for bills whose status and bank payment state
 * match one of two allowed pairs. It rejects the whole batch when fewer rows change than bills
 * were given. It then runs the bitback operation on each bill's upstream bill, stamps the bit-back
 * fields on the in-memory bills and saves them together. The selector loads the fields these steps
 * read and write.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
 * @Description 银行付款单打回操作
 */
public class BankPayingBitBackService extends AbstractTmcBizOppService {
    
    /**
     * Adds the fields process writes (isbitback, bitbackopinion, payunique, billstatus) and those
     * execSrcBillBitBack reads (srcbilltype, sourcebillid) to the parent's mutable list.
     */
    public List<String> getSelector() {
        List<String> lst = super.getSelector();
        lst.add("isbitback");
        lst.add("bitbackopinion");
        lst.add("billstatus");
        lst.add("sourcebillid");
        lst.add("payunique");
        lst.add("srcbilltype");
        lst.add("isupdatestate");

        lst.add("billno");
        lst.add("billstatus");
        lst.add("srcbillno");
        lst.add("company");
        lst.add("payeeacct");
        lst.add("isrefund");
        lst.add("submittime");
        lst.add("accountbank");
        lst.add("serialnumber");
        lst.add("bankreturnmsg");
        lst.add("batchseqid");
        lst.add("sourcebillid");
        lst.add("statementrefno");
        lst.add("currency");
        lst.add("paytime");
        lst.add("returntime");
        lst.add("incomeradds");
        lst.add("incomeswiftcode");
        lst.add("incomebankcode");
        lst.add("istranspay");
        lst.add("usecn");
        lst.add("excontract");
        lst.add("payerfeeaccno");
        lst.add("paymentmethod");
        lst.add("servicelevel");
        lst.add("transremarks");
        lst.add("proxyaccno");
        lst.add("proxyaccname");
        lst.add("proxybankcountry");
        lst.add("proxybankarea");
        lst.add("proxyswiftcode");
        lst.add("proxybankname");
        lst.add("proxybankadds");
        lst.add("deliverymethod");
        lst.add("chequetype");
        lst.add("chequeusage");
        lst.add("payerfeetype");
        lst.add("payerfeecurrency");
        lst.add("tolexchangerate");
        lst.add("srcbilltype");

        lst.add("netbankacct");

        lst.add("islinkpay");
        lst.add("parentacctbank");
        lst.add("childacctbank");

        return lst;
    }

    /**
     * Expects a non-empty array of bills of one entity type, because the table name comes from the
     * first element only; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        String tableName = dataEntities[0].getDynamicObjectType().getAlias();
        // Primary keys are cast to Long, so the bills must have long keys.
        List<Long> idList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        // The state check sits in the WHERE clause, so checking and changing the status happen in
        // one statement. A row changes only when it is audited with bank payment state TF, or
        // saved with state OP.
        String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList)
                + ") and ((fbillstatus = ? and fbankpaystate = ?) or (fbillstatus = ? and fbankpaystate = ?))";
        // One parameter set means one execution, so result[0] is the number of rows updated. The
        // values bind in order: the new status, then the AUDIT/TF pair, then the SAVE/OP pair.
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{
                BillStatusEnum.BIT_BACK.getValue(),
                BillStatusEnum.AUDIT.getValue(),
                BeBillStatusEnum.TF.getValue(),
                BillStatusEnum.SAVE.getValue(),
                BeBillStatusEnum.OP.getValue()
        }));
        // Every id must match one updated row. For example, with three bills of which one is in
        // another state, two rows change, 2 != 3, and the operation fails with the message that
        // only saved or transaction-failed bills can be bit back.
        if (result.length < 1 || result[0] != idList.size()){
            throw new KDBizException(ResManager.loadKDString("只有暂存或者交易失败的银行付款单才可以打回。", "BankPayingBitBackValidator_1", "tmc-bei-business", new Object[0]));
        }
        // The opinion is read from the operation's variables and is passed upstream and stored on
        // the bill without change.
        String bitBackOpinion = (String) getOperationVariable().get("bitbackopinion");
        for (DynamicObject info : dataEntities) {
            // The upstream bit-back runs before the bill's own fields change, so a failing
            // upstream call throws and stops the loop before anything is saved.
            execSrcBillBitBack(info, bitBackOpinion);
            info.set("isbitback", "1");
            info.set("bitbackopinion", bitBackOpinion);
            info.set("payunique", info.getPkValue());
            info.set("billstatus", BillStatusEnum.BIT_BACK.getValue());
            // The request user id is a string, and Long.valueOf needs it to be numeric.
            String userID = RequestContext.get().getUserId();
            info.set("bitbacker", Long.valueOf(userID));
            info.set("bitbacktime", new Date());
        }
        // One save for the whole batch persists the stamped fields, including the bit-back
        // billstatus that the SQL update has already written.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Picks the upstream entity from srcbilltype: ifm_transhandlebill maps to itself, and any
     * other value, null included, falls back to cas_paybill. It then runs that entity's bitback
     * operation on the single sourcebillid, with isbitback and the opinion as operation variables.
     * A failed result becomes a KDBizException carrying the upstream message.
     */
    private void execSrcBillBitBack(DynamicObject info, String bitBackOpinion){
        String transBillName = "cas_paybill";
        if ("ifm_transhandlebill".equals(info.getString("srcbilltype"))){
            transBillName = "ifm_transhandlebill";
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isbitback", "1");
        operateOption.setVariableValue("bitbackopinion", bitBackOpinion);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("bitback", transBillName, new Long[] { (Long)info.getLong("sourcebillid") }, operateOption, true);
        if (!operationResult.isSuccess()) {
            String message = operationResult.getMessage();
            throw new KDBizException(ResManager.loadKDString("执行上游打回操作异常：%s", "BankPayingBitBackValidator_3", "tmc-bei-business", new Object[] { message }));
        }
    }

}
