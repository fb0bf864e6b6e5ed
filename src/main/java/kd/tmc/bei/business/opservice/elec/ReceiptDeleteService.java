/*
 * Declares id and receiptno as the fields for the receipt delete operation; its process step is
 * empty, so it makes no changes of its own.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 电子回单删除服务
 */
public class ReceiptDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("id");
        lst.add("receiptno");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}
