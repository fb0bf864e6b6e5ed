/*
 * Copies values from a matching rule's result map onto a payment bill, a receipt bill or a bill's
 * first "entrys" row, filling header fields and the first detail row in memory without saving.
 * Each method reads fixed keys and writes a field only when the value is non-empty, so absent keys
 * leave the bill as it was. A payee or payer is loaded as an entity whose type name is the given
 * type and whose primary key is the given value, except for the OTHER type, where the raw value is
 * used as the name and the id fields are cleared. The payment and receipt methods also query the
 * database for bill types, receiving types and accounts.
 */
package kd.tmc.bei.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.AsstActTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class WorkBenchFillBill {

    public static void setPayValueByRule(Map<String,Object> returnPay,DynamicObject paymentBill){
        // Requires at least one row in "entry"; only that first row is filled.
        DynamicObject payEntry = (DynamicObject) paymentBill.getDynamicObjectCollection("entry").get(0);
        DynamicObject paymenttype = (DynamicObject) returnPay.get("e_paymenttype");
        // A missing payee type stays null, so the payee branch below is skipped and those bill
        // fields are left untouched.
        String payeetype = returnPay.get("e_payeetype") == null ? null : String.valueOf(returnPay.get("e_payeetype"));
        Object e_recer = returnPay.get("e_recer");
        DynamicObject e_fundflowitem = null;
        // Fund flow item and remark are read only when their key is present, so a missing key
        // leaves them as null and "".
        if(returnPay.containsKey("e_fundflowitem")){
            e_fundflowitem = (DynamicObject) returnPay.get("e_fundflowitem");
        }
        String e_remark = "";
        if(returnPay.containsKey("e_remark")){
            e_remark = String.valueOf(returnPay.get("e_remark"));
        }
        Object payeeacctbank = paymentBill.get("payeeacctbank");
        // A bank id whose text is "0" counts as unset, and then payeeaccformid is left alone.
        if(!EmptyUtil.isEmpty(payeeacctbank)&&!"0".equals(payeeacctbank.toString())){
            paymentBill.set("payeeaccformid", "bd_accountbanks");
        }
        if(!EmptyUtil.isEmpty(paymenttype)){
            paymentBill.set("paymenttype",paymenttype);

            Boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            // For a partial-payment type, the unsettled and unlocked amounts both start at the
            // full actual amount.
            if(ispartpayment){
                payEntry.set("e_unsettledamt",payEntry.get("e_actamt"));
                payEntry.set("e_unlockamt",payEntry.get("e_actamt"));
            }
            DynamicObject billType = paymentBill.getDynamicObject("billtype");
            // The bill type is replaced only when it is empty or currently PAYBILL_PUR, so any
            // other type is kept. Example: a PUR bill whose payment type is not partial becomes
            // PAYBILL_OTR.
            if(EmptyUtil.isEmpty(billType) || BillTypeConstants.PAYBILL_PUR.equals(billType.getLong("id"))){
                billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[]{new QFilter("id", "=", ispartpayment ? BillTypeConstants.PAYBILL_PUR : BillTypeConstants.PAYBILL_OTR)});
                paymentBill.set("billtype", billType);
            }
        }
        if(!EmptyUtil.isEmpty(payeetype)){
              paymentBill.set("payeetype", payeetype);
              paymentBill.set("payeeformid", payeetype);
            if(!EmptyUtil.isEmpty(e_recer)){
                if(!AsstActTypeEnum.OTHER.getValue().equals(payeetype)){
                    // payeetype doubles as the entity name, and both itempayee and payee receive
                    // the loaded record's primary key.
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_recer, payeetype);
                    paymentBill.set("itempayee", e_payerObj.getPkValue());
                    paymentBill.set("payee", e_payerObj.getPkValue());
                    paymentBill.set("payeename", e_payerObj.getString("name"));
                    paymentBill.set("payeenumber", e_payerObj.getString("number"));
                }else{
                    paymentBill.set("itempayee",null);
                    paymentBill.set("payee", null);
                    paymentBill.set("payeenumber", null);
                    paymentBill.set("payeename",e_recer);
                }

            }
        }
        if(!EmptyUtil.isEmpty(e_fundflowitem)){
            payEntry.set("e_fundflowitem", e_fundflowitem);
        }
        if(!EmptyUtil.isEmpty(e_remark)){
            paymentBill.set("description", e_remark);
        }
    }

    public static void setRecValueByRule(Map<String,Object> returnRec,DynamicObject recBill){
        // Requires at least one row in "entry"; only that first row is filled.
        DynamicObject entry = (DynamicObject) recBill.getDynamicObjectCollection("entry").get(0);
        DynamicObject receivingtype = (DynamicObject) returnRec.get("e_receivingtype");
        String payertype = returnRec.get("e_payertype") == null ? null : String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");
        DynamicObject e_fundflowitem = null;
        Object o_fundflowitem = returnRec.get("e_fundflowitem");
        if(o_fundflowitem != null){
            e_fundflowitem = (DynamicObject) o_fundflowitem;
        }
        String e_remark = "";
        Object o_remark = returnRec.get("e_remark");
        if(o_remark != null){
            e_remark = String.valueOf(o_remark);
        }
        if(!EmptyUtil.isEmpty(receivingtype)){
              recBill.set("receivingtype",receivingtype);
             // The receiving type is looked up again by its number to read ispartreceivable.
             QFilter qf = new QFilter("number","=",receivingtype.get("number"));
             DynamicObject recType = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype", "id,ispartreceivable,number", new QFilter[]{qf});
             // A partial receivable starts with unsettled and unlocked amounts equal to the
             // receivable amount and a default biztype of SalesRec. A missing type record or a
             // non-partial type defaults to OtherRec. An existing biztype is never overwritten.
             if(recType!=null && recType.getBoolean("ispartreceivable")){
                 entry.set("e_unsettledamt",entry.get("e_receivableamt"));
                 entry.set("e_unlockamt",entry.get("e_receivableamt"));
                 if(EmptyUtil.isEmpty(recBill.getString("biztype"))){
                     recBill.set("biztype","SalesRec");
                 }
             }else{
                 if(EmptyUtil.isEmpty(recBill.getString("biztype"))){
                     recBill.set("biztype","OtherRec");
                 }
             }
        }

        if(!EmptyUtil.isEmpty(payertype)){
            recBill.set("payertype",payertype);
            recBill.set("payerformid", payertype);
            if(!EmptyUtil.isEmpty(e_payer)){
                if(!AsstActTypeEnum.OTHER.getValue().equals(payertype)){
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_payer, payertype);
                    recBill.set("itempayer",e_payerObj.getPkValue());
                    recBill.set("payer",e_payerObj.getPkValue());
                    recBill.set("payername",e_payerObj.getString("name"));
                    recBill.set("payernumber",e_payerObj.getString("number"));
                }else{
                    recBill.set("itempayer",null);
                    recBill.set("payer", null);
                    recBill.set("payername", e_payer);
                    recBill.set("payernumber", "");
                }

            }
        }
        if(!EmptyUtil.isEmpty(e_fundflowitem)){
              entry.set("e_fundflowitem", e_fundflowitem);
        }
        if(!EmptyUtil.isEmpty(e_remark)){
              recBill.set("txt_description", e_remark);
        }

        // inneracct must be a Long if present. Its number is used to find a bank account whose
        // bankaccountnumber matches, and the first match is taken; if either lookup finds nothing,
        // inneraccount is left unchanged.
        Long innerAcct = (Long) returnRec.get("inneracct");
        if(!EmptyUtil.isEmpty(innerAcct)){
            DynamicObject[] iaccount = BusinessDataServiceHelper.load("ifm_inneracct", "id,number",
                    new QFilter[]{new QFilter("id", "=", innerAcct)});
            if(iaccount != null && iaccount.length >0){
                DynamicObject[] account = BusinessDataServiceHelper.load("am_accountbank", "id",
                        new QFilter[]{new QFilter("bankaccountnumber", "=", iaccount[0].getString("number"))});
                if(account != null && account.length != 0){
                    recBill.set("inneraccount",account[0]);
                }
            }

        }
    }

    public static void setTransBillValue(Map<String,Object> map, DynamicObject recBill){
        // Requires at least one row in "entrys"; only that row is filled.
        DynamicObject detail = (DynamicObject) recBill.getDynamicObjectCollection("entrys").get(0);

        if(map != null && map.size() > 0){
            String ruleName = (String) map.get("e_rulesname");
            if(map.containsKey("e_remark")) {
                if(EmptyUtil.isNoEmpty(map.get("e_remark"))){
                    detail.set("remark",(String)map.get("e_remark"));
                }
            }
            // The rule name found under e_rulesname is stored in the row's e_rule_name field, only
            // when non-empty.
            if (map.containsKey("e_rulesname")) {
                if(EmptyUtil.isNoEmpty(map.get("e_rulesname"))){
                    detail.set("e_rule_name",(String)map.get("e_rulesname"));
                }
            }
        }
    }
}
