/*
 * Downloads a page of bank transaction details for an account and turns each returned record into
 * a bei_transdetail_cas record, creating new records or updating matching local ones. The
 * surrounding bank-service framework is expected to take the builder from getRequestBuilder, send
 * the request, and then call handleResultBody on success or handleEBException or rollback on
 * failure. handleResultBody parses the JSON body and loads the local records that share a detail
 * id or unique sequence. It fills or refreshes each record, saves existing records first and then
 * new ones through the banksave operation. The saved sets and option variables go into the shared
 * TransDetailResult for later matching, and getEBResult returns that result.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.extpoint.transdetail.IFillTransDetail;
import kd.tmc.bei.business.ebservice.request.DownTransDetailBuilder;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailResponseBody;

public class DetailQueryService implements IEBService<TransDetailResult> {

    private static final Log logger = LogFactory.getLog(DetailQueryService.class);

    /**
     * Created once per service instance and filled in place by the handler methods, so getEBResult
     * returns whatever the last handler wrote.
     */
    private TransDetailResult transDetailResult;
    /**
     * Supplied by the caller; besides feeding the request builder and log info, it receives the
     * success flag and the lastPage flag from the handlers.
     */
    private DetailQueryInfo detailQueryInfo;

    public DetailQueryService(DetailQueryInfo detailQueryInfo) {
        this.transDetailResult = new TransDetailResult();
        this.detailQueryInfo = detailQueryInfo;
    }

    @Override
    public boolean validate() {
        // No pre-request checks are made; every query is allowed to proceed.
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Marks the query as failed and keeps only the message; the exception itself is not stored
        // in the result.
        this.detailQueryInfo.setSuccess(false);
        this.transDetailResult.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        this.detailQueryInfo.setSuccess(false);
        this.transDetailResult.setErrMsg(errMsg);
        // Both socket read timeouts and Dubbo remoting timeouts set the timeout flag, so callers
        // can tell a timeout apart from other failures through the result.
        if (e instanceof SocketTimeoutException || e instanceof TimeoutException) {
            transDetailResult.setTimeOut(true);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("handleResultBody is start that");
        // The whole body is bound to DetailResponseBody with no extra parser features; invalid
        // JSON throws here, before any record is touched.
        DetailResponseBody body = JSON.parseObject(resultBody, new TypeReference<DetailResponseBody>() {
        }, new Feature[0]);

        // lastPage and totalCount are copied even when the page holds no details, so paging state
        // advances regardless of the branch taken below.
        this.detailQueryInfo.setLastPage(body.isLastPage());
        this.transDetailResult.setTotalCount(body.getTotalCount());

        List<Detail> details = body.getDetails();

        if (details != null && details.size() > 0) {

            logger.info("DetailQueryServiceStragety Details from bank size is:" + details.size() + ",will deal these data");

            Set<DynamicObject> newDetailSet = new HashSet(8);
            Set<DynamicObject> updatedetailSet = new HashSet(8);
            // The bank account and currency are looked up from the first detail only and then
            // applied to every new record in this page.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bankaccountnumber,company,bank,bank.logo,createorg,openorg,acctname", new QFilter[]{new QFilter("bankaccountnumber", "=", details.get(0).getAccNo())});
            DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", details.get(0).getCurrency())});
            int size = details.size();
            // detailIds holds every bank id in page order, including duplicates; uniqueSeqIds
            // keeps only non-empty sequences, so the second lookup query is skipped when none are
            // present.
            List<String> detailIds = new ArrayList(size);
            List<String> uniqueSeqIds = new ArrayList(size);
            for (Detail value : details) {
                String detailId = value.getId();
                String uniqueSeq = value.getUniqueSeq();
                detailIds.add(detailId);
                if (EmptyUtil.isNoEmpty(uniqueSeq)) {
                    uniqueSeqIds.add(uniqueSeq);
                }
            }
            // Bank detail id to payer-side sequence id, filled for every detail (the value may be
            // empty), serialized into the operate option and reused by setBankCheckFlag for new
            // records.
            Map<String, String> detailBankCheckFlagMap = new HashMap<>(8);

            // Local records found by either key; each bank detail is then matched against this
            // array instead of querying once per detail.
            DynamicObject[] locDetails = this.getLocTransDetail(detailIds, uniqueSeqIds);
            Set<String> matchBizDetailIds = new HashSet(locDetails.length);
            Set<String> matchRuleDetailIds = new HashSet(locDetails.length);
            DynamicObject company = TmcAccountHelper.getCreateOrgDOByBankAcct(bankAcct);
            // With no owning organisation found, 0 is used both as the record's company and as the
            // organisation argument for bill-number generation.
            long companyId = !EmptyUtil.isEmpty(company) ? company.getLong("id") : 0;
            // Running counter shared by all details of this page and used only for the low digits
            // of sortno.
            long count = 0;

            for (int index = 0; index < details.size(); index++) {
                boolean isNeedMatchBiz = false;
                boolean isNeedMatchRule = false;
                boolean isUpdate = false;
                Detail detail = details.get(index);
                if (index == 0){
                    logger.info("detail from bank is:" + detail.toString());
                }
                // Returns the matching local record, or a fresh unsaved one when nothing matches.
                DynamicObject info = this.checkAndInitDetail(locDetails, detail.getId(), detail.getUniqueSeq());
                boolean isNoneBusiness = true;
                String billno = info.getString("billno");
                // A bill number is generated only for records that lack one. If the code rule
                // yields nothing, the exception stops the whole page before either save runs, so
                // no detail from this page is stored.
                if (StringUtils.isEmpty(billno)) {
                    billno = CodeRuleHelper.generateNumber("bei_transdetail_cas", TmcDataServiceHelper.newDynamicObject("bei_transdetail_cas"), String.valueOf(companyId), null);
                    if (StringUtils.isEmpty(billno)) {
                        throw new KDBizException(ResManager.loadKDString("交易明细编号不存在，不允许更新数据，请启用合适的交易明细编码规则。", "TransDetailImportNewOp_14", "tmc-bei-business", new Object[0]));
                    }

                    info.set("billno", billno);
                    info.set("creator", RequestContext.get().getCurrUserId());
                }
                // New versus existing is decided by whether accountbank is filled, not by whether
                // a local record was found. A found record with an empty accountbank is filled
                // with defaults and saved as new.
                if (ObjectUtils.isEmpty(info.get("accountbank"))) {
                    info.set("accountbank", bankAcct == null ? 0 : bankAcct.getLong("id"));
                    info.set("bank", bankAcct != null && bankAcct.getDynamicObject("bank") != null ? bankAcct.getDynamicObject("bank").getLong("id") : 0);
                    info.set("company", companyId);
                    info.set("currency", currency == null ? 0 : currency.getLong("id"));
                    info.set("isdataimport", "0");
                    info.set("isdowntobankstate", "0");
                    info.set("isreced", "0");
                    info.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    info.set("datasource", DataSourceEnum.FROMBANK.getValue());
                    info.set("confirmamount", Constants.ZERO);
                    newDetailSet.add(info);
                } else {
                    isUpdate = true;
                    // For existing records, TransDetailHelper.noneBusiness decides whether the key
                    // fields below may be overwritten.
                    isNoneBusiness = TransDetailHelper.noneBusiness(info);
                }

                // True for new records and for existing records that noneBusiness accepts. Only
                // these get amounts, bizdate, description and counterparty fields overwritten;
                // other fields below are refreshed on every record.
                boolean newOrNoneBusiness = !isUpdate || isNoneBusiness;
                info.set("bankDetailNo", detail.getBankDetailNo());
                BigDecimal creditAmount;

                if (StringUtils.isNotEmpty(detail.getCreditAmount())) {
                    creditAmount = new BigDecimal(detail.getCreditAmount());
                    // A changed amount on an existing record flags it for both business and rule
                    // matching, even when the stored amount itself is left unchanged.
                    if (isUpdate && info.getBigDecimal("creditamount").compareTo(creditAmount) != 0) {
                        isNeedMatchBiz = true;
                        isNeedMatchRule = true;
                    }

                    if (newOrNoneBusiness) {
                        info.set("creditamount", creditAmount);
                        info.set("unconfirmamount", creditAmount);
                    }
                }
                BigDecimal debitAmount;
                if (StringUtils.isNotEmpty(detail.getDebitAmount())) {
                    debitAmount = new BigDecimal(detail.getDebitAmount());
                    if (isUpdate && info.getBigDecimal("debitamount").compareTo(debitAmount) != 0) {
                        isNeedMatchBiz = true;
                        isNeedMatchRule = true;
                    }
                    // When the bank sends both amounts, unconfirmamount ends up holding the debit
                    // amount, because this assignment runs after the credit one.
                    if (newOrNoneBusiness) {
                        info.set("debitamount", debitAmount);
                        info.set("unconfirmamount", debitAmount);
                    }
                }
                if (StringUtils.isNotEmpty(detail.getBalance())) {
                    info.set("transbalance", new BigDecimal(detail.getBalance()));
                }
                String explanation = detail.getExplanation();
                // The explanation is trimmed and then cut to at most 255 characters; a null
                // explanation stays null and is stored as such for records that take the new
                // description.
                if (explanation != null) {
                    explanation = explanation.trim();
                    explanation = explanation.substring(0, Math.min(explanation.length(), 255));
                }
                // The formats are created per detail; an 8-character value is read as
                // year-month-day, and any other length is read with hours, minutes and seconds
                // appended.
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat timeformat1 = new SimpleDateFormat("yyyyMMdd");
                // These defaults apply only when both date fields are empty; otherwise the bank
                // values replace them.
                Timestamp biztime = DateUtils.getCurrentTime();
                Date bizdate = DateUtils.getCurrentDate();
                String transDate = detail.getTransDate();
                String detailDateTime = detail.getDetailDateTime();
                try {
                    // transDate gives bizdate truncated to the day and biztime at midnight of that
                    // day. For a 14-character transDate the time part is dropped at this step.
                    if (StringUtils.isNotEmpty(transDate)) {
                        Date time;
                        if (transDate.length() == 8) {
                            time = timeformat1.parse(transDate);
                        } else {
                            time = timeformat.parse(transDate);
                        }

                        bizdate = DateUtils.truncateDate(time);
                        biztime = new Timestamp(bizdate.getTime());
                    }

                    Date time;
                    // detailDateTime overrides biztime with its full value. It sets bizdate only
                    // when transDate is empty, so transDate wins for the day when both are
                    // present.
                    if (StringUtils.isNotEmpty(detailDateTime)) {
                        if (detailDateTime.length() == 8) {
                            time = timeformat1.parse(detailDateTime);
                            biztime = new Timestamp(time.getTime());
                            if (EmptyUtil.isEmpty(transDate)) {
                                bizdate = DateUtils.truncateDate(time);
                            }
                        } else {
                            time = timeformat.parse(detailDateTime);
                            biztime = new Timestamp(time.getTime());
                            if (EmptyUtil.isEmpty(transDate)) {
                                bizdate = DateUtils.truncateDate(time);
                            }
                        }
                    }

                    info.set("transDate", bizdate);
                    info.set("biztime", biztime);
                    // Only records that may take key-field changes get a new bizdate; transDate
                    // and biztime are written for every record.
                    if (newOrNoneBusiness) {
                        info.set("bizdate", bizdate);
                    }
                } catch (ParseException e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                if (!StringUtils.isEmpty(detail.getTransferCharge())) {
                    info.set("transferCharge", new BigDecimal(detail.getTransferCharge()));
                }
                // This check runs before the assignments below replace description and the
                // counterparty fields, so it compares the stored values with the bank's values;
                // any difference requests rule matching only.
                if (isUpdate &&
                        (!DateUtils.isSameDay(info.getDate("bizdate"), bizdate) ||
                                !info.getString("description").equals(explanation) ||
                                !info.getString("oppbanknumber").equals(detail.getOppAccNo()) ||
                                !info.getString("oppunit").equals(detail.getOppAccName()) ||
                                !info.getString("oppbank").equals(detail.getOppBankName()))) {
                    isNeedMatchRule = true;
                }

                if (newOrNoneBusiness) {
                    info.set("description", explanation);
                    info.set("oppbanknumber", detail.getOppAccNo());
                    info.set("oppunit", detail.getOppAccName());
                    info.set("oppbank", detail.getOppBankName());
                }
                info.set("frmcod", detail.getFrmCod());
                info.set("modifytime", DateUtils.getCurrentTime());
                info.set("lastmodifytime", DateUtils.getCurrentTime());
                info.set("flowserialno", detail.getFlowSerialNo());
                info.set("sortid", detail.getSortID());
                info.set("requestserialno", detail.getRequestSerialNo());
                info.set("responseserailno", detail.getResponseSerailNo());
                info.set("kdretflag", detail.getKDRetFlag());
                info.set("agentaccno", detail.getAgentAccNo());
                info.set("agentaccname", detail.getAgentAccName());
                info.set("agentaccbankname", detail.getAgentAccBankName());
                info.set("bustype", detail.getBusType());
                info.set("batchno", detail.getBatchNo());
                info.set("vouhno", detail.getVouhNo());
                info.set("extdata", detail.getExtData());
                info.set("extraaccno", detail.getExtraAccNo());
                // At most one flag is set per detail, matching transType case-insensitively; other
                // types set nothing, and flags already on an updated record are not cleared here.
                if ("autotransup".equalsIgnoreCase(detail.getTransType())) {
                    info.set("istransup", "1");
                } else if ("autotransdown".equalsIgnoreCase(detail.getTransType())) {
                    info.set("istransdown", "1");
                } else if ("bankcharge".equalsIgnoreCase(detail.getTransType())) {
                    info.set("isbankwithholding", "1");
                } else if ("refund".equalsIgnoreCase(detail.getTransType())) {
                    info.set("refundsource", "0");
                }

                // The bank id and unique sequence are written only on new records; when the bank
                // sends no sequence, the detail id is used instead, which keeps the uniqueseq
                // lookup working on later downloads.
                if (!isUpdate) {
                    info.set("detailid", detail.getId());
                    info.set("uniqueSeq", EmptyUtil.isEmpty(detail.getUniqueSeq()) ? detail.getId() : detail.getUniqueSeq());
                }

                String bankCheckFlagStr = detail.getPayBankDetailSeqID();
                detailBankCheckFlagMap.put(detail.getId(), bankCheckFlagStr);
                if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                    info.set("bankcheckflag", bankCheckFlagStr);
                }
                info.set("biztype", "1");
                // A receipt number is copied only while the record is not yet matched to a
                // receipt, so a matched receipt number is never replaced by the bank's value.
                if (!info.getBoolean("ismatchereceipt") && detail.getReceiptNo() != null) {
                    info.set("receiptno", detail.getReceiptNo());
                }
                info.set("bizrefno", detail.getBizRefNo());

                // current time shifted left, with a running counter in the low digits
                long baseSortTime = DateUtils.getCurrentTime().getTime() * 100000;
                // The modulo binds before the addition, so the counter fills the five low digits.
                // For example, with a current time of 1000 ms, the third detail gets 1000 × 100000
                // + 2 = 100000002, keeping page order within the same millisecond.
                info.set("sortno", baseSortTime + count++ % 100000);

                if (isNeedMatchBiz) {
                    matchBizDetailIds.add(detail.getId());
                }
                if (isNeedMatchRule) {
                    matchRuleDetailIds.add(detail.getId());
                }
                // Derived from oppbanknumber after the counterparty fields may have been replaced
                // above, so it follows the value that is actually saved.
                info.set("opprelacct", TransDetailHelper.getOppRelAcct(info.getString("oppbanknumber")));
                if (isUpdate) {
                    // An error is recorded only for existing records that noneBusiness rejected
                    // and whose bank data changed in a way that needs matching.
                    boolean updateErrorFlag = !isNoneBusiness && (isNeedMatchBiz ||isNeedMatchRule);
                    if (info.getBoolean("synonym") && updateErrorFlag) {
                        info.set("errortype", "U");
                        info.set("errormsg", ResManager.loadKDString("最近一次下载交易明细，银行返回结果对该笔明细有更新，该笔交易明细已关联业务，关键字段信息不更新。", "EBDetailQueryService_1", "tmc-bei-business", new Object[0]));
                    } else {
                        info.set("synonym", TransDetailHelper.updateSynonym(info, bankAcct, company));
                    }
                    // When no update error applies, errortype is cleared to an empty string and
                    // errormsg is reset to a single space, which clears a message left by an
                    // earlier download.
                    if (updateErrorFlag) {
                        info.set("errortype", "U");
                        info.set("errormsg", ResManager.loadKDString("最近一次下载交易明细，银行返回结果对该笔明细有更新，该笔交易明细已关联业务，关键字段信息不更新。", "EBDetailQueryService_1", "tmc-bei-business", new Object[0]));
                    } else {
                        info.set("errortype", "");
                        info.set("errormsg", " ");
                    }
                    // Only existing records are collected here; new records were already added to
                    // newDetailSet when their defaults were filled.
                    updatedetailSet.add(info);
                } else {
                    info.set("synonym", TransDetailHelper.updateSynonym(info, bankAcct, company));
                }
                // The extension point runs last, so a plugin sees every field set above and may
                // overwrite any of them before saving.
                dealExtData(info, detail.getExtData());
            }

            // A single option object is shared by the update and insert branches; when both sets
            // are non-empty, the variables written by the insert branch, such as operationType,
            // are what both stored references show.
            OperateOption operateOption = OperateOption.create();
            Map<String, Object> matchMap = new HashMap<>(4);

            // The map gets an entry for every detail in the loop, so it is non-empty whenever this
            // branch runs.
            if (!CollectionUtils.isEmpty(detailBankCheckFlagMap)) {
                String detailBankCheckFlagMapJsonStr = SerializationUtils.toJsonString(detailBankCheckFlagMap);
                operateOption.setVariableValue("detailBankCheckFlagMap", detailBankCheckFlagMapJsonStr);
                logger.info("detailBankCheckFlagMapJsonStr：{}", detailBankCheckFlagMapJsonStr);
            }

            logger.info("抽离匹配操作后，updatedetailSet 的大小是：{}", updatedetailSet.size());
            // Existing records are saved before new ones. The matching id sets travel only inside
            // the option stored in matchMap for later use by whoever reads the result.
            if (!updatedetailSet.isEmpty()) {
                Set<String> detailBillNoSet = updatedetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
                logger.info("add updateSet data：{}", detailBillNoSet);
                operateOption.setVariableValue("operationType", "update");
                operateOption.setVariableValue("fromDownload", "true");
                operateOption.setVariableValue("matchBizDetailIds", SerializationUtils.toJsonString(matchBizDetailIds));
                operateOption.setVariableValue("matchRuleDetailIds", SerializationUtils.toJsonString(matchRuleDetailIds));
                List<String> idList = updatedetailSet.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
                logger.info("下载交易明细的updatedetailSet的idList为：{}", idList);
                if (idList.size() > 0) {
                    // The update set is saved as a whole, and nothing from this call's result is
                    // kept.
                    TmcOperateServiceHelper.execOperate("banksave", "bei_transdetail_cas", updatedetailSet.toArray(new DynamicObject[0]), OperateOption.create());
                    logger.info("下载交易明细的updatedetailSet的成功插入数据库的集合为：{}", updatedetailSet);
                }
                matchMap.put("updatedetailSet", updatedetailSet);
                matchMap.put("updateOperateOption", operateOption);
                logger.info("抽离匹配操作后，传入的updateOperateOption：{}", operateOption);
            }

            logger.info("抽离匹配操作后，newDetailSet 的大小是：{}", newDetailSet.size());
            if (!newDetailSet.isEmpty()) {
                Set<String> detailBillNoSet = newDetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
                logger.info("add new create set：{}", detailBillNoSet);
                operateOption.setVariableValue("operationType", "insert");
                operateOption.setVariableValue("fromDownload", "true");
                // Bank check flags must be settled before the insert, because setBankCheckFlag
                // only changes the in-memory objects.
                setBankCheckFlag(newDetailSet, detailBankCheckFlagMap);
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("banksave", "bei_transdetail_cas", newDetailSet.toArray(new DynamicObject[0]), OperateOption.create());
                // Only the primary keys the save reports as successful are kept, so later matching
                // can skip new records that failed to save.
                List<Object> newSuccessPkIds = operationResult.getSuccessPkIds();
                matchMap.put("newSuccessPkIds", newSuccessPkIds);
                matchMap.put("newDetailSet", newDetailSet);
                matchMap.put("newOperateOption", operateOption);
                logger.info("抽离匹配操作后，传入的newDetailSet：{}", newDetailSet);
                logger.info("抽离匹配操作后，传入的newOperateOption：{}", operateOption);
            }

            logger.info("抽离匹配操作后，transDetailResult 中插入的匹配集合：{}", matchMap);
            // The result carries the matching inputs, the bank ids and the raw details; progress
            // comes from the body only on this non-empty path.
            this.transDetailResult.setMatchMap(matchMap);
            this.transDetailResult.setDetailIds(detailIds);
            this.transDetailResult.setDetails(details);
            this.transDetailResult.setProgress(body.getProgress());
        } else {
            logger.info("DetailQueryServiceStragety Details from bank  is null or 0");
            int progress = body.getProgress();
            // With no details, progress is written only when the bank reports 0; any other value
            // leaves the result's progress unchanged.
            if (progress == 0) {
                this.transDetailResult.setProgress(0);
            }
        }
    }

    /**
     * For each new record, a non-empty payer-side sequence from the bank becomes its check flag
     * and marks it with iskdretflag. Otherwise a generated code is used, but only when the record
     * has no flag yet, so an existing flag is kept.
     */
    private void setBankCheckFlag(Set<DynamicObject> newDetailSet, Map<String, String> detailBankCheckFlagMap) {
        for (DynamicObject newTransDetail : newDetailSet) {
            String detailId = newTransDetail.getString("detailid");
            String bankCheckFlagStr = detailBankCheckFlagMap.get(detailId);
            if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                newTransDetail.set("iskdretflag", "1");
                newTransDetail.set("bankcheckflag", bankCheckFlagStr);
            } else {
                String bankCheckFlag = newTransDetail.getString("bankcheckflag");
                if (StringUtils.isEmpty(bankCheckFlag)) {
                    String genCode = GenBankcheckCode.genCode();
                    newTransDetail.set("bankcheckflag", genCode);
                }
            }
        }
    }

    /**
     * Passes the record and raw extension data to the IFillTransDetail extension point through
     * PluginProxy.callReplace; the returned placeholder object is ignored.
     */
    private void dealExtData(DynamicObject transDetailInfo, String extData) {
        PluginProxy<IFillTransDetail> pluginProxy = PluginProxy.create(IFillTransDetail.class, "kd.sdk.tmc.bei.extpoint.transdetail.IFillTransDetail");
        pluginProxy.callReplace(plugin -> {
            plugin.fillExtData(transDetailInfo, extData);
            return new Object();
        });
    }

    /**
     * Runs one query by detailid and, when any sequences exist, a second by uniqueseq, then loads
     * full records for all ids found. A record hit by both queries appears twice in the id list.
     */
    private DynamicObject[] getLocTransDetail(List<String> detailIds, List<String> uniqueSeqIds) {
        logger.info("getLocTransDetail is start!");
        List<Long> transDetailIds = new ArrayList(detailIds.size() + uniqueSeqIds.size());
        QFilter detailIdQfilter = new QFilter("detailid", "in", detailIds);
        DynamicObjectCollection transDetails_detailId = QueryServiceHelper.query("bei_transdetail_cas", "id", new QFilter[]{detailIdQfilter});
        transDetails_detailId.stream().forEach(o -> {
            transDetailIds.add(o.getLong("id"));
        });

        if (uniqueSeqIds.size() > 0) {
            logger.info("uniqueSeqIds is not null!");
            QFilter uniqueSeqQfilter = new QFilter("uniqueseq", "in", uniqueSeqIds);
            DynamicObjectCollection transDetails_uniqueSeq = QueryServiceHelper.query("bei_transdetail_cas", "id", new QFilter[]{uniqueSeqQfilter});
            transDetails_uniqueSeq.stream().forEach(o -> {
                transDetailIds.add(o.getLong("id"));
            });

        }
        return TmcDataServiceHelper.load(transDetailIds.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
    }

    /**
     * A linear scan returns the first local record whose detailid equals the bank id or whose
     * uniqueseq equals a non-empty sequence. With no match, a new unsaved bei_transdetail_cas
     * object is returned, which the caller then treats as new.
     */
    private DynamicObject checkAndInitDetail(DynamicObject[] details, String detailId, String uniqueSeq) {
        boolean sameuniqueseq;
        boolean sameId;
        for (DynamicObject detail : details) {
            // detailId is the receiver of equals, so a detail whose bank id is null throws here.
            sameId = detailId.equals(detail.getString("detailid"));
            sameuniqueseq = EmptyUtil.isNoEmpty(uniqueSeq) && uniqueSeq.equals(detail.getString("uniqueseq"));
            if (sameId || sameuniqueseq) {
                return detail;
            }

        }
        return TmcDataServiceHelper.newDynamicObject("bei_transdetail_cas");
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // A new builder is made on each call from the same query info, so it sees any flags the
        // handlers have already written back.
        return new DownTransDetailBuilder(this.detailQueryInfo);
    }

    /**
     * Local records live in bei_transdetail_cas, while bank logs are filed under bei_transdetail
     * in getBankLogInfo.
     */
    public String getEntityName() {
        return "bei_transdetail_cas";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_transdetail");
        // The log key falls back in order: the query's bill number, then the single account's
        // number, then the JSON of the account list when no single account is set.
        String billNo = StringUtils.isNotEmpty(this.detailQueryInfo.getBillNo()) ? this.detailQueryInfo.getBillNo() : (this.detailQueryInfo.getBankAcct() != null ? this.detailQueryInfo.getBankAcct().getString("bankaccountnumber") : JSON.toJSONString(this.detailQueryInfo.getBankAccts()));
        // A null or zero organisation in the query is replaced by the organisation of the current
        // request context.
        Long orgId = this.detailQueryInfo.getOrgId() != null && this.detailQueryInfo.getOrgId().compareTo(0L) != 0 ? this.detailQueryInfo.getOrgId() : RequestContext.get().getOrgId();
        bankLogInfo.setOrgid(orgId);
        bankLogInfo.setBillNo(billNo);
        // A missing request id is logged as 0.
        bankLogInfo.setRequestId(EmptyUtil.isNoEmpty(this.detailQueryInfo.getRequestId()) ? this.detailQueryInfo.getRequestId() : 0L);
        return bankLogInfo;
    }

    @Override
    public TransDetailResult getEBResult() {
        return this.transDetailResult;
    }

    public Long getBankCateId() {
        // Derived from the query's single bank account only, not from the account list.
        return BankCateHelper.getBankCateId(detailQueryInfo.getBankAcct());
    }
}
