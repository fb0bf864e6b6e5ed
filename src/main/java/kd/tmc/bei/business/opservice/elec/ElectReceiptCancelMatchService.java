/*
 * Cancels the match between electronic receipts and bank transaction details. For each receipt,
 * process loads the transaction details named in its match entries and resets the receipt's match
 * fields. It then strips this receipt from each detail's receipt number list and receipt entries,
 * or, when both sides came from the bank, only clears the detail's match flag. A detail reached by
 * several receipts is kept as one shared object in transDetailList, so later edits build on
 * earlier ones. After the loop, the match entry rows are deleted by SQL, receipts and details are
 * saved, and the cas_paybill bills found along the way are flagged.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 电子回单取消匹配服务
 */
public class ElectReceiptCancelMatchService extends AbstractTmcBizOppService {

    private final static  Log logger = LogFactory.getLog(ElectReceiptCancelMatchService.class);

    /**
     * Lists the fields loaded with each receipt; the header fields that process reads or clears
     * are among them.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(20);
        lst.add("billno");
        lst.add("datasource");
        lst.add("ismatch");
        lst.add("bankcheckflag");
        lst.add("transdetailid");
        lst.add("matchtype");
        lst.add("matcher");
        lst.add("matchtime");
        lst.add("receiptno");
        lst.add("fileflag");
        lst.add("uploadfilename");
        lst.add("creditdebitflag");
        lst.add("creditamount");
        lst.add("debitamount");
        lst.add("amount");
        lst.add("oppunit");
        lst.add("oppbanknumber");
        lst.add("oppbankname");
        lst.add("oppbank");
        lst.add("description");
        lst.add("extdata");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Shared across all receipts and holding each detail edited so far, so a detail matched to
        // several receipts collects every removal before the single save at the end.
        List<DynamicObject> transDetailList = new ArrayList<>(10);
        // Holds one parameter row per receipt whose match is cancelled, for the batched delete
        // after the loop.
        List<Object[]> deleteElecIds = new ArrayList<>(dataEntities.length);
        // Holds the ids of cas_paybill bills to flag once everything is saved; it is a set, so a
        // bill reached through several details is flagged once.
        Set<Long> matchRelatedBizBillSet = new HashSet<>(2);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection matchdetailentry = dataEntity.getDynamicObjectCollection("matchdetailentry");
            // Collects the matched detail ids from the receipt's match entries to build the id
            // in-filter for the load below.
            List<Long> e_transdetailid = (List<Long>) matchdetailentry.stream().map(e -> e.getLong("e_transdetailid"))
                    .collect(Collectors.toList());
            QFilter tFilter = new QFilter("id", "in", e_transdetailid.toArray());
            // 查询匹配的交易明细
            DynamicObject[] transDetailDOs = BusinessDataServiceHelper
                    .load(
                            "bei_transdetail", "id,ismatchereceipt,receiptno,datasource,bankcheckflag,matchreceiptentry.e_receiptno",
                            new QFilter[] { tFilter });
            // A receipt whose matched details no longer load is left untouched: its fields are not
            // reset and its entry rows are not deleted.
            if (ObjectUtils.isEmpty(transDetailDOs)) {
                continue;
            }
            dataEntity.set("ismatch", "0");
            // 匹配类型
            dataEntity.set("matchtype", "");
            // 匹配人
            dataEntity.set("matcher", 0L);
            dataEntity.set("matchtime", null);
            dataEntity.set("bankcheckflag", null);
            dataEntity.set("extdata", null);
            // The receipt's primary key, cast to Long, becomes the single fid parameter of the
            // delete statement after the loop.
            deleteElecIds.add(new Object[]{(Long) dataEntity.getPkValue()});
            // Receipts with an uploaded file have their amount and counterparty fields cleared;
            // description gets the bank-file tip only when BeiHelper reports the file came from
            // the bank, and is cleared otherwise.
            if (dataEntity.getBoolean("fileflag") && EmptyUtil.isNoEmpty(dataEntity.getString("uploadfilename"))) {
                dataEntity.set("creditdebitflag", null);
                dataEntity.set("creditamount", null);
                dataEntity.set("debitamount", null);
                dataEntity.set("amount", null);
                dataEntity.set("oppbanknumber", null);
                dataEntity.set("oppbankname", null);
                dataEntity.set("oppunit", null);
                dataEntity.set("oppbank", null);
                BeiBizResource bizResource = new BeiBizResource();
                dataEntity.set("description", BeiHelper.isReceiptFileFromBank(dataEntity)
                        ? bizResource.receiptFileFromBankTips() : null);
            }

            ElecMatchDetailService elecMatchDetailService = new ElecMatchDetailService();
            // Takes a snapshot of the ids edited by earlier receipts before the inner loop, so it
            // does not include details added for the current receipt.
            Set<Long> idSet = transDetailList.stream().map(detail -> detail.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject transDetailDO : transDetailDOs) {
                // Example: receipts R1 and R2 both matched detail D; when R2 is processed, the
                // loaded D is replaced by the copy R1 already edited, so R1's removal survives the
                // final save.
                if (!idSet.isEmpty() && idSet.contains(transDetailDO.getLong("id"))) {
                    //由于下面对transDetailDO有了修改，需要该对象转成上一次修改的最新对象
                    Long id = transDetailDO.getLong("id");
                    transDetailDO = transDetailList.stream().filter(d -> id.longValue() == d.getLong("id")).findFirst().get();
                }
                // 明细更新
                DynamicObjectCollection matchreceiptentry = transDetailDO.getDynamicObjectCollection("matchreceiptentry");
                // 回单与交易明细均来自银行时直接取消匹配标识，否则只移除当前回单
                boolean mutilRectiptFlag = (DataSourceEnum.FROMBANK.getValue().equals(dataEntity.getString("datasource"))
                        && DataSourceEnum.FROMBANK.getValue().equals(transDetailDO.getString("datasource")));
                // When both sides come from the bank, only the flag is reset; receiptno and
                // matchreceiptentry keep their contents.
                if (mutilRectiptFlag) {
                    transDetailDO.set("ismatchereceipt", "0");
                } else {
                    logger.error("电子回单datasource=" + dataEntity.getString("datasource") + ",交易明细datasource=" + transDetailDO.getString("datasource"));
                    String receiptNo = transDetailDO.getString("receiptno");

                    // Example: receiptno "A;B;C" with receipt number "B" gives "A;C", possibly
                    // reordered because a set is joined; a number not in the list leaves the field
                    // unchanged.
                    if (EmptyUtil.isNoEmpty(receiptNo) && receiptNo.contains(";")) {
                        Set<String> receiptNoSet = Arrays.stream(receiptNo.split(";")).collect(Collectors.toSet());
                        if (receiptNoSet.contains(dataEntity.getString("receiptno"))) {
                            receiptNoSet.remove(dataEntity.getString("receiptno"));
                            transDetailDO.set("receiptno", String.join(";", receiptNoSet));
                        }
                    } else {
                        // Without a separator, the whole receiptno field is cleared, whatever
                        // number it holds.
                        transDetailDO.set("receiptno", null);
                    }
                    // Removes every entry row carrying this receipt's number, then writes the
                    // trimmed collection back.
                    matchreceiptentry.removeIf(entry -> entry.getString("e_receiptno").equals(dataEntity.getString("receiptno")));
                    transDetailDO.set("matchreceiptentry", matchreceiptentry);
                    // 不剩余其他匹配记录，则ismatchereceipt修改为否
                    if (matchreceiptentry.isEmpty()) {
                        transDetailDO.set("ismatchereceipt", "0");
                    }
                }
                // Queues the detail for the final save; the same instance is added again when a
                // later receipt edits it.
                transDetailList.add(transDetailDO);
                // 关联业务单据有对应的单据，则更新业务单据的电子回单已获取标识
                Set<Long> billIds = elecMatchDetailService.checkBizBillGetReceipt("cas_paybill",
                        "bei_transdetail", transDetailDO.getLong("id"), transDetailDO.getString("bankcheckflag"));
                if (!billIds.isEmpty()) {
                    matchRelatedBizBillSet.addAll(billIds);
                }
            }
        }
        // 删除已匹配电子回单
        String sql = "delete from t_bei_matchdetailentry where fid =? ";
        // Removes the match entry rows of every reset receipt in one batch, before either save
        // runs.
        DB.executeBatch(DBRouteConst.TMC,sql, deleteElecIds);
        // 保存电子回单
        SaveServiceHelper.save(dataEntities);
        // 保存交易流水
        SaveServiceHelper.save(transDetailList.toArray(new DynamicObject[0]));

        // Flags the collected bills with true, only after receipts and details have been saved.
        if (!matchRelatedBizBillSet.isEmpty()) {
            ElecMatchCheckHelper.setBizBillGetReceipt("cas_paybill", matchRelatedBizBillSet, true);
        }
    }
}
