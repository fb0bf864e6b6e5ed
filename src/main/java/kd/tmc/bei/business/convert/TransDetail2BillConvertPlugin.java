/*
 * Fills defaults on target bills built from bank transaction details. For each target bill it
 * loads the bei_transdetail record named by sourcebillid. When that record exists, the first
 * enabled payment identifier of type 1 becomes payflag. When the detail also carries a
 * counterparty account number, the bank account with that number goes on the first row of entrys
 * as subacct. A missing transaction detail leaves the bill untouched.
 */
package kd.tmc.bei.business.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TransDetail2BillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        //下游单据
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject upBill = entity.getDataEntity();
            Long sourceId = upBill.getLong("sourcebillid");
            DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(sourceId,
                    "bei_transdetail");
            if (transDetail != null) {
                //默认设付款标识，获取第一个可用的付款标识
                QFilter payFlagFilter = new QFilter("type", "=", "1");
                payFlagFilter.and(new QFilter("enable", "=", "1"));
                // This query runs again for every bill and selects only ids; the first object
                // returned is used, so the choice among several enabled identifiers follows the
                // load order.
                DynamicObject[] payFlag = BusinessDataServiceHelper.load("cas_paymentidentify", "id",
                        new QFilter[]{payFlagFilter});
                if (payFlag != null && payFlag.length != 0) {
                    upBill.set("payflag", payFlag[0]);
                }
                //根据对方账号设子账户
                String oppbanknumber = transDetail.getString("oppbanknumber");
                if (StringUtils.isNotBlank(oppbanknumber)) {
                    DynamicObject[] account = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                            new QFilter[]{new QFilter("bankaccountnumber",
                                    "=", oppbanknumber)});
                    if (account != null && account.length > 0) {
                        // The search above returns only ids, so the account is loaded again in
                        // full before it is set; when several accounts share the number, the first
                        // one returned wins.
                        DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(account[0].getLong("id"),
                                "bd_accountbanks");
                        DynamicObjectCollection dynamicObjectCollection = upBill.getDynamicObjectCollection("entrys");
                        // Only the first entry row receives the account, and entrys must hold at
                        // least one row.
                        dynamicObjectCollection.get(0).set("subacct", sonAcct);
                    }
                }

            }

        }
    }

}
