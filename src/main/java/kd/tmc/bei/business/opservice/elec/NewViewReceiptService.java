/*
 * Builds the response for viewing electronic receipts as a list of JSON-serialized ResultRpc
 * entries, each with openType 0 plus a form parameter, 1 plus a URL, or 2 plus a message. getElec
 * loads the receipts by id and passes them to showReceipt, which chooses a route for each receipt.
 * A receipt with fileflag set is previewed through the image URL of its uploaded file, and one
 * without is rendered through each print template found for it. Non-PDF files and template
 * previews are wrapped by getUrlOrOpenForm into a bos_printpreview form parameter. Failures while
 * building a preview are turned into message entries instead of thrown, so each receipt yields at
 * least one entry.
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
import kd.tmc.bei.common.constants.ResultRpc;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.TmcPrintServiceHelper;

/**
 * @Description 联查电子回单
 */
public class NewViewReceiptService {

    private static final Log logger = LogFactory.getLog(NewViewReceiptService.class);

    /**
     * 业务交易单据联查回单
     * @param pks 必填 存放所有需要查询的回单id
     * @return result 必须为：jsonStr 类型为ResultRpc
     */
    public List getElec(String viewPageId,Object[] pks){
        // 获取所有回单对象
        DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt",
                "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password",
                new QFilter[]{new QFilter("id","in",pks)});
        // When no receipt is found, returns a single entry with openType 2 and the URL error text
        // instead of an empty list.
        if(receipts == null || receipts.length==0){
            ResultRpc resultRpc = new ResultRpc();
            resultRpc.setMsg(new BeiBizResource().getGetEreceipturlError());
            resultRpc.setOpenType(2);
            String resultRpcJson = JSON.toJSONString(resultRpc);
            List<String> returnList = new ArrayList<>();
            returnList.add(resultRpcJson);
            return returnList;
        }
        // 实际执行 并返回结果
        List<String> list = showReceipt(viewPageId,receipts);
        return list;
    }

    /**
     * 获取回单地址，构造返回结果
     * @param receipts 电子回单对象
     * @return
     */
    private List<String> showReceipt(String viewPageId,DynamicObject[] receipts) {
        // Reused across iterations; each branch assigns it before reading it.
        String pdfUrl = null;
        //构造返回结果，存放多个回单返回结果
        List<String> list = new ArrayList<>();
        // Loads the three error texts once and reuses them for every failing receipt.
        String getEreceipturlError = new BeiBizResource().getGetEreceipturlError();
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();
        for(DynamicObject receipt : receipts){
            // With fileflag set, the stored uploadfilename is previewed; otherwise the receipt is
            // rendered through print templates.
            if(receipt.getBoolean("fileflag")){
                // 获取回单文件存放地址
                String uploadfilename =  receipt.getString("uploadfilename");
                logger.info("设置tcpUrl:{},fileserverurl:{},username:{},uploadfilename:{}", receipt.getString("tcpurl"),
                        UrlService.getDomainContextUrl(), receipt.getString("username"), uploadfilename);
                try {
                    // The extension check is case sensitive and has no dot: "a.pdf" and "a.PDF"
                    // take the PDF branch, while "a.Pdf" goes to the form preview. A null
                    // uploadfilename throws here and is reported by the catch below.
                    if (!uploadfilename.endsWith("pdf") && !uploadfilename.endsWith("PDF")) {
                        //非pdf： 组装ResultRpc响应对象，返回结果，用于打开表单预览
                        pdfUrl = UrlService.getImageFullUrl(uploadfilename);
                        logger.error("其他文件类型回单生成的url："+pdfUrl);
                        String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                        list.add(resultRpcStr);
                    } else {
                        //PDF文件类型回单生成的url
                        pdfUrl = UrlService.getImageFullUrl(uploadfilename);
                        logger.info("PDF文件类型回单生成的url："+pdfUrl);
                        // 采用返回响应对象，供前端弹个窗
                        ResultRpc resultRpc = new ResultRpc();
                        // PDF files are returned as openType 1 with the bare URL and no form
                        // parameter.
                        resultRpc.setOpenType(1);
                        resultRpc.setUrl(pdfUrl);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    }
                }catch (Exception e){
                    // Any failure while building the URL becomes an openType 2 entry, and the loop
                    // continues with the next receipt.
                    logger.error(e);
                    ResultRpc resultRpc = new ResultRpc();
                    resultRpc.setOpenType(2);//文件预览异常，联查回单提示：获取电子回单的路径错误。
                    resultRpc.setMsg(getEreceipturlError);
                    String resultRpcStr = JSON.toJSONString(resultRpc);
                    list.add(resultRpcStr);
                }

            }else {
                //无回单文件的回单走打印模板展示
                String strReceiptID = receipt.getString("id");
                // The id is used as a string for the template lookup and as a Long for the preview
                // calls.
                Long receiptID = Long.valueOf(strReceiptID);
                try {
                    Map<String, List<Long>> templateForm = TmcPrintServiceHelper.getTemplateForm(viewPageId, "bei_elecreceipt", strReceiptID, new Long[]{receiptID});
                    // Adds one preview entry per template form key, so one receipt can yield
                    // several entries; an empty map gives a single openType 2 entry with the
                    // template error text.
                    if (templateForm.size() > 0) {
                        for (String templateFormId : templateForm.keySet()) {
                            pdfUrl = TmcPrintServiceHelper.printPreview(viewPageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                            String resultRpcStr = JSON.toJSONString(getUrlOrOpenForm(pdfUrl));
                            list.add(resultRpcStr);
                        }
                    } else {
                        ResultRpc resultRpc = new ResultRpc();
                        resultRpc.setOpenType(2);
                        resultRpc.setMsg(templateError);
                        String resultRpcStr = JSON.toJSONString(resultRpc);
                        list.add(resultRpcStr);
                    }
                }catch (Exception e){
                    // A failure in the template lookup or preview gives one openType 2 entry with
                    // the template-fetch error.
                    logger.error(e);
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
     * Wraps a URL as openType 0: the URL itself, plus the serialized form parameter with a
     * localized caption in spStr.
     */
    private ResultRpc getUrlOrOpenForm(String pdfUrl){
        // 采用打开表单预览的方式（原表单预览）
        ResultRpc resultRpc = new ResultRpc();
        resultRpc.setUrl(pdfUrl);
        resultRpc.setOpenType(0);
        // 构建表单参数
        FormShowParameter parm = buildParameter(pdfUrl);
        parm.setCaption(ResManager.loadKDString("联查回单","ViewReceiptService_0",
                "tmc-bei-business", new Object[0]));
        resultRpc.setSpStr(FormShowParameter.toJsonString(parm));

        return resultRpc;
    }

    /**
     * 构建表单参数
     * @param pdfUrl
     * @return
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        // Sets up the bos_printpreview form to open in a new main tab, passing the URL as its src
        // custom parameter.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }
}
