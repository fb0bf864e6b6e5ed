// Stand-in for the files the bank issues through the gateway (receipts, statements), put in the file service.
package kd.tmc.fbp.service.ebservice.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.alibaba.fastjson.JSON;

import kd.bos.fileservice.FileService;
import kd.tmc.fbp.common.bean.Reconciliation;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.ReceiptDetail;

public class BankFiles {

    /** The receipt printed on one PDF page; returns its path in the file service. */
    public static String receipt(ReceiptDetail receipt) {
        List<String> lines = new ArrayList<>();
        lines.add("Receipt " + receipt.getReceiptNo() + "  check code " + receipt.getValidateCode());
        lines.add("Date " + receipt.getDetailDateTime());
        lines.add("Payer " + receipt.getAccNo() + " " + receipt.getAccName() + " " + receipt.getBankName());
        lines.add("Payee " + receipt.getOppAccNo() + " " + receipt.getOppAccName() + " " + receipt.getOppBankName());
        lines.add("Amount " + (receipt.getDebitAmount() == null ? receipt.getCreditAmount() : receipt.getDebitAmount()));
        lines.add("Note " + receipt.getExplanation());
        String accNo = receipt.getCreditAmount() == null ? receipt.getAccNo() : receipt.getOppAccNo();
        return FileService.store("/bank/receipt/" + accNo + "/" + receipt.getReceiptNo() + ".pdf", pdf(lines));
    }

    /** The month's statement, an OFD file holding its structured data (JSON, as the stand-in's OFD reader reads it). */
    public static String statement(Reconciliation statement) {
        // The .ofd file holds plain JSON text, unlike a real OFD document, which is a ZIP package
        // of XML parts; only a reader that expects this JSON can open it.
        return FileService.store("/bank/statement/" + statement.getAccNo() + "/" + statement.getCurrency() + statement.getYear()
                + statement.getMonth() + ".ofd", JSON.toJSONString(statement).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] pdf(List<String> lines) {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                content.setLeading(16);
                content.newLineAtOffset(50, 740);
                for (String line : lines) {
                    // Anything outside printable ASCII, Chinese names included, prints as "?". The
                    // standard Helvetica font has no glyphs for those characters, and PDFBox
                    // throws on text its encoding cannot map.
                    content.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                    content.newLine();
                }
                content.endText();
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
