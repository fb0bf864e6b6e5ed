/*
 * Downloads electronic bank statements and imports each one as a bei_elecstatement record. The
 * request comes from a builder made from the query parameters. handleResultBody then parses the
 * response into statement details and resolves each detail's file path. Each .ofd file is
 * downloaded to the working directory, parsed into a reconciliation, checked, deleted and handed
 * to the "fileimport" operation. A call failure only stores its message in the shared result
 * object that getEBResult returns. Within one response, only the first statement for each account,
 * currency and period is imported with overwrite.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.DownElecStatementBuilder;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.OFDReconciliationUtils;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.statement.ElecStatementResposeBody;
import kd.tmc.fbp.webapi.ebentity.biz.statement.StatementDetail;

/**
 * Statement download service for the bank-service lifecycle; validate always passes and
 * beforeRequest does nothing, so each call goes straight to the request built from queryInfo.
 */
public class ELecStatementService implements IEBService<ELecStatementResult> {

    private static final Log logger = LogFactory.getLog(ELecStatementService.class);
    /**
     * 电子对账单下载结果
     */
    private final ELecStatementResult downResult = new ELecStatementResult();

    /**
     * 电子对账单查询参数
     */
    private ElecStatementPram queryInfo;

    /**
     * queryInfo feeds the request builder and supplies the bank-account record read by
     * getBankLogInfo and getBankCateId, so it must carry a bank account.
     */
    public ELecStatementService(ElecStatementPram queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Only the message is kept; the exception is dropped and the caller sees the failure
        // through getEBResult.
        downResult.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        downResult.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // An empty body raises the "response is null" business exception before any parsing.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        ElecStatementResposeBody body = JSON.parseObject(resultBody, ElecStatementResposeBody.class);
        List<StatementDetail> details = body.getDetails();
        if (details.size() > 0) {
            // Holds the account, currency, year and month keys already imported from this
            // response, so that a repeat of the same period is imported without overwrite.
            List<String> reconciliationKeys = new ArrayList<>(10);
            for (StatementDetail detail:details) {
                String uploadFileName = detail.getUploadFileName();
                String realPath = uploadFileName;
                logger.info("银企云返回文件地址：" + uploadFileName);
                // A name with neither a dot nor a slash is treated as a file-service identifier
                // and resolved to a real path. If that lookup fails, the error is logged and the
                // raw name is kept, which cannot end in ".ofd" and so is skipped below.
                if (!uploadFileName.contains(".") && !uploadFileName.contains("/")) {
                    try {
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        realPath = attachmentFileService.getFileServiceExt().getRealPath(uploadFileName);
                    } catch (Exception e) {
                        logger.error("获取文件真实路径失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
                try {
                    // The last path segment becomes the file name, e.g. "a/b/stmt.ofd" gives
                    // "stmt.ofd", which is downloaded to "./stmt.ofd".
                    String[] split = realPath.split("/");
                    String fileName = split[split.length - 1];
                    if(fileName.endsWith(".ofd")) {
                        String desPlace = "./".concat(fileName);
                        OutputStream out = TmcAttachmentHelper.downloadFile(desPlace, realPath);
                        File ofdFile = TmcAttachmentHelper.getFile(out, uploadFileName, desPlace);
                        // A null file means the download produced nothing usable; the detail is
                        // skipped without an error.
                        if(ofdFile!=null) {
                            OFDReconciliationUtils ofdReconciliationUtils = new OFDReconciliationUtils();
                            String canonicalPath = ofdFile.getCanonicalPath();
                            Reconciliation reconciliation = ofdReconciliationUtils.parseOFDStructuredData(canonicalPath);
                            // An empty detail list is only logged; the header is still checked and
                            // the statement still imported.
                            if (reconciliation.getDetails().isEmpty()) {
                                logger.info("未成功解析：无对账单记录");
                            }
                            // The temporary file is removed before the check below, so a failed
                            // check does not leave it on disk; a failed delete is only logged.
                            if (!ofdFile.delete()) {
                                logger.info("文件删除失败");
                            }
                            // A non-empty message is thrown and rethrown by the catch below as a
                            // RuntimeException, which stops processing of all remaining details.
                            String errorMessage = checkReconciliation(reconciliation);
                            if (EmptyUtil.isNoEmpty(errorMessage)) {
                                throw new Exception(errorMessage);
                            }
                            String currency = reconciliation.getCurrency();
                            // The parts are joined with no separator, e.g. account "A1", currency
                            // "USD", year "Y" and month "M" give "A1USDYM".
                            String reconciliationKey = reconciliation.getAccNo() + currency + reconciliation.getYear() + reconciliation.getMonth();
                            OperateOption operateOption = OperateOption.create();
                            operateOption.setVariableValue("filename", fileName);
                            operateOption.setVariableValue("fileurl", uploadFileName);
                            operateOption.setVariableValue("json", JSONObject.toJSONString(reconciliation));
                            operateOption.setVariableValue("datasource", DataSourceEnum.FROMBANK.getValue());
                            // The first file for a key overwrites existing data ("iscover" true);
                            // later files with the same key in this response pass "false".
                            if (!reconciliationKeys.contains(reconciliationKey)) {
                                reconciliationKeys.add(reconciliationKey);
                                operateOption.setVariableValue("iscover", "true");
                            } else {
                                operateOption.setVariableValue("iscover", "false");
                            }
                            // Runs "fileimport" on a new, empty bei_elecstatement object, so the
                            // statement content reaches the operation only through the option
                            // variables. A failed operation is logged, not thrown, and the loop
                            // goes on.
                            OperationResult result = TmcOperateServiceHelper.execOperate("fileimport", "bei_elecstatement", new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_elecstatement")}, operateOption);
                            if (!result.isSuccess()) {
                                logger.info("file [{}] import fail {}", fileName, result.getMessage());
                            }
                        }
                        continue;
                    }
                    // Reached only for files that do not end in ".ofd"; they are logged and
                    // ignored.
                    logger.info("文件非ofd格式：" + fileName);
                } catch (Exception e) {
                    logger.error(e);
                    // Any failure in a detail, including a failed check, ends handleResultBody
                    // with a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        } else {
            logger.info("银企返回信息details.size为0");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new DownElecStatementBuilder(queryInfo);
    }

    public String getEntityName() {
        return "bei_elecstatement";
    }

    /**
     * The log entry uses the account's number as bill number and its creating organisation id as
     * org.
     */
    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_elecstatement");
        String accNo = queryInfo.getBankAcct().getString("bankaccountnumber");
        bankLogInfo.setBillNo(accNo);
        bankLogInfo.setOrgid(queryInfo.getBankAcct().getLong("createorg.id"));
        return bankLogInfo;
    }

    @Override
    public ELecStatementResult getEBResult() {
        return downResult;
    }

    public String getServiceUrl() {
        return "/kapi/app/receipt/receiptQuery";
    }

    /**
     * The bank category comes from the account in queryInfo.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(this.queryInfo.getBankAcct());
    }

    /**
     * Collects localized messages for a missing account, a missing currency, a currency number not
     * found in bd_currency (looked up through the cache) and a missing year or month. An empty
     * string means the statement passed.
     */
    private String checkReconciliation(Reconciliation reconciliation) {
        StringBuilder errorMessage = new StringBuilder();
        String accNo = reconciliation.getAccNo();
        if (EmptyUtil.isEmpty(accNo)) {
            errorMessage.append(ResManager.loadKDString("账户为空。", "StatementImportTask_1", "tmc-bei-business", new Object[0]));
        }
        String currency = reconciliation.getCurrency();
        if (EmptyUtil.isEmpty(currency)) {
            errorMessage.append(ResManager.loadKDString("币种为空。", "StatementImportTask_2", "tmc-bei-business", new Object[0]));
        } else {
            QFilter curFilter = new QFilter("number","=",currency);
            DynamicObject queryCur = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id", curFilter.toArray());
            if (EmptyUtil.isEmpty(queryCur)) {
                errorMessage.append(ResManager.loadKDString("校验不通过，系统中该币种不存在，不能导入新增。", "StatementImportTask_5", "tmc-bei-business", new Object[0]));
            }
        }
        String year = reconciliation.getYear();
        String month = reconciliation.getMonth();
        if (EmptyUtil.isEmpty(year) || EmptyUtil.isEmpty(month)) {
            errorMessage.append(ResManager.loadKDString("所属期间为空。", "StatementImportTask_3", "tmc-bei-business", new Object[0]));
        }
        return errorMessage.toString();
    }
}
