/*
 * Checks that the first selected transaction detail has matched receipt numbers, and that at least
 * one of those numbers exists as an electronic receipt record. It reloads the detail by id,
 * gathers the receipt numbers from its match entries, then looks those numbers up. Each failed
 * stage adds one distinct error to the first entity only, and later entities are not examined.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 查看回单校验器
 */
public class TransDetailViewReceiptValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // An empty selection has nothing to check and adds no message.
        if (dataEntity.length == 0) return;

        DynamicObject detailData = dataEntity[0].getDataEntity();
        Long detailID = detailData.getLong("id");
        // Selecting an entry field returns one row per match entry, so a detail with two matched
        // receipts yields two rows with the same id.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,matchreceiptentry.e_receiptno", new QFilter[]{
                new QFilter("id", "=", detailID)
        });
        //校验是否存在匹配的回单数据
        if (!EmptyUtil.isEmpty(details)) {
            //获取回单数据
            String receiptno = details.stream().map(detail -> (detail.getString("matchreceiptentry.e_receiptno"))).collect(Collectors.joining(";"));
            if (!EmptyUtil.isEmpty(receiptno)) {
                // Numbers joined as "R1;R2" are split back into a list for an in filter, and a
                // single matching receipt is enough to pass.
                DynamicObject receipts = BusinessDataServiceHelper.loadSingle("bei_elecreceipt", "id,bank", new QFilter[]{
                        new QFilter("receiptno", "in", Arrays.asList(receiptno.split(";")))
                });
                if (EmptyUtil.isEmpty(receipts)) {
                    addMessage(dataEntity[0], new BeiBizResource().getNoreceiptError(), ErrorLevel.Error);
                }
            } else {
                addMessage(dataEntity[0], new BeiBizResource().getNoReceiptnoError(), ErrorLevel.Error);
            }
        } else {
            addMessage(dataEntity[0], new BeiBizResource().getNodetailReceiptError(), ErrorLevel.Error);
        }
    }
}
