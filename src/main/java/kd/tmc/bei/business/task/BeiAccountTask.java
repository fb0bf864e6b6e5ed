/*
 * Base class for scheduled bank-account jobs. execute reads optional job parameters, starts from
 * the account filter, and then takes one of two paths chosen by isTaskByAccount. On the account
 * path it loads am_acctbank_schedule records and runs the subclass's operation on them, with the
 * parameters passed as option variables. On the other path it finds matching bd_accountbanks and
 * loads the subclass's entity records linked to them. It then requests a mutex per record, runs
 * the operation only on records whose mutex was granted, and releases those mutexes afterwards.
 * Subclasses supply the path choice, the extra filter, the operation key and the entity.
 */
package kd.tmc.bei.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 银行账户任务调度父类
 * </p>
 *
 */
public abstract class BeiAccountTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BeiAccountTask.class);

    /**
     * paramMap may be null or empty; then only the default account filter and default option
     * values apply.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        logger.info("执行调度任务类");
        QFilter filter = getAccountQFilter();
        String schedule_cycle = null;
        Object beforeday = null;
        Object beforeMonth = null;
        String downloadDay = "";
        // 下载历史明细时传递的标记
        Object downloadFromBank = false;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            logger.info("参数 bankaccountnumber" + bankaccountnumber);
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                // A comma-separated value such as "A,B" becomes an in-condition on both account
                // numbers.
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber", "in", number));
            }
            Object day = paramMap.get("day");

            if (EmptyUtil.isNoEmpty(day)) {
                beforeday = day;
            }
            // 调度周期
            schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();

            logger.info("参数 schedule_cycle" + schedule_cycle);
            Object month = paramMap.get("month");
            if (EmptyUtil.isNoEmpty(month)) {
                beforeMonth = month;
            }
            //下载日
            String dDay = paramMap.get("download_day") == null ? "" : paramMap.get("download_day").toString();
            if (StringUtils.isNotEmpty(dDay)) {
                downloadDay = dDay;
            }
            // downloadFromBank keeps its raw object and is turned into a string later for the
            // option, so a missing key yields "false".
            if (paramMap.get("downloadFromBank") != null) {
                downloadFromBank = paramMap.get("downloadFromBank");
            }
        }
        if (isTaskByAccount()) {
            // The account filter is combined with the subclass filter here. An empty result ends
            // the task without running the operation.
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("am_acctbank_schedule", "id", new QFilter[]{filter.and(getQfilter())});
            if (accountBanks.length == 0) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            // schedule_cycle is set even when it is null, so the operation always receives that
            // variable.
            operateOption.setVariableValue("schedule_cycle", schedule_cycle);
            if (beforeday != null) {
                operateOption.setVariableValue("day", beforeday.toString());
            }
            // 下载电子对账单参数
            if ("downelecstatement".equals(getOperationKey())) {
                // Without a month parameter, the statement download receives "1".
                operateOption.setVariableValue("month", beforeMonth != null ? beforeMonth.toString() : "1");
            } else
                // 下载历史明细参数
                if ("downhistorydetail".equals(getOperationKey())) {
                    operateOption.setVariableValue("downloadFromBank", downloadFromBank.toString());
                }
            // 设置下载日
            if (StringUtils.isNotEmpty(downloadDay)) {
                operateOption.setVariableValue("download_day", downloadDay);
            }
            operateOption.setVariableValue("scheduling_plan_flag", null);
            logger.info("银行账户调度参数1" + schedule_cycle);
            logger.info("银行账户调度参数2" + getOperationKey());
            logger.info("银行账户调度参数3" + Arrays.asList(kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks)));
            logger.info("银行账户调度参数downloadDay:{}" , downloadDay);
            OperationResult result = null;
            try {
                result = TmcOperateServiceHelper.execOperate(getOperationKey(), "am_acctbank_schedule", (Object[]) kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks), operateOption);
                buildLog(result);
            } catch (Exception e) {
                // The error is swallowed only when it has a message and the getNoUnmatChreceipt
                // text starts with the trimmed message; any other failure is rethrown to the
                // scheduler. A blank message also matches, since every string starts with the
                // empty string.
                String s = new BeiBizResource().getNoUnmatChreceipt();
                logger.error("执行调度任务类的错误信息：" , e);
                if (e.getMessage() == null || !s.startsWith(e.getMessage().trim())) {
                    throw e;
                }
            }
        } else {
            // On this path the subclass filter is not applied to the accounts; it is applied to
            // the entity records instead.
            DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{filter});
            if (accountbanks.length == 0) {
                return;
            }
            List<Object> accountPks = new ArrayList<>(accountbanks.length);
            for (DynamicObject accountbank : accountbanks) {
                accountPks.add(accountbank.getPkValue());
            }
            // Records are linked to accounts through the field named by getAccountKey, so a
            // subclass with a different link field overrides that method.
            DynamicObject[] data = BusinessDataServiceHelper.load(getEntityNumber(), "id", new QFilter[]{new QFilter(getAccountKey(), "in", accountPks).and(getQfilter())});
            if (data.length == 0) {
                return;
            }
            logger.info("同步状态参数1" +data.length);
            logger.info("同步状态参数2" +getOperationKey());
            logger.info("同步状态参数3" +getEntityNumber());
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // The mutex key is the operation key plus _mutex, so runs of the same operation on the
            // same records exclude each other.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            try {
                OperationResult result;
                if (requestIds.size() > 0) {
                    // Ids are turned back into Long, so this path expects numeric primary keys. A
                    // non-numeric id throws NumberFormatException, and the finally block still
                    // releases the mutexes.
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper.execOperate(getOperationKey(), getEntityNumber(), longIds, OperateOption.create());
                } else {
                    // When no mutex was granted, an empty result is built so the refused records
                    // are still added and logged below.
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                buildLog(result);
            } finally {
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
                }
            }
        }
    }

    /**
     * Overridable name of the entity field that points to the bank account. It is used only on the
     * non-account path.
     */
    public String getAccountKey() {
        return "accountbank";
    }

    protected abstract boolean isTaskByAccount();

    /**
     * Only logs the outcome; failed records are neither returned nor thrown, so they show up only
     * in the log.
     */
    private void buildLog(OperationResult result) {
        logger.info("操作名称" + getOperationKey());
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());

    }

    /**
     * 获取账户筛选条件
     *
     * @return QFilter
     */
    protected QFilter getAccountQFilter() {
        // Default base filter for both paths: only accounts in normal status. Job parameters
        // narrow it further.
        return new QFilter("acctstatus", "=", "normal");
    }

    protected abstract QFilter getQfilter();

    protected abstract String getOperationKey();

    protected abstract String getEntityNumber();
}
