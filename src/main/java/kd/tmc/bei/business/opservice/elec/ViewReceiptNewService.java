/*
 * Builds a list of JSON-serialized ResultRpc payloads that tell the client how to show the
 * electronic bank receipts linked to the given records. getResultRpcList reads each record's
 * bankcheckflag and resolves it to a bei_elecreceipt id through the receipt's matchdetailentry,
 * adding a message payload for each record it cannot resolve. The resolved ids go to getElec,
 * which reloads the receipts with their file fields and hands them to showReceipt. showReceipt
 * emits payloads with openType 1 for a direct PDF url, 0 for a print-preview form spec carried in
 * spStr, and 2 for a message. Exceptions are caught per receipt, so one failure still leaves
 * payloads for the others.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.constants.ResultRpc;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.TmcPrintServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 联查回单单据新体系
 */
public class ViewReceiptNewService {

    private static final Log logger = LogFactory.getLog(ViewReceiptNewService.class);

    /**
     * 联查电子回单
     */
    public List<String> getResultRpcList(String viewPageId, String entryName, Object[] ids) {
        // Only id and bankcheckflag are loaded. Ids that match no row are simply absent, so objs
        // can be shorter than ids.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entryName, "id,bankcheckflag", new QFilter[]{new QFilter("id", "in", ids)});
        logger.info("数据共有：" + objs.length);
        // When nothing matched, the result is a single message payload rather than an empty list.
        if (objs.length == 0) {
            ResultRpc resultRpc = new ResultRpc();
            resultRpc.setOpenType(2);
            resultRpc.setMsg(ResManager.loadKDString("没有对应的数据", "ViewReceiptNewService_0", "tmc-bei-business", new Object[0]));
            String resultRpcStr = JSON.toJSONString(resultRpc);
            List<String> list = new ArrayList<>();
            list.add(resultRpcStr);
            return list;
        }
        // receiptIds gathers resolved receipt primary keys, and validRes gathers message payloads.
        // The receipt payloads are appended after the messages, so messages come first in the
        // result.
        List<Object> receiptIds = new ArrayList<>(objs.length);
        List<String> validRes = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            String receiptNo = obj.getString("bankcheckflag");
            if (!EmptyUtil.isEmpty(receiptNo)) {
                // The receipt is found by a match-detail entry carrying the same code. If two
                // records share a code, the same id is added twice, but the later "in" load
                // returns that receipt only once.
                DynamicObject receipt = BusinessDataServiceHelper.loadSingle(
                        "bei_elecreceipt", "id,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag",
                        new QFilter[]{
                                new QFilter("matchdetailentry.e_bankcheckflag", "=", receiptNo)
                        });
                // A code with no matching receipt yields a "no linked receipt" message for that
                // record.
                if (!EmptyUtil.isEmpty(receipt)) {
                    receiptIds.add(receipt.getPkValue());
                } else {
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);
                    resultRpc.setMsg(ResManager.loadKDString("暂无关联的电子回单", "ViewReceiptNewService_1", "tmc-bei-business", new Object[0]));
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    validRes.add(resultRpcStr);
                }
            } else {
                // A record with an empty code yields its own message and is not looked up.
                ResultRpc resultRpc = new ResultRpc();
                resultRpc.setOpenType(2);
                resultRpc.setMsg(ResManager.loadKDString("对应的数据电子对账标识码为空", "ViewReceiptNewService_2", "tmc-bei-business", new Object[0]));
                String resultRpcStr = JSON.toJSONString(resultRpc);
                validRes.add(resultRpcStr);
            }
        }
        // With no resolvable receipt, the second load is skipped and only the messages are
        // returned.
        if (receiptIds.size() == 0) {
            return validRes;
        }
        List<String> elecRes = getElec(viewPageId, receiptIds);
        validRes.addAll(elecRes);
        return validRes;
    }

    private List<String> getElec(String viewPageId, List<Object> receiptIds) {
        // Reloads the receipts with the fields showReceipt reads: fileflag, uploadfilename, and
        // the logged tcpurl and username.
        DynamicObject[] receipts = BusinessDataServiceHelper.load(
                "bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password",
                new QFilter[]{
                        new QFilter("id", "in", receiptIds)
                });
        // An empty load becomes one message payload with the receipt-url error text.
        if (receipts == null || receipts.length == 0) {
            ResultRpc resultRpc = new ResultRpc();
            resultRpc.setMsg(new BeiBizResource().getGetEreceipturlError());
            resultRpc.setOpenType(2);

            String resultRpcJson = JSON.toJSONString(resultRpc);
            List<String> returnList = new ArrayList<>();
            returnList.add(resultRpcJson);
            return returnList;
        }
        List<String> list = showReceipt(viewPageId, receipts);
        return list;
    }

    /**
     * fileflag true means the receipt has an uploaded file whose url is built from uploadfilename.
     * Otherwise a preview is rendered from a print template. The three error texts are read once,
     * before the loop.
     */
    private List<String> showReceipt(String viewPageId, DynamicObject[] receipts) {
        String pdfUrl = null;
        List<String> list = new ArrayList<String>();
        String getEreceipturlError = new BeiBizResource().getGetEreceipturlError();
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();
        for (DynamicObject receipt: receipts) {
            if (receipt.getBoolean("fileflag")) {
                String uploadfilename = receipt.getString("uploadfilename");
                logger.info("设置tcpUrl:{},fileserverurl:{},username:{},uploadfilename：{}", receipt.getString("tcpurl"), UrlService.getDomainContextUrl(), receipt.getString("username"), uploadfilename);
                // A null uploadfilename throws inside this try and is reported as the receipt-url
                // error.
                try {
                    // The suffix test only matches "pdf" or "PDF", so "a.Pdf" takes the non-PDF
                    // branch. Non-PDF files are wrapped in a print-preview form (openType 0), and
                    // PDFs are returned as a bare url (openType 1).
                    if (!uploadfilename.endsWith("pdf") && !uploadfilename.endsWith("PDF")) {
                        pdfUrl  = UrlService.getImageFullUrl(uploadfilename);
                        logger.info("其他文件类型回单生成的url：" + pdfUrl);
                        String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                        list.add(resultRpcStr);
                    } else {
                        pdfUrl = UrlService.getImageFullUrl(uploadfilename);
                        logger.info("PDF文件类型回单生成的url：" + pdfUrl);
                        ResultRpc resultRpc = new ResultRpc();
                        resultRpc.setOpenType(1);
                        resultRpc.setUrl(pdfUrl);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    }
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);
                    resultRpc.setMsg(getEreceipturlError);
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    list.add(resultRpcStr);
                }
            } else {
                // The id string is parsed to Long for the template lookup, which takes both forms.
                String strReceiptID = receipt.getString("id");
                Long receiptID = Long.valueOf(strReceiptID);
                try {
                    // The map is keyed by template form id. Each key produces its own printPreview
                    // url and payload, so a receipt with two templates contributes two entries.
                    Map<String, List<Long>> templateForm = TmcPrintServiceHelper.getTemplateForm(viewPageId,
                            "bei_elecreceipt", strReceiptID, new Long[]{receiptID});
                    if (templateForm.size() > 0) {
                        for (String templateFormId : templateForm.keySet()) {
                            pdfUrl = TmcPrintServiceHelper.printPreview(viewPageId,
                                    "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                            String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                            list.add(resultRpcStr);
                        }
                    } else {
                        // An empty map means no print template fits, and the result is a message
                        // payload.
                        ResultRpc resultRpc = new ResultRpc();
                        resultRpc.setOpenType(2);
                        resultRpc.setMsg(templateError);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    }
                } catch (Exception e) {
                    // Any failure in the template lookup or the preview is logged and reported as
                    // the get-template error.
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);
                    resultRpc.setMsg(getTemplateError);
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    list.add(resultRpcStr);
                }
            }
        }
        return list;
    }

    /**
     * Sets openType 0 and carries both the url and the serialized form parameters, so the client
     * can either use the url or open the form.
     */
    private ResultRpc getUrlOrOpenForm(String pdfUrl) {
        ResultRpc resultRpc = new ResultRpc();
        resultRpc.setUrl(pdfUrl);
        resultRpc.setOpenType(0);
        FormShowParameter parm = buildParameter(pdfUrl);
        parm.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_0", "tmc-bei-business", new Object[0]));
        resultRpc.setSpStr(FormShowParameter.toJsonString(parm));
        return resultRpc;
    }

    /**
     * Targets the bos_printpreview form in a new main tab and passes the file url as custom
     * parameter "src".
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }
}
