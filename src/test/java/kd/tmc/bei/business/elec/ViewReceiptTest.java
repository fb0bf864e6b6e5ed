/*
 * Calls the receipt-viewing services against view-receipt.json served on a free port and checks
 * the JSON string each one returns. That JSON is either a message, when a detail has no check flag
 * or no receipt, or a URL with openType 1 for a stored receipt file and 0 for a generated preview.
 * Returned URLs are opened with PDFBox and their text is searched for the receipt number. The last
 * test checks that a receipt file and a scanned image merge into one two-page PDF.
 */
package kd.tmc.bei.business.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ViewReceiptTest {

    /**
     * Turns a file: URI into a File and extracts the text of every page. new File(URI) throws for
     * anything but an absolute file URI, so a non-file URL fails the test. try-with-resources
     * closes the document.
     */
    static String text(String url) throws Exception {
        try (PDDocument doc = Loader.loadPDF(new File(URI.create(url)))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void detailsWithReceiptsGetTheirFileOrPreviewAndTheOthersAMessage() throws Exception {
        // onFreePort gets a one-element int array that is not read here. The four details map in
        // order to: no check flag, no linked receipt, a stored file, and a preview.
        JSONObject out = StartRunner.run("call", "opservice.elec.ViewReceiptNewService", "getResultRpcList",
                StartRunner.onFreePort("view-receipt.json", new int[1]), "\"page-1\"", "\"bei_transdetail\"", "[3001,3002,3003,3004]");
        JSONArray result = out.getJSONArray("result");
        assertEquals("对应的数据电子对账标识码为空", JSON.parseObject(result.getString(0)).getString("msg"));
        assertEquals("暂无关联的电子回单", JSON.parseObject(result.getString(1)).getString("msg"));
        JSONObject file = JSON.parseObject(result.getString(2));
        // openType 1 means the URL is the stored file itself.
        assertEquals(1, file.getIntValue("openType"));
        assertTrue(text(file.getString("url")).contains("Bank receipt R-4001"));
        JSONObject preview = JSON.parseObject(result.getString(3));
        assertEquals(0, preview.getIntValue("openType"));
        assertTrue(text(preview.getString("url")).contains("receiptno: R-4002"));
    }

    @Test
    void aBillsReceiptsOpenAsTheirFileOrPreview() throws Exception {
        JSONObject out = StartRunner.run("call", "opservice.elec.NewViewReceiptService", "getElec",
                StartRunner.onFreePort("view-receipt.json", new int[1]), "\"page-1\"", "[4001,4002]");
        JSONArray result = out.getJSONArray("result");
        // Receipt 4001 opens as its file; 4002 opens as a preview whose text names R-4002.
        assertEquals(1, JSON.parseObject(result.getString(0)).getIntValue("openType"));
        assertTrue(text(JSON.parseObject(result.getString(1)).getString("url")).contains("receiptno: R-4002"));

        // findReceiptUrlByIds returns a map from bill id to URL strings; bill 6001 has exactly
        // one.
        JSONArray urls = StartRunner.run("call", "opservice.elec.ViewReceiptService", "findReceiptUrlByIds",
                StartRunner.onFreePort("view-receipt.json", new int[1]), "\"page-1\"", "\"cas_paybill\"", "[6001]")
                .getJSONObject("result").getJSONArray("6001");
        assertEquals(1, urls.size());
        assertTrue(text(urls.getString(0)).contains("receiptno: R-4002"));
    }

    @Test
    void aListOpensTheReceiptsSelected() throws Exception {
        JSONObject out = StartRunner.run("call", "opservice.elec.ViewReceiptService", "openReceiptById",
                StartRunner.onFreePort("view-receipt.json", new int[1]), "{\"billFormId\":\"bei_elecreceipt\"}", "[4002]");
        // openReceiptById answers through the view, so the opened URL is read from the message of
        // the first view_log record.
        JSONObject log = out.getJSONObject("changed").getJSONObject("view_log").values().stream()
                .map(JSONObject.class::cast).findFirst().get();
        assertEquals("openUrl", log.getString("action"));
        assertTrue(text(log.getString("message")).contains("receiptno: R-4002"));
    }

    @Test
    void receiptFilesAndScannedImagesMergeIntoOnePdf() throws Exception {
        JSONObject out = StartRunner.run("call", "opservice.elec.ViewReceiptService", "getElecByReceiptno",
                StartRunner.onFreePort("view-receipt.json", new int[1]), "\"page-1\"", "[\"R-4001\",\"R-4003\"]");
        JSONObject result = JSON.parseObject(out.getJSONArray("result").getString(0));
        assertEquals(0, result.getIntValue("openType"));
        // Page index 1 is the second page; a non-empty set of XObject names shows that it embeds
        // the scanned image.
        try (PDDocument doc = Loader.loadPDF(new File(URI.create(result.getString("url"))))) {
            assertEquals(2, doc.getNumberOfPages());
            assertTrue(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext());
        }
        // The first page's text comes from receipt R-4001's file.
        assertTrue(text(result.getString("url")).contains("Bank receipt R-4001"));
    }
}
