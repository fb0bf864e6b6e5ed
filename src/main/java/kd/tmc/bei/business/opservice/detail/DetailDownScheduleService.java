/*
 * Downloads bank transaction details for the selected bank accounts over a date window built from
 * the "schedule_cycle" operation variable. When the root org's BEI parameter "bei012" is true, the
 * account ids and the window go to SyncTransDetailByMQTask. Otherwise AccountBankHelper downloads
 * synchronously, and any error infos it returns mark the operation failed. Any exception is logged
 * and becomes one error entry per account, each carrying the stack trace.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.task.transdetail.SyncTransDetailByMQTask;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description: 调度--银行交易明细下载
 */
public class DetailDownScheduleService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(DetailDownScheduleService.class);

    @Override
    public List<String> getSelector() {
        // Fields loaded for each account before process runs; the capacity of 6 matches the six
        // entries added.
        List<String> lst = new ArrayList<>(6);
        lst.add("issetbankinterface");
        lst.add("bankaccountnumber");
        lst.add("company");
        lst.add("currency.fbasedataid.id");
        lst.add("defaultcurrency");
        lst.add("createorg");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            // With no cycle, startdate and enddate both stay at today's date.
            String cycle = (String) operationVariable.get("schedule_cycle");
            String downloadFromBankStr = (String) operationVariable.get("downloadFromBank");
            Date startdate = DateUtils.getCurrentDate();
            Date enddate = DateUtils.getCurrentDate();
            // With a cycle, enddate is moved by DateUtils.getLastDay with 1 and startdate with the
            // parsed cycle. A non-numeric cycle throws NumberFormatException, which the catch
            // below turns into per-account errors.
            if (StringUtils.isNotEmpty(cycle)) {
                enddate = DateUtils.getLastDay(enddate, 1);
                startdate = DateUtils.getLastDay(startdate, Integer.parseInt(cycle));
            }
            boolean isByMQQueryData = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), OrgUnitServiceHelper.getRootOrgId(), "bei012");
            if (isByMQQueryData) {
                Map<String, Object> param = new HashMap<>(8);
                // Each primary key is cast to Long; a key of another type throws
                // ClassCastException, which is handled by the catch below.
                param.put("accountid", Arrays.stream(dataEntities)
                        .map(d -> (Long) d.getPkValue()).collect(Collectors.toList()));
                param.put("startdate", startdate);
                param.put("enddate", enddate);
                // The MQ path passes downloadFromBank as the raw string, while the synchronous
                // path below parses it to a boolean.
                param.put("downloadFromBank", downloadFromBankStr);
                new SyncTransDetailByMQTask().execute(param);
            } else {
                List<DynamicObject> accountBanks = Arrays.stream(dataEntities).collect(Collectors.toList());
                //是否仅从银行下载交易明细
                boolean downloadFromBank = Boolean.parseBoolean(downloadFromBankStr);
                // Failures come back as a list rather than being thrown, so an empty or null list
                // means every account succeeded.
                List<OperateErrorInfo> operateErrorInfos = AccountBankHelper.downTransDetailsSync(accountBanks, startdate, enddate, true, downloadFromBank);
                if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                    operationResult.setSuccess(false);
                    operationResult.setAllErrorInfo(operateErrorInfos);
                    operationResult.setShowMessage(false);
                } else {
                    operationResult.setSuccess(true);
                }
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Every account gets the same stack-trace message, keyed by its own pk, so the failure
            // shows against each selected account.
            List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                errorInfos.add(operateErrorInfo);
            }
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }
    }
}
