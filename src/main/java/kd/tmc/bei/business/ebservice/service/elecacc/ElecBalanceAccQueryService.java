/*
 * Queries the bank for monthly account balance statements and stores each returned statement as a
 * bei_elecbalancestate_acc record. The constructor keeps the query parameter, which also drives
 * getRequestBuilder, and a fresh result object. handleResultBody parses the JSON response and
 * skips details whose account, currency and month key is already in the parameter's finish-key
 * set. For each remaining detail it looks up the bank account by number, then either builds a new
 * record or, when the query came from the bank, updates the amount of an existing record for that
 * period. New and updated records are written in two batches after the loop, and the result holds
 * the number of new records; the error paths only set its message.
 */
package kd.tmc.bei.business.ebservice.service.elecacc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.BalanceStatementAccRequestBuilder;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementResponseBody;

public class ElecBalanceAccQueryService implements IEBService<ElecBalanceResult> {

    private static final Log logger = LogFactory.getLog(ElecBalanceAccQueryService.class);

    /**
     * Shared output returned by getEBResult; handleResultBody fills its count, while rollback and
     * handleEBException fill its error message.
     */
    private final ElecBalanceResult result;

    /**
     * Supplies the currency stored on every record (not the currency in the response detail), the
     * finish-key set, the query-from-bank flag and the request builder's input.
     */
    private final ElecBalanceAccQueryParam queryParam;

    public ElecBalanceAccQueryService(ElecBalanceAccQueryParam queryParam) {
        this.result = new ElecBalanceResult();
        this.queryParam = queryParam;
    }

