/*
 * Prepares electronic receipts for printing and viewing. Receipts get a print template and a
 * resolvable file URL. Image files are wrapped as one-page PDFs so mergeMultiPdf can join them
 * with other PDFs, and receipt files can also be rendered as PNG pages and uploaded to the image
 * file service under a path from generateUploadPath. Files are handled as in-memory byte arrays,
 * each read fully before conversion.
 */
package kd.tmc.bei.common.helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电子回单打印与文件助手：打印模板匹配、回单文件地址、图片与PDF的转换合并、图片上传
 */
public class ReceiptPrintHelper {

    private static final Log logger = LogFactory.getLog(ReceiptPrintHelper.class);

    /** 渲染PDF页面为图片的分辨率 */
    private static final float PNG_DPI = 150f;

    /**
     * 为每张回单匹配一个可用的打印模板（id最小者）
     * @return key 回单id，value 模板；没有可用模板时为空
     */
    public static Map<Object, Set<MatcherTpl>> getMatchReceiptTemplate(String appId, String formId, Set<Long> pkIds,
                                                                     ViewType viewType, String pageId) {
        // Queries bos_manageprinttpl for enabled templates of this form, sorted by id and limited
        // to one row, so the lowest id wins.
        DynamicObjectCollection templates = QueryServiceHelper.query("bos_manageprinttpl", "id", new QFilter[]{
                new QFilter("billformid", "=", formId), new QFilter("enable", "=", true)}, "id", 1);
        Map<Object, Set<MatcherTpl>> result = new HashMap<>(pkIds.size());
        if (!templates.isEmpty()) {
            // Every receipt shares the same immutable singleton set; with no template the map
            // stays empty rather than mapping keys to empty sets.
            Set<MatcherTpl> template = Collections.singleton(new MatcherTpl(templates.get(0).getString("id")));
            pkIds.forEach(pk -> result.put(pk, template));
        }
        return result;
    }

    /**
     * 回单文件的真实地址：已是完整地址的原样返回，否则为文件服务中的文件地址；没有文件时为空串
     */
    public static String getRealUploadUrl(DynamicObject receipt) {
        // Surrounding spaces are dropped before both the emptiness check and the scheme check.
        String uploadFileName = receipt.getString("uploadfilename").trim();
        if (uploadFileName.isEmpty()) {
            return "";
        }
        // A leading scheme such as http: marks a complete URL that is returned unchanged; a
        // relative name like /bei/a.pdf is resolved by the attachment file service.
        if (uploadFileName.matches("^[a-zA-Z]+:.*")) {
            return uploadFileName;
        }
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(uploadFileName);
    }

    /**
     * 同上，并记下地址对应的回单
     */
    public static String getRealUploadUrl(DynamicObject receipt, Map<String, DynamicObject> url2ReceiptMap) {
        String url = getRealUploadUrl(receipt);
        // Empty URLs are not recorded; if two receipts resolve to the same URL, the later one
        // replaces the earlier one in the map.
        if (!url.isEmpty()) {
            url2ReceiptMap.put(url, receipt);
        }
        return url;
    }

    /**
     * 图片转为一页PDF加入列表：有输入流时读流，否则按地址读取
     */
    public static void imageConvertPdf(String url, List<byte[]> resList, InputStream image) throws IOException {
        byte[] bytes;
        // A supplied stream takes precedence and is closed here after reading; the URL is then
        // used only in the error message.
        if (image != null) {
            try (InputStream in = image) {
                bytes = in.readAllBytes();
            }
        } else {
            try (InputStream in = new URL(url).openStream()) {
                bytes = in.readAllBytes();
            }
        }
        // ImageIO returns null for formats it cannot decode, and that becomes a business exception
        // naming the URL.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
        if (picture == null) {
            throw new KDBizException(ResManager.loadKDString("回单文件不是可识别的图片：%s", "ReceiptPrintHelper_0",
                    "tmc-bei-common", url));
        }
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The page is sized in points equal to the image's pixel size, so a 1000 x 600 picture
            // fills a 1000 x 600 point page without scaling.
            PDPage page = new PDPage(new PDRectangle(picture.getWidth(), picture.getHeight()));
            doc.addPage(page);
            // LosslessFactory embeds the pixels without JPEG compression.
            PDImageXObject xObject = LosslessFactory.createFromImage(doc, picture);
            // The content stream must be closed before save, or the drawing is not written into
            // the page.
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.drawImage(xObject, 0, 0, picture.getWidth(), picture.getHeight());
            }
            doc.save(out);
            resList.add(out.toByteArray());
        }
    }

    /**
     * 新打印引擎打印一张回单
     */
    public static PrtAttach doNewPrint(String pageId, String formId, String templateId, Object pkId) {
        return PrintServiceHelper.printAttach(pageId, formId, templateId, pkId);
    }

    /**
     * 多个PDF按顺序合并为一个
     */
    public static byte[] mergeMultiPdf(List<byte[]> pdfs) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (byte[] pdf : pdfs) {
            // Sources are appended in list order, so the page order of the result follows the
            // list.
            merger.addSource(new RandomAccessReadBuffer(pdf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merger.setDestinationStream(out);
        // A memory-only cache means no temporary files, but every document is held in memory
        // during the merge.
        merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
        return out.toByteArray();
    }

    /**
     * 回单文件转为PNG图片，PDF每页一张
     * @param in 文件内容，为空时按地址读取
     * @param url 文件地址
     * @param fileType "pdf" 或 "image"
     * @param bankCateNumber 银行类别（所有银行的回单按同一分辨率转换）
     */
    public static List<byte[]> pdfToPng(InputStream in, String url, String fileType, String bankCateNumber) throws IOException {
        byte[] bytes;
        // A supplied stream wins over the URL; either way it is closed after being read in full.
        try (InputStream source = in != null ? in : new URL(url).openStream()) {
            bytes = source.readAllBytes();
        }
        List<byte[]> pages = new ArrayList<>(4);
        // Any fileType other than pdf is decoded as a single image, so a three-page PDF gives
        // three PNGs and an image gives one.
        if ("pdf".equals(fileType)) {
            try (PDDocument doc = Loader.loadPDF(bytes)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    // At 150 DPI an A4 page of 595 x 842 points renders to about 1240 x 1754
                    // pixels.
                    pages.add(png(renderer.renderImageWithDPI(i, PNG_DPI)));
                }
            }
        } else {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
            if (picture == null) {
                throw new KDBizException(ResManager.loadKDString("回单文件不是可识别的图片：%s", "ReceiptPrintHelper_0",
                        "tmc-bei-common", url));
            }
            pages.add(png(picture));
        }
        logger.info("pdfToPng bank {} pages {}", bankCateNumber, pages.size());
        return pages;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * 图片在图片服务器上的存放路径，每次生成的目录不同
     */
    public static String generateUploadPath(String fileName) {
        // A day folder plus a random 32-hex-character UUID folder keeps uploads with the same file
        // name apart, giving /bei/receiptpng/<day>/<uuid>/<fileName>.
        return "/bei/receiptpng/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }

    /**
     * 上传图片到图片服务器，返回存放路径
     */
    public static String uploadPngToServer(String fileName, String storeRoute, InputStream in) {
        // Returns the path reported by the image file service; the stream is handed to the upload
        // and is not closed here.
        return FileServiceFactory.getImageFileService().upload(new FileItem(fileName, storeRoute, in));
    }
}
