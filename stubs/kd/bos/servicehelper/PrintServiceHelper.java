// Stand-in for the platform's print service: prints records with a print template (a "bos_manageprinttpl" record) into a PDF file.
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemStore;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;

/**
 * A template record: {"number", "name", "billformid": entity, "enable", "engine": "new" for the new engine,
 * "fields": "a,b,c" printed one a line (all plain fields where empty)}. The old engine prints with createPdfUrl,
 * the new one with printAttach; each answers nothing for a template of the other.
 */
public class PrintServiceHelper {

    /** The template is named by its number or its id. */
    public static String createPdfUrl(String pageId, String formId, String templateNumber, Object[] pkIds) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle("bos_manageprinttpl",
                new QFilter[]{new QFilter("number", "=", templateNumber).or(new QFilter("id", "=", templateNumber))});
        if (template == null || "new".equals(template.getString("engine"))) {
            return "";
        }
        return FileService.url(FileService.store("tempfile/print/" + UUID.randomUUID() + ".pdf", render(template, formId, pkIds)));
    }

    /** The new engine: prints a record with the template of the given id. */
    public static PrtAttach printAttach(String pageId, String formId, String templateId, Object pkId) {
        DynamicObject template = MemStore.get().findById(DynamicObject.toLong(templateId));
        PrtAttach attach = new PrtAttach();
        if (template != null && "new".equals(template.getString("engine"))) {
            String path = FileService.store("tempfile/print/" + UUID.randomUUID() + ".pdf", render(template, formId, new Object[]{pkId}));
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(FileService.url(path)));
        }
        return attach;
    }

    /** One page a record: the template's name, then "field: value" lines. */
    static byte[] render(DynamicObject template, String formId, Object[] pkIds) {
        List<List<String>> pages = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject record = MemStore.get().find(formId, pk);
            if (record != null) {
                pages.add(lines(template, record));
            }
        }
        return textPdf(pages);
    }

    /** A PDF of text pages, each a list of lines; the standard font holds Latin text only: other characters print as '?'. */
    public static byte[] textPdf(List<List<String>> pages) {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (List<String> lines : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(font, 11);
                    text.setLeading(16);
                    text.newLineAtOffset(50, 740);
                    for (String line : lines) {
                        text.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                        text.newLine();
                    }
                    text.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> lines(DynamicObject template, DynamicObject record) {
        List<String> lines = new ArrayList<>();
        lines.add(template.getString("name"));
        String fields = template.getString("fields");
        if (fields.isEmpty()) {
            for (Map.Entry<String, Object> e : record.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    lines.add(e.getKey() + ": " + record.getString(e.getKey()));
                }
            }
        } else {
            for (String field : fields.split(",")) {
                lines.add(field.trim() + ": " + record.getString(field.trim()));
            }
        }
        return lines;
    }
}
