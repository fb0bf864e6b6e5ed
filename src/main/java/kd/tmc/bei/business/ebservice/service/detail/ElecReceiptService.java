/*
 * Queries electronic and bank receipts and stores them as bei_elecreceipt records.
 * handleResultBody parses the response and looks up each detail by receipt number. A known receipt
 * only has its upload file name refreshed when it changed. An unknown one becomes a new record
 * carrying the account, file-server settings, counterparty, dates and amounts, plus a validation
 * code read from its .ofd file when the body's fileFlag is 1. New and changed records are saved in
 * two batches after the loop, and the number of new records goes into the shared result; the error
 * hooks store only a message there.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.DownElecReceiptRequestBuilder;
import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.fbp.common.bean.Receipt;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.OFDReceiptUtils;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.QueryReceiptResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.ReceiptDetail;

/**
 * Description：查询电子回单和银行回单
 * 根据银企云返回信息，保存电子\银行回单信息
 */
public class ElecReceiptService implements IEBService<ElecReceiptResult> {

    private static final Log logger = LogFactory.getLog(ElecReceiptService.class);

    /**
     * Shared result returned by getEBResult. The error hooks set its message, and handleResultBody
     * sets the count of newly created receipts.
     */
    private final ElecReceiptResult result = new ElecReceiptResult();

    /**
     * 电子回单和银行回单查询条件
     */
    private ReceiptQueryInfo queryInfo;

    /**
     * 构造函数
     *
     * @param queryInfo 查询条件
     */
    public ElecReceiptService(ReceiptQueryInfo queryInfo) {
        // queryInfo supplies the currency for every new receipt, the bank account for the category
        // and log info, and the bill number and org id used for logging.
        this.queryInfo = queryInfo;
    }

