/*
 * Runs the image-system client against a stub served from scan.json on a free port. onFreePort
 * writes that port into the one-element array, and the base URL is built from it. The first test
 * gets a bill page URL carrying the user and a ticket, then fetches a receipt image and compares
 * its MD5 with the fixture PNG's. The second test checks that token requests fail with the stub's
 * reason in the message, both when the key is wrong and when the stub cannot read the request.
 */
package kd.tmc.bei.business.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ScanServiceTest {

    @Test
    void pageUrlAndReceiptImageComeBackFromTheImageSystem() throws Exception {
        int[] port = new int[1];
        String data = StartRunner.onFreePort("scan.json", port);
        String url = "\"http://localhost:" + port[0] + "/\"";
        // The arguments are app id, key, base URL and user, each as a JSON string literal.
        // ScanService2Impl builds the page URL, and ScanServiceImpl fetches the image below.
        JSONObject page = StartRunner.run("call", "ocr.impl.ScanService2Impl", "getScanSystem", data,
                "\"erp-bei\"", "\"s3cret\"", url, "\"13800000000\"");
        assertTrue(page.getString("result").startsWith("http://localhost:" + port[0]
                + "/imgsys/bill/erp/bankReceipt/page?user=13800000000&ticket="));

        JSONObject image = StartRunner.run("call", "ocr.impl.ScanServiceImpl", "getImage", data,
                "\"erp-bei\"", "\"s3cret\"", url, "\"13800000000\"", "\"IMG-0001\"");
        byte[] file = Files.readAllBytes(Paths.get("src/test/resources/data/receipt-scan.png"));
        // The result reports an md5 field. Matching it against the fixture file's MD5 shows the
        // image bytes came back unchanged.
        assertEquals(DigestUtils.md5Hex(file), image.getJSONObject("result").getString("md5"));
    }

    @Test
    void wrongSecretGetsNoToken() throws Exception {
        int[] port = new int[1];
        String data = StartRunner.onFreePort("scan.json", port);
        // The runner invokes the service reflectively, so the service's own exception arrives as
        // the cause of an InvocationTargetException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> StartRunner.run("call",
                "ocr.impl.ScanServiceImpl", "getScanSystem", data, "\"erp-bei\"", "\"guess\"",
                "\"http://localhost:" + port[0] + "/\"", "\"13800000000\""));
        assertEquals("获取TOKEN失败：sign mismatch。", e.getCause().getMessage());
        // a request the image system cannot read is refused, not left without an answer
        e = assertThrows(InvocationTargetException.class, () -> StartRunner.run("call", "ocr.impl.ScanServiceImpl",
                "getScanSystem", data, "\"erp-bei\"", "\"s3cret\"", "\"http://localhost:" + port[0] + "/\"", "null"));
        // This call differs from a successful one only in its null user argument; the message
        // starts with the stub's bad-request reason.
        assertTrue(e.getCause().getMessage().startsWith("获取TOKEN失败：bad request"));
    }
}
