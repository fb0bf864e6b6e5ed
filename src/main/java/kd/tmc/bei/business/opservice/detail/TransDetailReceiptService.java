/*
 * Looks up the electronic receipts linked to a transaction detail and returns their ids in the
 * operation result's message, joined with semicolons. `process` first reads the receipt numbers
 * from the detail's `matchreceiptentry` rows in `bei_transdetail`. It then queries
 * `bei_elecreceipt` for every receipt with one of those numbers. For example, receipts with ids
 * 101 and 102 give the message "101;102".
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.exception.TmcBizException;

/**
 * @Description 查看电子回单
 **/
public class TransDetailReceiptService extends AbstractTmcBizOppService {

    /**
     * Fields the framework loads for the selected rows; `process` itself reads only `id`.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(6);
        sic.add("billno");
        sic.add("billstatus");
        sic.add("company");
        sic.add("org");
        sic.add("accountbank");
        sic.add("id");
        return sic;
    }


    public void process(DynamicObject[] dataEntities) throws TmcBizException {
        // Only the first selected entity is used; an empty array throws here.
        Long detailId = dataEntities[0].getLong("id");
        String properties = "id,matchreceiptentry.e_receiptno";
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", properties, new QFilter[]{new QFilter("id", "=", detailId)});
        // The query yields one row per matched receipt entry, so a detail with three entries gives
        // three numbers.
        List<String> receiptNos = details.stream().map(detail -> detail.getString("matchreceiptentry.e_receiptno")).collect(Collectors.toList());
        DynamicObjectCollection receipts  = QueryServiceHelper.query("bei_elecreceipt", "id,bank,receiptno", new QFilter[]{new QFilter("receiptno", "in", receiptNos)});
        // If no receipt matches, the message is an empty string.
        String receiptIds = receipts.stream().map(receipt -> String.valueOf(receipt.getLong("id"))).collect(Collectors.joining(";"));
        getOperationResult().setMessage(receiptIds);
    }

}