    /**
     * 请求校验
     *
     * @return 始终为true
     */
    @Override
    public boolean validate() {
        // No pre-request check is made.
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Only the message is recorded; the exception itself is dropped.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    /**
     * 银企云成功返回结果
     */
    @Override
    public void handleResultBody(String resultBody) {
        List<DynamicObject> receiptList = new ArrayList<DynamicObject>();
        List<DynamicObject> receiptUpdate = new ArrayList<DynamicObject>();
        QueryReceiptResponseBody body = JSON.parseObject(resultBody, new TypeReference<QueryReceiptResponseBody>() {},
                new Feature[0]);
        // An empty body raises the "response is null" business exception.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        List<ReceiptDetail> details = body.getDetails();
        logger.info("handleResultBody receiptDetails size:{}", details.size());
        if (details.size() > 0) {
            for(ReceiptDetail detail:details) {
                QFilter[] filter = new QFilter[1];
                // The receipt number is the match key, so each detail costs one load against
                // bei_elecreceipt.
                filter[0]= new QFilter("receiptno", "=", detail.getReceiptNo());
                DynamicObject[] updateObj = BusinessDataServiceHelper.load("bei_elecreceipt", "id,modifytime,uploadfilename", filter);
                String uploadFileName = detail.getUploadFileName();
                // Only the first match is considered. It is queued for update when its stored
                // upload file name differs, with two nulls counting as equal. Either way no new
                // record is created, so changed receipts are not counted in the result.
                if (updateObj.length > 0) {
                    if(!org.apache.commons.lang3.StringUtils.equals(updateObj[0].getString("uploadfilename"), uploadFileName)) {
                        updateObj[0].set("modifytime", DateUtils.getCurrentTime());
                        updateObj[0].set("uploadfilename", uploadFileName);
                        receiptUpdate.add(updateObj[0]);
                    }
                    continue;
                }
                DynamicObject eleRecipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");

                logger.info("UploadFileName:" + uploadFileName + " receiptNo:" + detail.getReceiptNo() + " bizDate:" + detail.getTransDate() + " transTime:" + detail.getDetailDateTime());
                QFilter qFilter = null;
                Boolean isRec = false;
                //根据收入/支出判断本方账户
                if (StringUtils.isNotEmpty(detail.getCreditAmount()) && !"0".equals(detail.getCreditAmount())) {
                    qFilter = new QFilter("bankaccountnumber", "=", detail.getOppAccNo());
                    isRec = true;
                } else {
                    qFilter = new QFilter("bankaccountnumber", "=", detail.getAccNo());
                }
                DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,createorg,bank", new QFilter[]{qFilter});
                // With no matching account, company, accountbank and bank stay unset, but the
                // receipt is still created and saved.
                if(null !=bankAcct) {
                	eleRecipt.set("company", TmcAccountHelper.getCreateOrgByBankAcct(bankAcct));
                	eleRecipt.set("accountbank", bankAcct.getLong("id"));
                	eleRecipt.set("bank", bankAcct.getDynamicObject("bank").getLong("id"));
                }
                // The currency comes from the query, not the detail, so every new receipt in one
                // response gets the same currency.
                eleRecipt.set("currency", queryInfo.getCurrency().getPkValue());
                //文件标识
                eleRecipt.set("fileflag", body.getFileFlag());
                //回单生成
                eleRecipt.set("completeflag", body.getCompleteFlag());
                //文件服务器配置信息
                eleRecipt.set("host", body.getHost());
                // The response's file-server settings are copied onto each record, and
                // ReceiptPrintHelper later reads them back from the record to build the download
                // URL.
                eleRecipt.set("tcpurl", body.getTcpUrl());
                eleRecipt.set("fileserverurl", body.getFileServerUrl());
                eleRecipt.set("username", body.getUserName());
                eleRecipt.set("password", body.getPassword());
                eleRecipt.set("proxy", body.getProxy());
                eleRecipt.set("port", body.getPort());
                //电子回单明细文件路径
                eleRecipt.set("filepath", detail.getFilePath());
                //电子回单上传路径
                eleRecipt.set("uploadfilename", uploadFileName);
                eleRecipt.set("validcode", detail.getValidateCode());
                // With fileFlag 1, the real upload URL is built from the record, and an .ofd file
                // is downloaded to the working directory and parsed. A non-empty parsed validation
                // code replaces the one from the detail.
                if(body.getFileFlag() == 1) {
                    try {
                        String realUploadUrl = ReceiptPrintHelper.getRealUploadUrl(eleRecipt);
                        String[] split = realUploadUrl.split("/");
                        String fileName = split[split.length - 1];
                        if(fileName.endsWith(".ofd")) {
                            String desPlace = "./".concat(fileName);
                            OutputStream out = TmcAttachmentHelper.downloadFile(desPlace, realUploadUrl);
                            File ofdFile = TmcAttachmentHelper.getFile(out, realUploadUrl, desPlace);
                            if(ofdFile!=null) {
                                OFDReceiptUtils ofdReceiptUtils = new OFDReceiptUtils();
                                String canonicalPath = ofdFile.getCanonicalPath();
                                Receipt receipt = ofdReceiptUtils.parseOFDStructuredData(canonicalPath);
                                if(EmptyUtil.isEmpty(receipt.getValidcode())) {
                                    logger.warn("receipt parse fail: no receipt record.");
                                }else{
                                    eleRecipt.set("validcode", receipt.getValidcode());
                                }
                                // The temporary file is deleted after parsing; a failed delete is
                                // only logged.
                                if (!ofdFile.delete()) {
                                    logger.warn("ofdFile delete fail. uploadUrl:" + realUploadUrl);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("ofdFile parse Exception: " + ExceptionUtils.getExceptionStackTraceMessage(e));
                        // Saving happens after the loop, so a failure on any receipt here aborts
                        // the call before any new or changed record is stored.
                        throw new RuntimeException(e);
                    }
                }
                // With fileFlag 0, the counterparty fields become the payee and the own-account
                // fields become the payer, whatever the direction.
                if (body.getFileFlag() == 0) {
                    //收款人账号
                    eleRecipt.set("recno", detail.getOppAccNo());
                    //收款人户名
                    eleRecipt.set("recname", detail.getOppAccName());
                    //收款人开户行
                    eleRecipt.set("recbankname", detail.getOppBankName());
                    //付款人账户
                    eleRecipt.set("accno", detail.getAccNo());
                    //付款人户名
                    eleRecipt.set("accname", detail.getAccName());
                    //付款人开户行
                    eleRecipt.set("bankname", detail.getBankName());
                }
                //对方账户
                eleRecipt.set("oppbanknumber", isRec ? detail.getAccNo():detail.getOppAccNo());
                //对方开户名
                eleRecipt.set("oppbankname", isRec ? detail.getAccName() : detail.getOppAccName());
                //对方开户行
                eleRecipt.set("oppbank", isRec ? detail.getBankName() : detail.getOppBankName());
                //支出(借方)金额
                eleRecipt.set("debitamount", detail.getDebitAmount());
                //收入(贷方)金额
                eleRecipt.set("creditamount", detail.getCreditAmount());
                //对方单位
                eleRecipt.set("oppunit", isRec ? detail.getAccName() : detail.getOppAccName());
                //业务种类
                eleRecipt.set("biztype", detail.getBusType());
                //业务摘要
                eleRecipt.set("description", detail.getExplanation());
                //交易日期
                Date bizdate = DateUtils.getCurrentDate();
                // Date and time default to now. A transaction date sets the date, and the time to
                // that date's instant. A detail time overrides the time, and also supplies the
                // date (truncated to the day) only when no transaction date was given.
                Timestamp biztime = DateUtils.getCurrentTime();
                String transDate = detail.getTransDate();
                String detailDateTime = detail.getDetailDateTime();
                //若交易日期不为空
                if(EmptyUtil.isNoEmpty(transDate)) {
                    bizdate = DateFormatUtil.FormatDate(transDate);
                    //无交易时间则节点时间为交易日期
                    biztime = new Timestamp(bizdate.getTime());
                }
                //若交易明细时间不为空
                if(StringUtils.isNotEmpty(detailDateTime)) {
                    biztime = new Timestamp(DateFormatUtil.FormatDate(detailDateTime).getTime());
                    //若无交易日期则将交易日期设为交易明细时间取年月日
                    if(EmptyUtil.isEmpty(transDate)) {
                        bizdate = DateUtils.truncateDate(DateFormatUtil.FormatDate(detailDateTime));
                    }
                }
                eleRecipt.set("bizdate", bizdate);
                eleRecipt.set("detaildatetime", biztime);
                // An empty amount counts as zero; the total is debit plus credit, e.g. debit ""
                // and credit "150.25" give 150.25. A non-numeric string throws
                // NumberFormatException.
                BigDecimal debitAmount = StringUtils.isEmpty(detail.getDebitAmount()) ? BigDecimal.ZERO : new BigDecimal(detail.getDebitAmount());
                BigDecimal creditAmount = StringUtils.isEmpty(detail.getCreditAmount()) ? BigDecimal.ZERO : new BigDecimal(detail.getCreditAmount());
                //交易金额
                eleRecipt.set("amount", debitAmount.add(creditAmount));
                //回单编号
                eleRecipt.set("receiptno", detail.getReceiptNo());
                //回单用途
                eleRecipt.set("use", detail.getUseCn());
                //交易流水号
                eleRecipt.set("detailid", detail.getTranSerialNo());
                //备注
                eleRecipt.set("remarks", detail.getRemark());
                //网点号
                eleRecipt.set("transnetcode", detail.getTransNetCode());
                //柜员号
                eleRecipt.set("transtellno", detail.getTransTellno());
                // New receipts are marked as bank-sourced with bill status "C" and stamped with
                // the current time.
                eleRecipt.set("datasource", DataSourceEnum.FROMBANK.getValue());
                eleRecipt.set("modifytime", DateUtils.getCurrentTime());
                eleRecipt.set("billstatus", "C");
                //生成单据编号
                String billno = CodeRuleHelper.generateNumber("bei_elecreceipt", eleRecipt, null, null);
                // The bill number is generated from the fully filled record through the code rule
                // for bei_elecreceipt.
                eleRecipt.set("billno", billno);
                receiptList.add(eleRecipt);
            }
            if(receiptList.size() > 0){
                // All new receipts are saved in one call using the first record's entity type;
                // changed ones follow in a separate update.
                SaveServiceHelper.save((receiptList.get(0)).getDataEntityType(), receiptList.toArray());
            }
            if(receiptUpdate.size() > 0) {
                SaveServiceHelper.update(receiptUpdate.toArray(new DynamicObject[receiptUpdate.size()]));
            }
        } else {
            // With no details nothing is saved and the count below stays zero.
            logger.warn(" receiptDetails is null. " + details);
        }
        // Counts only newly created receipts, not updated ones.
        result.setCount(receiptList.size());
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new DownElecReceiptRequestBuilder(queryInfo);
    }

    public String getEntityName() {
        return "bei_elecreceipt";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        // The log entry is filed under bei_transdetail_cas, not the receipt entity.
        bankLogInfo.setEntityName("bei_transdetail_cas");
        // The bill number falls back to the account number when the query has none.
        String billNo = StringUtils.isNotEmpty(queryInfo.getBillNo()) ? queryInfo.getBillNo() : queryInfo.getBankAcct().getString("bankaccountnumber");
        // A missing or zero org id falls back to the org of the current request context.
        Long orgId = (queryInfo.getOrgId() == null || queryInfo.getOrgId().compareTo(0L) == 0) ? RequestContext.get().getOrgId() : queryInfo.getOrgId();
        bankLogInfo.setOrgid(orgId);
        bankLogInfo.setBillNo(billNo);
        return bankLogInfo;
    }

    @Override
    public ElecReceiptResult getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        // The same service path as the statement download; only the request builder differs.
        return "/kapi/app/receipt/receiptQuery";
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(this.queryInfo.getBankAcct());
    }
}
