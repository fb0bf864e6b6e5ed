/*
 * Finds the electronic bank receipts (bei_elecreceipt) tied to fund bills, vouchers or receipt
 * ids, and turns them into one merged PDF link, per-bill download links or PNG image paths. The
 * viewing paths query receipts by bank-check flag, receipt number or id. They hand the rows to
 * getPdfUrl, which renders each receipt through its matched print template or loads its uploaded
 * file, and finlyOpenForm merges the collected bytes into a single PDF URL. The id paths run
 * through getReceiptIdByIds, findReceiptIdByQueryScheme and findReceiptIdByids. These map vouchers
 * to source bills, follow BOTP, DAP or field links to fund bills, and match fund bills to receipts
 * by transaction-detail receipt numbers or bank-check flags. The class keeps no mutable state
 * between calls.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.constants.ResultRpc;
import kd.tmc.bei.common.enums.ReceiptQueryTypeEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.graalvm.collections.Pair;

public class ViewReceiptService {
    private static final Log logger = LogFactory.getLog(ViewReceiptService.class);

    /**
     * Field keys read from query rows. BANKCHECKFLAG and RECEIPTNO are also the aliases that
     * getFundBills and the transaction-detail queries give their columns, so those queries and
     * these lookups must keep the same names. USERNAME is only used for logging.
     */
    private static final String USERNAME = "username";
    private static final String BANKCHECKFLAG = "bankcheckflag";
    private static final String RECEIPTNO = "receiptno";

    /**
     * 查联电子回单服务接口
     * @param viewPageId 当前页面ID
     * @param bankcheckflags 入参参数（银行对账标识码）
     * @return List<String> 包含结果JSON的列表
     * 1）查询电子回单
     * 2) 根据对账标识码查询电子回单
     */
    @Deprecated
    public List<String> getElec(String viewPageId, Object[] bankcheckflags) {
        logger.info("联查电子回单开始");
        // Flags start as an empty set, so null or empty input still builds the query below, just
        // with an empty "in" list. EmptyUtil.isNoEmpty drops blank entries, and collecting to a
        // set removes duplicates.
        Set<Object> flags = new HashSet<>();
        if (bankcheckflags != null && bankcheckflags.length > 0) {
            logger.info("viewPageId:" + viewPageId + ", 对账标识码:" + Arrays.asList(bankcheckflags));
            flags = Arrays.stream(bankcheckflags).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        }
        logger.info("根据对账标识码查询电子回单");
        // The selected fields are what getPdfUrl reads from each row: id, fileflag, fileserverurl
        // and the upload-file fields used to find the stored receipt file.
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password,matchdetailentry,matchdetailentry.id,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,bank.bank_cate bankcate", new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", flags)});

        ResultRpc result;
        // The result is chosen in a fixed order: a built URL wins, then the joined messages
        // getPdfUrl collected, then the generic "cannot get receipt URL" message. The same message
        // is used when no receipt matched.
        if (receipts != null && !receipts.isEmpty()) {
            List<String> errMsgList = new ArrayList<>();
            String pdfUrl = getPdfUrl(viewPageId, receipts, errMsgList);
            if (pdfUrl != null) {
                result = new ResultRpc();
                result.setUrl(pdfUrl);
                // 打开方式 - 跳转
                result.setOpenType(0);
            } else if (!errMsgList.isEmpty()) {
                logger.info("生成PDF有错误信息:" + errMsgList);
                result = genErrResult(String.join(",", errMsgList));
            } else {
                result = genErrResult(new BeiBizResource().getGetEreceipturlError());
            }
        } else {
            logger.info("未查询到电子回单");
            result = genErrResult(new BeiBizResource().getGetEreceipturlError());
        }
        List<String> resultList = new ArrayList<>();
        // The caller always receives a one-element list that holds the serialized ResultRpc,
        // whether it carries a URL or an error message.
        resultList.add(JSON.toJSONString(result));
        return resultList;
    }

    /**
     * 查联电子回单服务接口
     * @param viewPageId 当前页面ID
     * @param receiptnos 入参参数（电子回单号）
     * @return List<String> 包含结果JSON的列表
     * 1）查询电子回单
     * 2) 根据电子回单号查询电子回单
     */
    public List<String> getElecByReceiptno(String viewPageId, Object[] receiptnos) {
        logger.info("联查电子回单开始");
        if (receiptnos != null && receiptnos.length > 0) {
            logger.info("viewPageId:" + viewPageId + ", 电子回单号:" + Arrays.asList(receiptnos));
        }
        logger.info("根据电子回单号查询电子回单");
        // Unlike getElec, the receipt numbers go into the filter as given: blank entries are not
        // dropped and null input is not replaced by an empty set. The rest of the flow matches
        // getElec.
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,bank.bank_cate bankcate", new QFilter[]{new QFilter(RECEIPTNO, "in", receiptnos)});

        ResultRpc result;
        if (receipts != null && !receipts.isEmpty()) {
            List<String> errMsgList = new ArrayList<>();
            String pdfUrl = getPdfUrl(viewPageId, receipts, errMsgList);
            if (pdfUrl != null) {
                result = new ResultRpc();
                result.setUrl(pdfUrl);
                // 打开方式 - 跳转
                result.setOpenType(0);
            } else if (!errMsgList.isEmpty()) {
                logger.info("生成PDF有错误信息:" + errMsgList);
                result = genErrResult(String.join(",", errMsgList));
            } else {
                result = genErrResult(new BeiBizResource().getGetEreceipturlError());
            }
        } else {
            logger.info("未查询到电子回单");
            result = genErrResult(new BeiBizResource().getGetEreceipturlError());
        }
        List<String> resultList = new ArrayList<>();
        resultList.add(JSON.toJSONString(result));
        return resultList;
    }

    /**
     * <p>
     * 方法功能描述：凭证联查回单服务接口
     *
     * @param billType 源单单据类型
     * @param billIds 源单单据id
     * @return 回单id
     */
    public Map<Long, Set<Long>> getReceiptIdByIds(String billType, Set<Long> billIds) {
        // Empty or missing input fails fast with a business exception instead of returning an
        // empty map.
        if (billIds == null || EmptyUtil.isEmpty(billType) || billIds.isEmpty()) {
            logger.warn(billType + " 联查单据参数为空。");
            throw new KDBizException(ResManager.loadKDString("联查单据参数为空，请检查。", "ViewReceiptService_5", "tmc-bei-business", new Object[0]));
        }
        // Keys are the ids the caller passed: source bill ids, or voucher ids once the voucher
        // regrouping at the end has run. Values are receipt ids.
        Map<Long, Set<Long>> returnData = new HashMap<>(billIds.size());
        logger.info("开始电子回单联查服务 billType: " + billType + " billCount: " + billIds.size());
        // 过滤关联非业务单据，返回空集合
        if (billType.startsWith("bos_")) {
            logger.warn(billType + "非业务单据联查。");
            return returnData;
        }
        // Each pair holds a source bill id on the left and the voucher it came from on the right.
        // It is used at the end to move results from source-bill keys to voucher keys.
        List<Pair<Long, Long>> voucherIdPairs = new ArrayList<>(10);
        // 凭证联查
        if (SourceBillTypeEnum.VOUCHER.getValue().equals(billType)) {
            // The voucher path swaps the voucher ids for their source bill ids and then runs the
            // same lookup as for an ordinary bill type.
            DynamicObjectCollection vouchers = QueryServiceHelper.query(billType, "id, sourcebilltype.number, sourcebill", new QFilter[]{new QFilter("id", "in", billIds)});
            if (!EmptyUtil.isNoEmpty(vouchers)) {
                logger.warn("凭证联查电子回单失败 凭证查询结果为空");
                return returnData;
            }
            Set<String> sourceBillSet = vouchers.stream().map(v -> v.getString("sourcebilltype.number")).collect(Collectors.toSet());
            // All selected vouchers must share one source bill type, because the rest of the
            // method runs under a single billType. For example, two vouchers whose sources are
            // types A and B give a set of size 2, and the method returns an empty map.
            if (sourceBillSet.size() != 1) {
                logger.warn("凭证联查电子回单失败 所选凭证的直接来源包含多种源单类型" + sourceBillSet);
                return returnData;
            }
            // The caller's billIds set is cleared and refilled with source bill ids, so the caller
            // sees the mutated set after this call.
            billIds.clear();
            String sourceBillType = sourceBillSet.iterator().next();
            billType = sourceBillType;
            logger.info("凭证联查电子回单 凭证源单类型 " + sourceBillType);
            for (DynamicObject voucher : vouchers) {
                Long voucherId = voucher.getLong("id");
                Long sourceBillId = voucher.getLong("sourcebill");
                // 凭证从DAP来源，通过 DAP 关系联查来源单据，继续查询回单
                Set<Long> dapSourceBillIds = getDapSourceBillIds(voucherId);
                if (!EmptyUtil.isEmpty(dapSourceBillIds)) {
                    billIds.addAll(dapSourceBillIds);
                    for (Long dapSourceBillId : dapSourceBillIds) {
                        voucherIdPairs.add(Pair.create(dapSourceBillId, voucherId));
                    }
                } else if (!EmptyUtil.isEmpty(sourceBillId)) {
                    // 凭证通过botp 来源，通过botp 关系联查来源单据，继续查询回单
                    billIds.add(sourceBillId);
                    voucherIdPairs.add(Pair.create(sourceBillId, voucherId));
                }
            }
            if (billIds.isEmpty()) {
                logger.warn("凭证联查电子回单失败 凭证源单信息为空");
                return returnData;
            }
        }
        // Lists the numbers of the enabled fund bill types. The voucher type is removed so that a
        // voucher is never treated as a fund bill target below.
        List<String> fundBillTypes = QueryServiceHelper.query("bei_fundbilltype", "id, number", new QFilter[]{new QFilter("enable", "=", "1")})
                .stream()
                .map(o -> o.getString("number"))
                .collect(Collectors.toList());
        fundBillTypes.remove(SourceBillTypeEnum.VOUCHER.getValue());
        // 凭证联查中 非资金收付单据 botp 查询
        if(!fundBillTypes.contains(billType)) {
            for (Long billId : billIds) {
                // Queried per bill rather than for the whole set, so each result can be stored
                // under that bill's own id.
                Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills(billType, new Long[]{billId});
                for (Map.Entry<String, HashSet<Long>> setEntry : targetBillMap.entrySet()) {
                    String billFormId = setEntry.getKey();
                    if (!fundBillTypes.contains(billFormId)) {continue;}
                    logger.info("BOTP " + billType + "->" + billFormId + " 资金收付单据联查回单");
                    // findReceiptIdByids answers per downstream fund bill. Those sets are
                    // flattened into one receipt set for the upstream bill.
                    Map<Long, Set<Long>> receiptIds = findReceiptIdByids(billFormId, setEntry.getValue());
                    if (!receiptIds.isEmpty()) {
                        Set<Long> receipts = receiptIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        returnData.put(billId, receipts);
                        logger.info("" + billType + billId + " 联查电子回单结果: " + receipts);
                    } else {
                        logger.warn(billType + billId + "单据下游收付款单未关联电子回单");
                    }
                    // Adds a marker key to the BOTP result map. The check after the loop reads it
                    // to tell a matched bill from one that needs the query-scheme fallback. Adding
                    // the key right before break keeps the entry iteration from continuing over
                    // the changed map.
                    targetBillMap.put("found", setEntry.getValue());
                    break;
                }
                // The fallback runs for this bill only and adds its result to returnData.
                if (!targetBillMap.containsKey("found")) {
                    try {
                        logger.info("查询电子回单联查方案" + billType);
                        // A missing scheme or an empty filtered result raises KDBizException. It
                        // is logged and swallowed, so one unmatched bill does not stop the others.
                        returnData.putAll(findReceiptIdByQueryScheme(billType, Collections.singleton(billId)));
                        logger.info(billType + "联查方案查询回单结果: " + returnData);
                    } catch (KDBizException e) {
                        logger.warn(e.getMessage());
                    }
                }
            }
        } else {
            // Fund bill types are matched to receipts directly, for the whole id set at once.
            returnData = findReceiptIdByids(billType, billIds);
            logger.info("资金收付单据联查回单结果 " + returnData);
        }
        if (returnData.isEmpty()) {
            logger.warn("暂无关联的电子回单 sourceBill: " + billType);
            return returnData;
        }
        // 将源单关联的回单归到对应凭证下
        if (!voucherIdPairs.isEmpty()) {
            for (Pair<Long, Long> voucherIdPair : voucherIdPairs) {
                if (returnData.containsKey(voucherIdPair.getLeft())) {
                    if (returnData.containsKey(voucherIdPair.getRight())) {
                        Set<Long> receiptIdSet = returnData.get(voucherIdPair.getRight());
                        // Guards against a null value stored under the voucher key. The set
                        // already in the map is extended in place before being put back.
                        if(receiptIdSet != null) {
                            receiptIdSet.addAll(returnData.get(voucherIdPair.getLeft()));
                            returnData.put(voucherIdPair.getRight(), receiptIdSet);
                        }
                    } else {
                        returnData.put(voucherIdPair.getRight(), returnData.get(voucherIdPair.getLeft()));
                    }
                    returnData.remove(voucherIdPair.getLeft());
                }
            }
        }
        return returnData;
    }

    /**
     * <p>
     * 方法功能描述：生成错误结果
     *
     * @param msg msg
     * @return ResultRpc
     */
    private ResultRpc genErrResult(String msg) {
        ResultRpc resultRpc = new ResultRpc();
        resultRpc.setMsg(msg);
        // 提示 - 错误
        resultRpc.setOpenType(2);
        return resultRpc;
    }

    public String getReceiptPdfUrl(String pageId, Object[] pks) {
        List<Long> pkList = new ArrayList<>(10);
        for (Object pk : pks) {
            // Each key is parsed from its string form, so a key that is not numeric throws
            // NumberFormatException before any query runs.
            pkList.add(Long.valueOf(pk.toString()));
        }
        // Positions start at the list size rather than zero; only their relative order is used.
        // For example, pks [7, 3] give {7:2, 3:3}. A repeated pk keeps the position of its last
        // occurrence.
        AtomicInteger sort = new AtomicInteger();
        sort.set(pkList.size());
        Map<Long, Integer> sortMap = new HashMap<>(16);
        pkList.forEach(e -> sortMap.put(e, sort.getAndIncrement()));
        DynamicObjectCollection receipts = QueryServiceHelper
                .query("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password,bank.bank_cate bankcate", new QFilter[]{new QFilter("id", "in", pkList)});
        if (receipts == null || receipts.isEmpty()) {
            return "";
        }
        // The query returns rows in database order. Re-sorting by sortMap restores the caller's
        // order, and that order decides the page order of the merged PDF.
        receipts = receipts.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id")))).collect(Collectors.toCollection(DynamicObjectCollection::new));
        List<String> errList = new ArrayList<>(4);
        String pdfUrl = getPdfUrl(pageId, receipts, errList);
        // Errors are only logged. The caller gets the URL, which may be null when nothing was
        // rendered, or "" when no receipt was found.
        if (!errList.isEmpty()) {
            logger.error(errList.toString());
        }
        return pdfUrl;
    }

    public void openReceiptById(IFormView view, Object[] pks) {
        List<Long> pkList = new ArrayList<>(10);
        // Null or empty input is logged and ignored, so no notification reaches the user.
        if (pks == null || pks.length == 0) {
            logger.warn("receiptid is empty.");
            return;
        }
        for (Object pk : pks) {
            pkList.add(Long.valueOf(pk.toString()));
        }
        AtomicInteger sort = new AtomicInteger();
        sort.set(pkList.size());
        Map<Long, Integer> sortMap = new HashMap<>(16);
        // Same ordering scheme as getReceiptPdfUrl, so the opened PDF follows the order of the ids
        // passed in.
        pkList.forEach(e -> sortMap.put(e, sort.getAndIncrement()));
        DynamicObjectCollection receipts = QueryServiceHelper
                .query("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,fileserverurl,tcpurl,uploadfilename,username,password,bank.bank_cate bankcate", new QFilter[]{new QFilter("id", "in", pkList)});
        if (receipts == null || receipts.isEmpty()) {
            return;
        }
        receipts = receipts.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id")))).collect(Collectors.toCollection(DynamicObjectCollection::new));
        showReceipt(view, receipts);
    }

    /**
     * Any collected error wins: the error notification is shown and the PDF is not opened, even
     * when a URL was built.
     */
    private void showReceipt(IFormView view, DynamicObjectCollection receipts) {
        List<String> errMsgList = new ArrayList<>();
        String pdfUrl = getPdfUrl(view.getPageId(), receipts, errMsgList);
        if (!errMsgList.isEmpty()) {
            view.showErrorNotification(String.join(",", errMsgList));
        } else if (pdfUrl != null) {
            openForm(view, pdfUrl);
        }
    }

    /**
     * Renders each receipt and appends its PDF or image bytes to resList in receipt order, then
     * merges them into one temporary PDF URL. Problems are added to errMsgList instead of being
     * thrown, so one bad receipt does not stop the rest.
     */
    private String getPdfUrl(String pageId, DynamicObjectCollection receipts, List<String> errMsgList) {
        List<String> listPdf = new ArrayList<>(10);
        List<byte[]> resList = new ArrayList<>(10);
        String getEreceipturlError = new BeiBizResource().getGetEreceipturlError();
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();
        logger.info("ViewReceiptService.getPdfUrl receipts.size=" + receipts.size());
        // More than 1000 receipts are refused with a message and a null URL before any template
        // matching or file loading starts.
        if (receipts.size() > 1000) {
            errMsgList.add(ResManager.loadKDString("请求打印电子回单数量超过1000条，请分批处理。", "ViewReceiptService_6", "tmc-bei-business", new Object[0]));
            return null;
        }
        Set<Long> pkIds = receipts.stream().map(receipt -> {
            return receipt.getLong("id");
        }).collect(Collectors.toSet());
        // Template matching runs once for all receipts in list-view mode, keyed by receipt id. The
        // entry under the empty key is removed so the emptiness check below depends only on the
        // other keys.
        Map<Object, Set<MatcherTpl>> receiptTemplate = ReceiptPrintHelper.getMatchReceiptTemplate("bei", "bei_elecreceipt", pkIds, ViewType.LIST, pageId);
        receiptTemplate.remove("");
        long timeMillis = System.currentTimeMillis();
        for (DynamicObject receipt : receipts) {
            String url;
            Long receiptID = receipt.getLong("id");
            try {
                logger.info("ViewReceiptService templateForm.size=" + receiptTemplate.size());
                // The check is on the whole map. When nothing matched, each receipt adds the same
                // template error, so three receipts give three identical messages.
                if (receiptTemplate.isEmpty()) {
                    errMsgList.add(templateError);
                } else {
                    // If the map has no set for this receipt id, iterating over null throws, and
                    // the generic catch below records the get-template error for this receipt.
                    for (MatcherTpl template : receiptTemplate.get(receiptID)) {
                        String templateId = template.getTplId();
                        logger.info("ViewReceiptService templateForm.keySet=" + templateId);
                        String templateFormId = "";
                        // The template's form number is looked up only for a non-empty template
                        // id; otherwise createPdfUrl gets "".
                        if (EmptyUtil.isNoEmpty(templateId)) {
                            templateFormId = MetadataDao.getNumberById(templateId);
                            logger.info("ViewReceiptService templateFormId=" + templateFormId);
                        }
                        // A non-empty URL selects the path where the receipt either has a stored
                        // file or is printed straight from the URL. An empty URL falls through to
                        // the new print engine further down.
                        url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
                        logger.info("ViewReceiptService url4old=" + url);
                        if (StringUtils.isNotEmpty(url)) {
                            // A receipt backed by a stored file contributes that file's bytes
                            // instead of the template output. The continue moves to this receipt's
                            // next template, so the file is loaded once per matched template.
                            if (receipt.getBoolean("fileflag")) {
                                logger.info("设置username-------" + receipt.getString("username"));
                                String uploadFileName = ReceiptPrintHelper.getRealUploadUrl(receipt);
                                // A blank file name records the error but does not stop the branch
                                // below. Any exception there is caught and adds the same message
                                // again.
                                if (StringUtils.isBlank(uploadFileName)) {
                                    errMsgList.add(getEreceipturlError);
                                }
                                String fileServerUrl = receipt.getString("fileserverurl");
                                try {
                                    // A receipt with an image-server address is fetched as an
                                    // image stream using the first enabled image configuration row
                                    // and the current user's phone, then converted to PDF pages in
                                    // resList.
                                    if (!EmptyUtil.isEmpty(fileServerUrl)) {
                                        ScanSystemFactory.getScanService();
                                        Long userId = RequestContext.get().getCurrUserId();
                                        DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
                                        DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
                                        InputStream image = ScanServiceImpl.getImage(configObj.get(0).getString("clientid"), configObj.get(0).getString("clientsecret"), configObj.get(0).getString("imageurl"), userObj.get(0).getString("phone"), fileServerUrl);
                                        ReceiptPrintHelper.imageConvertPdf("", resList, image);
                                    } else if (!uploadFileName.endsWith("pdf") && !uploadFileName.endsWith("PDF")) {
                                        if (uploadFileName.endsWith("ofd") || uploadFileName.endsWith("OFD")) {
                                            logger.info("ofdReceipt url：" + uploadFileName);
                                            byte[] bytes = OfdConvertUtil.convertToPdfNew(BeiHelper.getPdfPutStream(uploadFileName, "old"));
                                            resList.add(bytes);
                                        } else {
                                            logger.info("fileReceipt url：" + uploadFileName);
                                            ReceiptPrintHelper.imageConvertPdf(uploadFileName, resList, (InputStream) null);
                                        }
                                    } else {
                                        logger.info("pdfReceipt url：" + uploadFileName);
                                        // PDF files are read through the helper overload that
                                        // takes resList directly.
                                        BeiHelper.getPdfPutStream(uploadFileName, resList);
                                    }
                                } catch (Exception e) {
                                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                                    errMsgList.add(getEreceipturlError);
                                }
                                continue;
                            }
                            // A receipt without a stored file whose template produced a URL ends
                            // the whole method with that URL. Bytes gathered for earlier receipts
                            // are not merged. For example, receipts [A with file, B without]
                            // return B's print URL.
                            return url;
                        }
                        // The new print engine returns attachments. Each attachment's file is read
                        // and appended, so one template can add several PDFs.
                        PrtAttach attach = ReceiptPrintHelper.doNewPrint(pageId, "bei_elecreceipt", templateId, receipt.get("id"));
                        if (Objects.nonNull(attach)) {
                            List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
                            for (PrtAttach.AttachDetail detail : attachDetail) {
                                byte[] pdfPutStream = BeiHelper.getPdfPutStream(detail.getFilePath(), "new");
                                resList.add(pdfPutStream);
                            }
                        }
                    }
                    logger.info("ViewReceiptService listPdf = " + listPdf + " resList.size = " + resList.size());
                }
            } catch (KDBizException k) {
                // Business exceptions keep their own message. Any other failure is logged and
                // reported with the generic template error.
                errMsgList.add(k.getMessage());
            } catch (Exception e) {
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                errMsgList.add(getTemplateError);
            }
        }
        // Temp-cache files named in listPdf are appended after the rendered receipts.
        readTemplate(listPdf, resList);
        String pdfUrl = null;
        try {
            // A merge failure becomes the PDF-processing error message and leaves pdfUrl null, so
            // callers fall back to showing errors.
            pdfUrl = finlyOpenForm(resList);
        } catch (Exception e) {
            logger.error("mergeMultiPdf Fail：", ExceptionUtils.getExceptionStackTraceMessage(e));
            errMsgList.add(new BeiBizResource().dealPdfError());
        }
        logger.info("printTimeCost: " + (System.currentTimeMillis() - timeMillis) + " generatePdfUrl: " + pdfUrl);
        return pdfUrl;
    }

    /**
     * Reads each named temp-cache file fully into memory and appends the bytes to resList. A file
     * that fails with IOException is logged and skipped, and the rest are still read.
     */
    private void readTemplate(List<String> listPdf, List<byte[]> resList) {
        if (listPdf != null && !listPdf.isEmpty()) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            for (String string : listPdf) {
                try {
                    InputStream ins = tempFileCache.getInputStream(string);
                    // The buffer and the target length both come from available() at open time.
                    // The loop then keeps reading until that many bytes arrive or the stream ends.
                    byte[] bytes = new byte[ins.available()];
                    int bytesRead = 0;
                    int bytesToRead = ins.available();
                    while (bytesRead < bytesToRead) {
                        int result = ins.read(bytes, bytesRead, (bytesToRead - bytesRead));
                        bytesRead += result;
                        if (result == -1) {
                            break;
                        }
                    }
                    resList.add(bytes);
                    ins.close();
                } catch (IOException e) {
                    logger.info("IO流失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    /**
     * Turns the collected documents into one downloadable PDF URL. Empty input gives null, one
     * document is used as is, and two or more are merged first.
     */
    private String finlyOpenForm(List<byte[]> resList) {
        if (!resList.isEmpty()) {
            byte[] mergeMultiPdf;
            if (resList.size() > 1) {
                try {
                    mergeMultiPdf = ReceiptPrintHelper.mergeMultiPdf(resList);
                } catch (Exception e) {
                    // Merge errors are rethrown as KDBizException with the stack trace text;
                    // getPdfUrl catches them and records a PDF error.
                    throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            } else {
                mergeMultiPdf = resList.get(0);
            }
            NotePrintService notePrintService = new NotePrintService();
            LocaleString localeString = new LocaleString("receipt");
            return notePrintService.createPdfUrl(localeString, mergeMultiPdf);
        }
        return null;
    }

    /**
     * Records a check entry for the temporary PDF in the distributed cache, then shows the PDF
     * either as a direct URL or in a print-preview tab.
     */
    private void openForm(IFormView view, String pdfUrl) {
        IFormView mainView = view.getMainView();
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        // The cache key is built from the id parameter of the PDF URL, so the entry is tied to
        // that one temp file.
        String tempFileId = UrlUtil.getParam(pdfUrl, "id");
        String appId = view.getFormShowParameter().getAppId();
        String entityNum = view.getEntityId();
        // In a list view the entity comes from the list control's model rather than from the view
        // itself.
        if (view instanceof IListView) {
            BillList list = (BillList)view.getControl("billlistap");
            entityNum = list.getListModel().getEntityId();
        }
        HashMap<String, Object> refEntityMap = new HashMap<>(4);
        refEntityMap.put("entityNum", entityNum);
        refEntityMap.put("appId", EmptyUtil.isEmpty(appId) ? "bei" : appId);
        refEntityMap.put("billPkId", view.getModel().getDataEntity().getPkValue());
        // Written before the PDF is opened and kept for 7200 seconds (two hours). The value holds
        // the entity number, the app id (defaulting to "bei") and the current data entity's
        // primary key.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
        // Without a main view the URL is opened directly. Otherwise the preview form is shown
        // through the parent page, and sendFormAction pushes that parent's pending actions to the
        // client.
        if (mainView == null) {
            view.openUrl(pdfUrl);
        } else {
            FormShowParameter parm = buildParameter(pdfUrl);
            parm.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_0", "tmc-bei-business", new Object[0]));
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            parentView.showForm(parm);
            view.sendFormAction(parentView);
        }
    }

    /**
     * The preview form gets the PDF location through the custom parameter "src" and opens as a new
     * main tab.
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }

    /**
     * 查联电子回单服务接口
     * @param viewPageId 当前页面ID
     * @param billType 源单
     * @param ids 源单id
     * @return 源单id与回单url的映射
     * 1）查电子回单
     * 2）处理对账标识码
     * 3) getPdfUrl
     * 4) 返回data
     */
    public Map<Long, List<String>> findReceiptUrlByIds(String viewPageId, String billType, Set<Long> ids) {
        // Keys are fund bill ids and values are receipt links; a bill with no matching receipt
        // gets no key.
        Map<Long, List<String>> returnData = new HashMap<>(16);
        // Pay bill variants (synonym, cash, DCEP) are read as the main pay bill type, and the IFM
        // receipt bill as the main receipt bill type. Any other type is used unchanged.
        if (!SourceBillTypeEnum.PAYBILL_SYNONYM.getValue().equals(billType) && !SourceBillTypeEnum.PAYBILL_CASH.getValue().equals(billType) && !SourceBillTypeEnum.PAYBILL_DCEP.getValue().equals(billType)) {
            if (SourceBillTypeEnum.RECBILLIFM.getValue().equals(billType)) {
                billType = SourceBillTypeEnum.RECBILL.getValue();
            }
        } else {
            billType = SourceBillTypeEnum.PAYBILL.getValue();
        }
        DynamicObjectCollection bills = getFundBills(billType, ids);
        List<DynamicObject> billsListBankCheck = new ArrayList<>(10);
        Set<Long> detailIds = new HashSet<>(10);
        for (DynamicObject bill : bills) {
            // Bills linked through BOTP to bank transaction details are matched by those details'
            // receipt numbers. Bills without such links fall back to their bank-check flags.
            Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
            if (idsSet.isEmpty()) {
                billsListBankCheck.add(bill);
                continue;
            }
            detailIds.addAll(idsSet);
        }
        // Collects the receipt numbers held on the linked transaction details' match entries.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,company,accountbank,currency,matchreceiptentry.e_receiptno receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
        List<String> receiptNos = details.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
        receiptNos = receiptNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        List<String> bankCheckFlags0 = billsListBankCheck.stream().map(bill -> bill.getString(BANKCHECKFLAG)).collect(Collectors.toList());
        List<String> bankCheckFlags = new ArrayList<>(bankCheckFlags0.size());
        // Null flags are skipped, as in the sibling loop in findReceiptIdByids.
        for (String str1 : bankCheckFlags0) {
            if (str1 == null) {
                continue;
            }
            // One field can hold several flags joined by commas, for example "F1,F2", which is
            // split into "F1" and "F2".
            if (str1.contains(",")) {
                String[] split = str1.split(",");
                Collections.addAll(bankCheckFlags, split);
            } else {
                bankCheckFlags.add(str1);
            }
        }
        // Splitting can yield blank pieces, for example "F1,,F2" gives an empty middle element, so
        // blanks are removed before the query.
        bankCheckFlags = bankCheckFlags.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // One query finds receipts by either key: a match-entry flag in the flag list or a receipt
        // number in the number list.
        DynamicObjectCollection query = QueryServiceHelper.query("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno,fileserverurl,tcpurl,uploadfilename,username,password,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,bank.bank_cate bankcate", new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags).or(new QFilter("receiptno", "in", receiptNos))});
        DynamicObject[] receipts = (DynamicObject[])query.toArray(new DynamicObject[0]);
        List<String> errMsgList = new ArrayList<>();
        // The overload fills returnData with each bill's URLs; the error messages it collects stay
        // inside this method.
        getPdfUrl(viewPageId, receipts, errMsgList, bills, returnData, billType);
        return returnData;
    }

    /**
     * 查询源单据关联的回单ID
     * @param billType 单据编码
     * @param ids 单据主键集合
     * @return 返回电子回单id
     * 1）查询对账标识码
     * 2）根据对账标识码和回单号查询电子回单
     * 3）处理query数据
     */
    public Map<Long, Set<Long>> findReceiptIdByids(String billType, Set<Long> ids) {
        // Same type normalisation as findReceiptUrlByIds, so pay bill variants are looked up under
        // the main pay bill type and the IFM receipt bill under the main receipt bill type.
        if (!SourceBillTypeEnum.PAYBILL_SYNONYM.getValue().equals(billType) && !SourceBillTypeEnum.PAYBILL_CASH.getValue().equals(billType) && !SourceBillTypeEnum.PAYBILL_DCEP.getValue().equals(billType)) {
            if (SourceBillTypeEnum.RECBILLIFM.getValue().equals(billType)) {
                billType = SourceBillTypeEnum.RECBILL.getValue();
            }
        } else {
            billType = SourceBillTypeEnum.PAYBILL.getValue();
        }
        logger.info("findReceiptIdByids 开始联查电子回单 billType: " + billType + " billCount: " + ids.size() + " billIds: " + ids);

        /**
         * 下面方法getFundBills query出来的数据结构各不相同
         * 封装数据也从query出来的数据做处理
         */
        DynamicObjectCollection bills = getFundBills(billType, ids);
        Map<Long, Set<Long>> returnData = new HashMap<>(bills.size());
        List<DynamicObject> billsListBankCheck = new ArrayList<>(10);
        Set<Long> detailIds = new HashSet<>(10);
        // Records each bill's linked detail ids, including empty sets. The second pass uses it to
        // choose between receipt-number and flag matching.
        Map<Long, Set<Long>> detailMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
            detailMap.put(bill.getLong("id"), idsSet);
            if (idsSet.isEmpty()) {
                billsListBankCheck.add(bill);
            } else {
                detailIds.addAll(idsSet);
            }
        }
        logger.info("findReceiptIdByids detailIdCount: " + detailIds.size() + " detailIds: " + detailIds);
        // Only the aliased receipt number of each linked detail is used from this query.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,accountbank,matchreceiptentry.e_receiptno receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
        List<String> receiptNos = details.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
        receiptNos = receiptNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        /**
         * 取出对账标识码
         */
        List<String> bankCheckFlags0 = billsListBankCheck.stream().map(bill -> bill.getString(BANKCHECKFLAG)).collect(Collectors.toList());
        List<String> bankCheckFlags = new ArrayList<>(bankCheckFlags0.size());
        /**
         * 处理查询出来的对账标识码
         */
        for (String str : bankCheckFlags0) {
            if(str == null){
                continue;
            }
            if (str.contains(",")) {
                String[] split = str.split(",");
                Collections.addAll(bankCheckFlags, split);
            } else {
                bankCheckFlags.add(str);
            }
        }
        bankCheckFlags = bankCheckFlags.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        logger.info("findReceiptIdByids billsListBankCheckCount: " + billsListBankCheck.size()
                + " bankCheckFlagCount: " + bankCheckFlags.size() + "bankcheckFlags: " + bankCheckFlags);
        // Receipts from both queries are pooled in one set, and each bill's matching below filters
        // this pool instead of querying again.
        Set<DynamicObject> receipts = new HashSet<>(bankCheckFlags.size() + receiptNos.size());
        String selectFields = "id,bankcheckflag,receiptno,uploadfilename,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag";
        DynamicObjectCollection receiptsByBankCheckFlag = QueryServiceHelper.query("bei_elecreceipt", selectFields, new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags)});
        DynamicObjectCollection receiptsByReceiptno = QueryServiceHelper.query("bei_elecreceipt", selectFields, new QFilter[]{new QFilter("receiptno", "in", receiptNos)});
        receipts.addAll(receiptsByBankCheckFlag);
        receipts.addAll(receiptsByReceiptno);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            String bankCheckFlag = bill.getString(BANKCHECKFLAG);
            // A null flag becomes "", so the split gives one empty element instead of failing.
            if (bankCheckFlag == null) {
                bankCheckFlag = "";
            }
            Set<String> splitBankCheckFlag = new HashSet<>(4);
            String[] split = bankCheckFlag.split(",");
            splitBankCheckFlag.addAll(Arrays.asList(split));
            logger.info("findReceiptIdByids billId: " + bill.getLong("id") + " bankCheckFlags: " + splitBankCheckFlag);
            Set<Long> idsSet = detailMap.get(bill.getLong("id"));
            // Bills without linked details match receipts whose match-entry flag is one of the
            // bill's own flags.
            if (EmptyUtil.isEmpty(idsSet)) {
                Set<Long> collectSet = receipts.stream().filter(receipt -> splitBankCheckFlag.contains(receipt.getString("matchdetailentry.e_bankcheckflag"))).map(receipt -> receipt.getLong("id")).collect(Collectors.toSet());
                // getOrDefault lets a bill id that appears on more than one row collect the
                // receipts matched on every row instead of keeping only the last.
                Set<Long> receiptIdSet = returnData.getOrDefault(billId, new HashSet<>(splitBankCheckFlag.size()));
                receiptIdSet.addAll(collectSet);
                returnData.put(billId, receiptIdSet);
            } else {
                // Bills with linked details match receipts by the receipt numbers on those
                // details, re-read per bill through getDetails.
                DynamicObjectCollection detailsTemp = getDetails(idsSet);
                Set<String> receiptno = detailsTemp.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toSet());
                Set<Long> collectSet = receipts.stream().filter(receipt -> receiptno.contains(receipt.getString(RECEIPTNO))).map(receipt -> receipt.getLong("id")).collect(Collectors.toSet());
                returnData.put(bill.getLong("id"), collectSet);
            }
            // Only the normalised pay and receipt bill types also collect receipts found through
            // the inter-bank service. isPay is true for the pay bill type.
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(billType) || SourceBillTypeEnum.RECBILL.getValue().equals(billType)) {
                Set<Long> interBankReceipts = getInterBankReceipts(bill, SourceBillTypeEnum.PAYBILL.getValue().equals(billType));
                if (!interBankReceipts.isEmpty()) {
                    // Inter-bank receipts are added to what matching already found for the bill,
                    // not put in its place.
                    if(returnData.containsKey(billId)) {
                        Set<Long> idSet = returnData.get(billId);
                        idSet.addAll(interBankReceipts);
                        returnData.put(billId, idSet);
                    } else {
                        returnData.put(billId, interBankReceipts);
                    }
                    logger.info("fundBill: " + billType + bill.getLong("id") + " getInterBankReceipts: " + interBankReceipts);
                }
            }
        }
        return returnData;
    }

    /**
     * <p>
     * 根据联查方案查找目标单据
     * @param billType 源单类型
     * @param billIds 源单单据id
     * @return  返回数据结果集合 key:源单id value:电子回单id
     */
    public Map<Long, Set<Long>> findReceiptIdByQueryScheme(String billType, Set<Long> billIds) {
        // Looks up the cached receipt query scheme whose source bill type equals billType. A
        // missing scheme raises a business exception that tells the user where to configure one.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("bei_receiptqueryscheme", new QFilter[]{new QFilter("sourcebill", "=", billType)});
        if (EmptyUtil.isEmpty(scheme)) {
            String warns = String.format(ResManager.loadKDString("源单类型%s暂无电子回单联查方案，请在【银企互联】->【基础设置】->【电子回单联查方案】中设置。", "ViewReceiptService_1", "tmc-bei-business", new Object[0]), billType);
            throw new KDBizException(warns);
        } else {
            // The queryfilter field only decides whether this step runs; the filter itself is
            // built from filtercondition. When that is blank, only the id restriction is applied.
            if (!scheme.getString("queryfilter").isEmpty()) {
                QFilter qFilter = loadQueryFilter(scheme.getString("filtercondition"), billType);
                if (qFilter != null) {
                    qFilter.and("id", "in", billIds);
                } else {
                    qFilter = new QFilter("id", "in", billIds);
                }
                DynamicObjectCollection bills = QueryServiceHelper.query(billType, "id", new QFilter[]{qFilter});
                // If no bill passes the scheme's source filter, a business exception naming the
                // scheme is raised.
                if (bills.isEmpty()) {
                    String warns = String.format(ResManager.loadKDString("没有满足当前电子回单联查方案%s源单查询条件的单据。", "ViewReceiptService_2", "tmc-bei-business", new Object[0]), scheme.getString("name"));
                    throw new KDBizException(warns);
                }
                // Keeps the caller's order for the bills that passed the filter. For example,
                // billIds {5, 8, 2} with 8 filtered out becomes the ordered set {5, 2}. billIds is
                // only reassigned locally, so the caller's set is left as it was.
                AtomicInteger sort = new AtomicInteger();
                sort.set(billIds.size());
                Map<Long, Integer> sortMap = new HashMap<>(16);
                billIds.forEach(e -> sortMap.put(e, sort.getAndIncrement()));
                billIds = bills.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id")))).map(b -> b.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
            }
            Map<Long, Set<Long>> returnData = new HashMap<>(billIds.size());
            DynamicObjectCollection linkEntry = scheme.getDynamicObjectCollection("linkentry");
            boolean isToFundBill = scheme.getBoolean("istofundbill");
            logger.info(billType + billIds + " 执行电子回单联查方案" + scheme.getString("name"));
            // Each bill walks the scheme's links in order. sourceBillIds carries the ids reached
            // so far and is replaced at each hop by the target ids. targetBillType ends as the
            // last link's target, or "" after a BOTP miss.
            for (Long billId : billIds) {
                String sourceBillType = "";
                String targetBillType = "";
                Set<Long> sourceBillIds = new HashSet<>(4);
                sourceBillIds.add(billId);
                for (DynamicObject link : linkEntry) {
                    sourceBillType = link.getDynamicObject("sourcebillname").getString("number");
                    targetBillType = link.getDynamicObject("targetbillname").getString("number");
                    String queryRule = link.getString("queryrule");
                    // Incomplete link configuration stops the whole method and returns only the
                    // bills already resolved.
                    if (sourceBillType == null || targetBillType == null || sourceBillType.isEmpty() || targetBillType.isEmpty()) {
                        logger.warn("回单查询链路{}源单/目标单信息为空 请检查联查方案配置信息");
                        return returnData;
                    }
                    // A DAP link ends the whole method and returns only the bills resolved so far;
                    // no DAP lookup is done in this method.
                    if (ReceiptQueryTypeEnum.DAP.getValue().equals(queryRule)) {
                        logger.info(sourceBillType + "通过DAP关系联查目标单" + targetBillType);
                        return returnData;
                    } else if (!ReceiptQueryTypeEnum.RELATION.getName().equals(queryRule)) {
                        Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills(sourceBillType, sourceBillIds.toArray(new Long[0]));
                        for (Map.Entry<String, HashSet<Long>> setEntry : targetBillMap.entrySet()) {
                            // A BOTP hop counts only when the configured target type appears with
                            // at least one id. The marker key records the hit for the check after
                            // the loop.
                            if (targetBillType.equals(setEntry.getKey()) && setEntry.getValue().iterator().hasNext()) {
                                HashSet<Long> next = setEntry.getValue();
                                logger.info("电子回单查询链路 " + sourceBillType + sourceBillIds + "通过BOTP联查目标单" + targetBillType + next);
                                sourceBillIds.clear();
                                sourceBillIds.addAll(next);
                                targetBillMap.put("found", setEntry.getValue());
                                break;
                            }
                        }
                        // On a BOTP miss the target type is cleared, so this bill gets no entry in
                        // the result.
                        if (!targetBillMap.containsKey("found")) {
                            logger.warn(sourceBillType + "单据" + sourceBillIds + "通过BOTP联查找不到目标单据" + targetBillType);
                            targetBillType = "";
                            break;
                        }
                    } else {
                        String sourceQueryField = link.getString("sourcequeryfield");
                        String targetQueryField = link.getString("targetqueryfield");
                        if (EmptyUtil.isEmpty(sourceQueryField) || EmptyUtil.isEmpty(targetQueryField)) {
                            logger.warn("回单查询链路单据关联字段信息为空 请检查联查方案配置信息");
                            return returnData;
                        }
                        DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType, "id, " + sourceQueryField, new QFilter[]{new QFilter("id", "in", sourceBillIds)});
                        sourceBillIds.clear();
                        for (DynamicObject sourceBill : sourceBills) {
                            // Runs one target query per source bill, selecting targets whose
                            // configured field equals the source field's value.
                            DynamicObjectCollection targetBills = QueryServiceHelper.query(targetBillType, "id, " + targetQueryField, new QFilter[]{new QFilter(targetQueryField, "=", sourceBill.get(sourceQueryField))});
                            if (targetBills != null && !targetBills.isEmpty()) {
                                sourceBillIds.addAll(targetBills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet()));
                            }
                        }
                        if (EmptyUtil.isNoEmpty(sourceBillIds)) {
                            logger.info("电子回单查询链路 源单" + sourceBillType + "通过关联关系联查目标单" + targetBillType + sourceBillIds);
                        } else {
                            logger.warn("电子回单查询链路 源单" + sourceBillType + "通过关联关系联查找不到目标单据" + targetBillType);
                            // Breaking here leaves targetBillType set and sourceBillIds empty, so
                            // the step after the loop still runs with no ids.
                            break;
                        }
                    }
                }
                if (!targetBillType.isEmpty()) {
                    // When the chain ends at a fund bill and the scheme says to go on to fund
                    // bills, the target must be an enabled fund bill type. Its receipts are then
                    // found through findReceiptIdByids and flattened under the original bill id.
                    if (isToFundBill && !targetBillType.equals("bei_elecreceipt")) {
                        List<String> fundBillTypes = QueryServiceHelper.query("bei_fundbilltype", "id, number", new QFilter[]{new QFilter("enable", "=", "1")})
                                .stream()
                                .map(o -> o.getString("number"))
                                .collect(Collectors.toList());
                        fundBillTypes.remove(SourceBillTypeEnum.VOUCHER.getValue());
                        if (fundBillTypes.contains(targetBillType)) {
                            Map<Long, Set<Long>> receiptMap = findReceiptIdByids(targetBillType, sourceBillIds);
                            if (!receiptMap.isEmpty()) {
                                returnData.put(billId, receiptMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
                            }
                        } else {
                            logger.warn("目标单据" + targetBillType + "非资金收付单据");
                        }
                    } else if (targetBillType.equals("bei_elecreceipt")) {
                        returnData.put(billId, sourceBillIds);
                    }
                }
            }
            return returnData;
        }
    }

    /**
     * The same set is passed on, so when the vouchers resolve to one source type,
     * getReceiptIdByIds clears voucherPks and refills it with source bill ids.
     */
    public List<String> voucherPrintViewReceipts(Set<Long> voucherPks) {
        logger.info("voucherPrintViewReceipts start voucherPks: " + voucherPks);
        Map<Long, Set<Long>> receiptMap = this.getReceiptIdByIds(SourceBillTypeEnum.VOUCHER.getValue(), voucherPks);
        return voucherPrintViewReceipts(receiptMap, true);
    }

    /**
     * Converts every receipt file linked to each voucher into PNG pages, uploads them to the image
     * server, and returns their full paths. An empty or null map raises a business exception. A
     * voucher whose receipts cannot be queried is only logged.
     */
    public List<String> voucherPrintViewReceipts(Map<Long, Set<Long>> receiptMap, boolean isFromOld) {
        logger.info("voucherPrintViewReceipts start receiptMap: " + receiptMap + " isFromOld: " + isFromOld);
        String errMessage = ResManager.loadKDString("当前凭证关联的单据没有对应电子回单。", "ViewReceiptService_3",
                "tmc-bei-business", new Object[0]);
        List<String> resultUrlList = new ArrayList<>(10);
        if(receiptMap != null && !receiptMap.isEmpty() ) {
            for (Map.Entry<Long, Set<Long>> receiptEntry : receiptMap.entrySet()) {
                Set<Long> receiptIds = receiptEntry.getValue();
                DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt",
                        "id, billno, biztype, matchdetailentry.e_bankcheckflag, receiptno, uploadfilename, fileflag, bank.bank_cate.number", new QFilter[]{new QFilter("id", "in", receiptIds)});
                if (receipts != null && !receipts.isEmpty()) {
                    List<String> realUpLoadUrlList = new ArrayList<>(receipts.size());
                    Map<String, DynamicObject> url2ReceiptMap = new HashMap<>(receipts.size());
                    // Fills the path list and a map from each path back to its receipt row, which
                    // supplies the bank category number for the conversion.
                    this.getReceiptUrl(receipts, realUpLoadUrlList, url2ReceiptMap);
                    for (String realUploadUrl : realUpLoadUrlList) {
                        realUploadUrl = realUploadUrl.trim();
                        // The suffix keeps its dot, for example "r1.PDF" gives ".PDF", and the
                        // checks below ignore case.
                        String suffix = realUploadUrl.substring(realUploadUrl.lastIndexOf("."));
                        try {
                            List<byte[]> imagePages;
                            // An OFD file is converted to PDF in memory first. Both the OFD and
                            // the PDF checks ignore case.
                            if(".ofd".equalsIgnoreCase(suffix)) {
                                byte[] bytes = OfdConvertUtil.convertToPdfNew(BeiHelper.getPdfPutStream(realUploadUrl, "old"));
                                InputStream inputStream = new ByteArrayInputStream(bytes);
                                // The bank category is passed to the converter, or null when the
                                // path has no receipt row in the map.
                                imagePages = ReceiptPrintHelper.pdfToPng(inputStream,null , "pdf",
                                        EmptyUtil.isEmpty(url2ReceiptMap.get(realUploadUrl)) ? null : url2ReceiptMap.get(realUploadUrl).getString("bank.bank_cate.number"));
                            } else if(".pdf".equalsIgnoreCase(suffix)) {
                                imagePages = ReceiptPrintHelper.pdfToPng(null, realUploadUrl, "pdf",
                                        EmptyUtil.isEmpty(url2ReceiptMap.get(realUploadUrl)) ? null : url2ReceiptMap.get(realUploadUrl).getString("bank.bank_cate.number"));
                            } else {
                                imagePages = ReceiptPrintHelper.pdfToPng(null, realUploadUrl, "image",
                                        EmptyUtil.isEmpty(url2ReceiptMap.get(realUploadUrl)) ? null : url2ReceiptMap.get(realUploadUrl).getString("bank.bank_cate.number"));
                            }
                            // Page files are named receipt0.png, receipt1.png and so on, with
                            // numbering restarting for each receipt file. The storage route comes
                            // from the helper for each name.
                            for (int i = 0; i < imagePages.size(); i++) {
                                byte[] image = imagePages.get(i);
                                String pngFileName = "receipt" + i + ".png";
                                String pngStoreRoute = ReceiptPrintHelper.generateUploadPath(pngFileName);
                                String imagePath = ReceiptPrintHelper.uploadPngToServer(pngFileName, pngStoreRoute, new ByteArrayInputStream(image));
                                // A page that fails to upload is logged and left out of the
                                // result; the other pages still go through.
                                if(StringUtils.isBlank(imagePath)) {
                                    logger.error("voucherPrintViewReceipts upload to imageSever fail: " + pngStoreRoute);
                                } else {
                                    String currentPath = FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + imagePath);
                                    logger.info("pngUrl after convert: " + currentPath);
                                    resultUrlList.add(currentPath);
                                }
                            }
                        } catch (Exception e) {
                            // Any conversion or upload failure aborts the whole call with a
                            // business exception carrying the original message.
                            throw new KDBizException(e.getMessage());
                        }
                    }
                } else {
                    logger.warn(errMessage);
                }
            }
        } else {
            throw new KDBizException(errMessage);
        }
        return resultUrlList;
    }

    /**
     * Collects the stored file paths of receipts flagged as having a file. Blank paths are
     * skipped, and receipts without the flag are only logged. The PDF, OFD and image branches add
     * the path the same way and differ only in the log line.
     */
    private void getReceiptUrl(DynamicObjectCollection receipts, List<String> pdfUrlList, Map<String, DynamicObject> url2ReceiptMap) {
        for (DynamicObject receipt : receipts) {
            if (receipt.getBoolean("fileflag")){
                // The helper also receives url2ReceiptMap, which the caller later reads by path.
                String realUploadUrl = ReceiptPrintHelper.getRealUploadUrl(receipt, url2ReceiptMap);
                if (StringUtils.isBlank(realUploadUrl)) {continue;}
                if (realUploadUrl.endsWith("pdf") || realUploadUrl.endsWith("PDF")) {
                    pdfUrlList.add(realUploadUrl);
                    logger.info("获取电子回单【{}】成功 PDF文件路径 {}", receipt.getString("billno"), realUploadUrl);
                } else if(realUploadUrl.endsWith("ofd")|| realUploadUrl.endsWith("OFD")) {
                    pdfUrlList.add(realUploadUrl);
                    logger.info("获取电子回单【{}】成功 OFD文件路径 {}", receipt.getString("billno"), realUploadUrl);
                } else {
                    pdfUrlList.add(realUploadUrl);
                    logger.info("获取电子回单【{}】成功 图片文件路径 {}", receipt.getString("billno"), realUploadUrl);
                }
            } else {
                logger.warn(ResManager.loadKDString("电子回单“%s”无文件路径，请到“司库云 > 银企互联 > 电子回单查询”中查看。", "ViewReceiptService_4", "tmc-bei-business", new Object[]{receipt.getString("billno")}));
            }
        }
    }

    /**
     * Asks the IFM receipt service for receipt numbers only when the bill's bank account has
     * finorgtype "1" and authquerpt set. The returned numbers are turned into receipt ids. Every
     * other case returns an empty set.
     */
    private Set<Long> getInterBankReceipts(DynamicObject bill, boolean isPay) {
        // Only pay and receipt bill rows reach here, and getFundBills aliases their bank field to
        // accountbank for both.
        Long bankId = bill.getLong("accountbank");
        DynamicObject accountBankDy = QueryServiceHelper.queryOne("am_accountbank", "id, finorgtype, authquerpt",
                new QFilter[]{new QFilter("id", "=", bankId)}
        );
        if(accountBankDy != null) {
            String finorgType = accountBankDy.getString("finorgtype");
            boolean authQuerpt = accountBankDy.getBoolean("authquerpt");
            if ("1".equalsIgnoreCase(finorgType) && authQuerpt) {
                long id = bill.getLong("id");
                Object result = DispatchServiceHelper.invokeBizService("tmc", "ifm",
                        "queryBankReceiptService", "getBankReceipts", new Object[]{Collections.singleton(id), isPay});
                // The service result is used directly as the value list of the receipt-number
                // filter.
                if(result != null) {
                    return QueryServiceHelper.query("bei_elecreceipt", "id, receiptno", new QFilter[]{
                            new QFilter("receiptno", "in", result)
                    }).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * Reads transaction details together with the receipt numbers on their match entries, aliased
     * as receiptno.
     */
    private DynamicObjectCollection getDetails(Set<Long> idsSet) {
        return QueryServiceHelper.query("bei_transdetail", "id, company, accountbank, currency, matchreceiptentry.e_receiptno receiptno", new QFilter[]{new QFilter("id", "in", idsSet)});
    }

    /**
     * Builds the download links of each receipt and adds them to every bill the receipt belongs
     * to. Bills with BOTP-linked details match by receipt number, and all others match by
     * bank-check flag. Template errors are collected but do not stop the loop.
     */
    private void getPdfUrl(String pageId, DynamicObject[] receipts, List<String> errMsgList,
        DynamicObjectCollection bills, Map<Long, List<String>> returnData, String billType) {
        Object[] pks = new Object[receipts.length];
        for (int i = 0; i < receipts.length; i++) {
            pks[i] = receipts[i].getPkValue();
        }
        String templateError = new BeiBizResource().getTemplateError();
        String getTemplateError = new BeiBizResource().getGetTemplateError();
        for (DynamicObject receipt : receipts) {
            String url;
            List<String> returnUrls = new ArrayList<>(10);
            Long receiptID = Long.valueOf(receipt.getString("id"));
            try {
                Set<Long> pkIds = new HashSet<>(2);
                pkIds.add(receiptID);
                // Templates are matched one receipt at a time, unlike the list version that
                // matches all receipts in one call.
                Map<Object, Set<MatcherTpl>> receiptTemplate = ReceiptPrintHelper.getMatchReceiptTemplate("bei", "bei_elecreceipt", pkIds, ViewType.LIST, pageId);
                receiptTemplate.remove("");
                if (receiptTemplate.isEmpty()) {
                    errMsgList.add(templateError);
                } else {
                    for (MatcherTpl template : receiptTemplate.get(receiptID)) {
                        String templateId = template.getTplId();
                        url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateId, new Long[] {receiptID});
                        if (StringUtils.isNotEmpty(url)) {
                            // A receipt with a stored file contributes its real upload path;
                            // otherwise the print URL is turned into a download URL by replacing
                            // its first "print.do".
                            if (receipt.getBoolean("fileflag")) {
                                logger.info("设置" + USERNAME +"-------" + receipt.getString(USERNAME));
                                String uploadfilename = ReceiptPrintHelper.getRealUploadUrl(receipt);
                                logger.info("文件类型回单uploadfilename字段的值：" + uploadfilename);
                                returnUrls.add(uploadfilename);
                            } else {
                                url = url.replaceFirst("print\\.do", "download.do");
                                returnUrls.add(url);
                            }
                        } else {
                            // Without a template URL, each attachment of the new print engine
                            // becomes a download link, with the same "print.do" replacement.
                            PrtAttach attach = ReceiptPrintHelper.
                                doNewPrint(
                                    pageId, "bei_elecreceipt", templateId, receipt.getPkValue()
                                );
                            if (Objects.nonNull(attach)) {
                                List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
                                for (PrtAttach.AttachDetail detail : attachDetail) {
                                    String filePath = detail.getFilePath();
                                    filePath = filePath.replaceFirst("print\\.do", "download.do");
                                    returnUrls.add(filePath);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                errMsgList.add(getTemplateError);
            }
            // The bill loop runs for every receipt, so getBotpRtansDetails and getDetails are
            // queried again for each receipt and bill pair.
            for (DynamicObject bill : bills) {
                Set<Long> idsSet = CasBotpHelper.getBotpRtansDetails(bill.getLong("id"), billType);
                if (!idsSet.isEmpty()) {
                    DynamicObjectCollection detailsTemp = getDetails(idsSet);
                    List<String> receiptno = detailsTemp.stream().map(detail -> detail.getString(RECEIPTNO)).collect(Collectors.toList());
                    if (receiptno.contains(receipt.getString(RECEIPTNO))) {
                        List<String> list = returnData.get(bill.getLong("id"));
                        if (list == null) {
                            list = new ArrayList<>(5);
                            list.addAll(returnUrls);
                        } else {
                            list.addAll(returnUrls);
                        }
                        returnData.put(bill.getLong("id"), list);
                    }
                } else {
                    String bankCheckFlag = bill.getString(BANKCHECKFLAG);
                    String[] split = null;
                    // A comma-separated flag must contain the receipt's flag, and a single flag
                    // must equal it exactly. For example, a bill with "F1,F2" matches a receipt
                    // with "F2", while a bill with "F1" matches only "F1".
                    if (bankCheckFlag.contains(",")) {
                        split = bankCheckFlag.split(",");
                    }
                    String bankCheckFlagStr = receipt.getString("matchdetailentry.e_bankcheckflag");
                    logger.info("获取回单url链接，对账标识码为：{}", bankCheckFlagStr);
                    if ((split == null && StringUtils.equals(bill.getString(BANKCHECKFLAG), bankCheckFlagStr)) || (split != null && Arrays.asList(split).contains(bankCheckFlagStr))) {
                        // A receipt matching several bills adds its links to each one, and links
                        // from several receipts build up on the same bill's list.
                        List<String> list = returnData.get(bill.getLong("id"));
                        if (list == null) {
                            list = new ArrayList<>(5);
                            list.addAll(returnUrls);
                        } else {
                            list.addAll(returnUrls);
                        }
                        returnData.put(bill.getLong("id"), list);
                    }
                }
            }
        }
    }

    /**
     * 联查 - 根据ID集合查资金收付单据
     * @param billType 资金收付单据类型
     * @param ids 资金收付单据id
     * @return 返回单据集合
     */
    private DynamicObjectCollection getFundBills(String billType, Set<Long> ids) {
        DynamicObjectCollection bills;
        // Each fund bill type keeps its bank-check flag in a different field, so every branch
        // aliases it to bankcheckflag. Pay and receipt bills also alias their bank account field
        // to accountbank, which getInterBankReceipts reads.
        if (SourceBillTypeEnum.PAYBILL.getValue().equals(billType) || SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, bankcheckentity.ebankcheckflag bankcheckflag, payeracctbank accountbank", new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.RECBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, bankcheckentity.ebankcheckflag bankcheckflag, accountbank", new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.TRANSFERBILL.getValue().equals(billType)) {
            // Transfer bills are resolved to the pay bills named on their apply entries. The rows
            // returned are pay bill rows, so their ids are pay bill ids, and they carry no
            // accountbank.
            List<String> payBillNos = QueryServiceHelper.query(billType, "id, cas_transferapply_entry.e_paybillno paybillno", new QFilter[]{new QFilter("id", "in", ids)})
                    .stream()
                    .map(p -> p.getString("paybillno"))
                    .collect(Collectors.toList());
            logger.info(billType + ids + " query cas_paybill paybillNos: " + payBillNos);
            bills = QueryServiceHelper.query(SourceBillTypeEnum.PAYBILL.getValue(), "id, bankcheckentity.ebankcheckflag bankcheckflag", new QFilter[]{new QFilter("billno", "in", payBillNos)});
        } else if (SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billType) || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, entrys.bankcheckflag bankcheckflag", new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billType)) {
            // The buy, sell and fee flags are joined with commas into one column, for example
            // "B1,S1,F1", which callers split back into separate flags.
            bills = QueryServiceHelper.query(billType, "id, buybankcheckflag || ',' || sellingbankcheckflag || ',' || feebankcheckflag as bankcheckflag", new QFilter[]{new QFilter("id", "in", ids)});
        } else if (SourceBillTypeEnum.TRANSHANDLEBILL.getValue().equals(billType)) {
            bills = QueryServiceHelper.query(billType, "id, beibankcheckflag bankcheckflag", new QFilter[]{new QFilter("id", "in", ids)});
        } else {
            // Any other type is assumed to keep its flag in a field named bankcheckflag.
            bills = QueryServiceHelper.query(billType, "id, bankcheckflag", new QFilter[]{new QFilter("id", "in", ids)});
        }
        return bills;
    }

    /**
     * 构建fieldfilter
     * @param condition 查询条件
     * @param entityId 实体ID
     * @return QFilter
     */
    private QFilter loadQueryFilter(String condition, String entityId) {
        // A blank condition yields null, and the caller then filters on ids alone.
        if (StringUtils.isBlank(condition)) {return null;}
        // The stored condition is JSON for a FilterCondition. It is built into a QFilter against
        // the entity's metadata so field names resolve for that entity type.
        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(condition, FilterCondition.class);
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityId);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
        filterBuilder.buildFilter(true);
        return filterBuilder.getQFilter();
    }

    private Set<Long> getDapSourceBillIds(Long voucherId) {
        Set<Long> sourceIds = new HashSet<>(4);
        // Reads source bill ids for the voucher from the DAP tracking table in the fi database
        // route.
        String querySql = "select fsourcebillid as sourcebillid from t_ai_daptracker where fvoucherid = " + voucherId;
        // try-with-resources closes the DataSet even when reading fails. No rows give an empty
        // set, and the caller then uses the voucher's sourcebill field instead.
        try (DataSet queryDataSet = DB.queryDataSet("queryDAPtracker", new DBRoute("fi"), querySql)) {
            if (queryDataSet != null && !queryDataSet.isEmpty()) {
                for (Row row: queryDataSet) {
                    sourceIds.add(row.getLong("sourcebillid"));
                }
            }
        }
        return sourceIds;
    }
}
