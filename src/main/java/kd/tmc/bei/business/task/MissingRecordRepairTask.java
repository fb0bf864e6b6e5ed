/*
 * Scheduled repair job for missing records. It narrows accounts to those with a bank interface
 * and, optionally, to the given account numbers. It selects bei_missingreord records whose trynum
 * is below a limit, and the missingrepair operation then runs on them.
 */
package kd.tmc.bei.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class MissingRecordRepairTask extends AbstractAccountBatchTask{

    private static final Log logger = LogFactory.getLog(MissingRecordRepairTask.class);
    private static final int MAX_TRY_NUM = 10;

    @Override
    protected QFilter getAccountQfilter(Map<String,Object> param){
        QFilter filter = super.getAccountQfilter(param);
        filter.and("issetbankinterface","=", "1");
        Object bankaccountnumber = param.get("bankaccountnumber");
        logger.info("参数 bankaccountnumber" + bankaccountnumber);
        if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
            String[] number = bankaccountnumber.toString().split(",");
            filter.and(new QFilter("bankaccountnumber", "in", number));
        }
        return filter;

    }

    @Override
    protected QFilter getEntityQfilter(Map<String, Object> param) {
        // A null param gives no record filter at all.
        if(Objects.isNull(param)){
            return null;
        }
        String num = Objects.nonNull(param.get("try_num")) ? param.get("try_num").toString() : "";
        // try_num defaults to 3 and is capped at MAX_TRY_NUM. For example, "25" gives trynum < 10
        // and "2" gives trynum < 2. A non-numeric value throws NumberFormatException.
        int tryNum = StringUtils.isNotEmpty(num)? Integer.parseInt(num): 3;
        tryNum = Math.min(tryNum,MAX_TRY_NUM);
        logger.info("repair task try number {}", tryNum);
        return new QFilter("trynum", "<", tryNum);
    }

    @Override
    protected String getEntityNumber() {
        return "bei_missingreord";
    }

    @Override
    protected String getOperationKey() {
        return "missingrepair";
    }
}
