// Stand-in for the statement file import of the bank-enterprise application ("fileimport"): the statement read from the file fills the record.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class StatementImport {

    /**
     * The option's "json" (account number, currency, year, month and lines) as the statement's account, currency,
     * period and entry rows, with its "filename", "fileurl" and "datasource"; "iscover" "true" deletes the earlier
     * statements of the account, currency and period.
     */
    static void fill(String entityName, DynamicObject statement, OperateOption option) {
        JSONObject data = JSON.parseObject(option.getVariableValue("json"));
        DynamicObject acct = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                new QFilter[]{new QFilter("bankaccountnumber", "=", data.getString("accNo"))});
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency",
                new QFilter[]{new QFilter("number", "=", data.getString("currency"))});
        Object period = DateUtils.stringToDate(data.getString("year") + "-" + data.getString("month"), "yyyy-M");
        if ("true".equals(option.getVariableValue("iscover", "false"))) {
            for (DynamicObject old : BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{
                    new QFilter("accountbank", "=", acct == null ? 0L : acct.getPkValue()),
                    new QFilter("currency", "=", currency == null ? 0L : currency.getPkValue()), new QFilter("period", "=", period)})) {
                MemStore.get().delete(entityName, old.getPkValue());
            }
        }
        statement.set("accountbank", acct);
        statement.set("company", acct == null ? null : acct.get("company"));
        statement.set("bank", acct == null ? null : acct.get("bank"));
        statement.set("accountbankname", acct == null ? null : acct.getString("acctname"));
        statement.set("currency", currency);
        statement.set("period", period);
        statement.set("filename", option.getVariableValue("filename"));
        statement.set("fileurl", option.getVariableValue("fileurl"));
        statement.set("datasource", option.getVariableValue("datasource"));
        for (Object line : data.getJSONArray("details")) {
            DynamicObject row = statement.getDynamicObjectCollection("entryentity").addNew();
            for (Map.Entry<String, Object> e : ((JSONObject) line).entrySet()) {
                Object v = MemStore.value(e.getKey(), e.getValue());
                row.set(e.getKey(), e.getKey().endsWith("amount") && v instanceof String ? new BigDecimal((String) v) : v);
            }
        }
        if (statement.getString("billno").isEmpty()) {
            statement.set("billno", CodeRuleServiceHelper.getNumber(entityName, statement, null));
        }
        statement.set("billstatus", "C");
    }
}