    @Override
    public boolean validate() {
        // No precondition is checked before the request is sent.
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Only the message is kept in the result; the exception itself is dropped.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // A null or empty body raises a response-is-null error before any parsing.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        BalanceStatementResponseBody body = JSON.parseObject(resultBody, new TypeReference<BalanceStatementResponseBody>() {});
        List<BalanceStatementDetail> details = body.getBalanceStatements();

        // When the list is null or empty, nothing is saved and the result count is not set.
        if (EmptyUtil.isNoEmpty(details) && details.size() > 0) {
            List<DynamicObject> saveList = new ArrayList<>(details.size());
            List<DynamicObject> updateList = new ArrayList<>(details.size());
            for (BalanceStatementDetail detail : details) {
                String accNo = detail.getAccNo();
                String month = detail.getMonth();
                Set<String> finishKeySet = queryParam.getFinishKey();
                if (CollectionUtils.isNotEmpty(finishKeySet)) {
                    // Key built by plain concatenation of the response's account, currency and
                    // month, e.g. "6222" + "CNY" + "202401" gives "6222CNY202401", which must
                    // match the caller's finish keys exactly.
                    String finishKey = accNo + detail.getCurrency() + month;
                    if (finishKeySet.contains(finishKey)) {
                        continue;
                    }
                }
                //查询账户信息
                DynamicObject bankAcct = getBankAcctByNo(accNo);
                // The month string is read as yyyyMM, and the resulting date is the period used
                // for both lookup and storage.
                Date period = DateUtils.stringToDate(month, "yyyyMM");
                //查询出是否存在本期的数据
                QFilter qFilter = new QFilter("accountbank", "=", bankAcct.getPkValue());
                // Existence is judged by account, parameter currency and period; the detail's own
                // currency is only used in the finish key and the log.
                qFilter.and("currency", "=", queryParam.getCurrency().getPkValue());
                qFilter.and("period", "=", period);
                DynamicObject[] states = TmcDataServiceHelper.load("bei_elecbalancestate_acc", "id,amount,modifytime,modifier", qFilter.toArray());
                logger.info("账号{},币种{},所属期间{},是否存在{}", accNo, detail.getCurrency(), month, EmptyUtil.isNoEmpty(states));
                if (EmptyUtil.isEmpty(states)) {
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_elecbalancestate_acc");
                    bill.set("billtype", "bei_elecbalancestate_acc");
                    bill.set("accountbank", bankAcct.getPkValue());
                    bill.set("banktype", bankAcct.getDynamicObject("bank.bank_cate").getPkValue());
                    bill.set("currency", queryParam.getCurrency().getPkValue());
                    bill.set("period", period);
                    bill.set("company", bankAcct.getDynamicObject("company").getPkValue());
                    bill.set("bank", bankAcct.getDynamicObject("bank"));
                    String balance = detail.getBalance();
                    // An empty balance leaves the amount unset; a non-numeric balance throws from
                    // the BigDecimal constructor and aborts the whole batch before anything is
                    // saved.
                    if (EmptyUtil.isNoEmpty(balance)) {
                        bill.set("amount", new BigDecimal(balance));
                    }
                    bill.set("stateno", detail.getStatementNo());
                    bill.set("bankstatus", ElecStatementStatusEnum.OP.getValue());
                    bill.set("isfile", detail.getFlag());
                    // A flag of 1 adds one attachment row with the file path; the suffix keeps the
                    // dot, so "stmt/a.pdf" gives ".pdf", and a path without a dot gets no suffix.
                    if (detail.getFlag() == 1) {
                        DynamicObjectCollection urlEntry = bill.getDynamicObjectCollection("urlentry");
                        DynamicObject urlAddNew = urlEntry.addNew();
                        String filePath = detail.getFilePath();
                        urlAddNew.set("e_fileservicepath", filePath);
                        if (filePath.contains(".")) {
                            //文件名后缀
                            urlAddNew.set("e_filesuffix", filePath.substring(filePath.lastIndexOf(".")));
                        }
                    }
                    bill.set("datasource", DataSourceEnum.FROMBANK.getValue());
                    // One timestamp is shared by the join, create and modify fields so they agree
                    // exactly.
                    Date curTime = DateUtils.getCurrentTime();
                    bill.set("jointime", curTime);
                    bill.set("joindate", curTime);
                    bill.set("createtime", curTime);
                    bill.set("creator", RequestContext.get().getCurrUserId());
                    bill.set("modifytime", curTime);
                    bill.set("modifier", RequestContext.get().getCurrUserId());
                    // New records are stored directly as audited, with bank status OP and data
                    // source marked as coming from the bank.
                    bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                    // The number comes from the bei_elecstatement code rule, with the already
                    // filled bill passed in.
                    String billNo = CodeRuleHelper.generateNumber("bei_elecstatement", bill, null, null);
                    bill.set("billno", billNo);
                    saveList.add(bill);
                } else if (EmptyUtil.isNoEmpty(states) && queryParam.isQueryFromBank()) {
                    DynamicObject state = states[0];
                    state.set("modifytime", DateUtils.getCurrentTime());
                    state.set("modifier", RequestContext.get().getCurrUserId());
                    String balance = detail.getBalance();
                    if (EmptyUtil.isNoEmpty(balance)) {
                        state.set("amount", new BigDecimal(balance));
                    }
                    updateList.add(state);
                }
            }
            // Writes happen only after every detail is processed, so an exception inside the loop
            // leaves nothing saved or updated.
            if (saveList.size() > 0) {
                logger.info(" elecBalanceAccQuery[addNewData]:" + saveList.size());
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
            if (updateList.size() > 0) {
                logger.info(" elecBalanceAccQuery[updateData]:" + updateList.size());
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // Counts only newly created records; updated ones are not included.
            result.setCount(saveList.size());
        } else {
            logger.info(" detail is null [elecBalanceAccQuery] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new BalanceStatementAccRequestBuilder(queryParam);
    }

    public String getEntityName() {
        return "bei_elecbalancestate_acc";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The log entry carries this service's entity name and the current organisation from the
        // request context.
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
        bankLogInfo.setOrgid(RequestContext.get().getOrgId());
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public Long getBankCateId() {
        // Returns null.
        return null;
    }

    /**
     * Looks up the account by account number through the cache, loading only the fields that the
     * create path reads.
     */
    private DynamicObject getBankAcctByNo(String acctNo) {
        QFilter filter = new QFilter("bankaccountnumber", "=", acctNo);
        DynamicObject bankAcct = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company,bank,bank.bank_cate", filter.toArray());
        return bankAcct;
    }
}
