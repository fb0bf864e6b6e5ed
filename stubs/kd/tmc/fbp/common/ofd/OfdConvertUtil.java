// Stand-in for the base library's OFD converter: the text of each OFD page onto a PDF page (no layout, Latin text only).
package kd.tmc.fbp.common.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.servicehelper.PrintServiceHelper;

public class OfdConvertUtil {
    private static final Pattern PAGE = Pattern.compile(".*Pages/Page_(\\d+)/Content\\.xml");
    private static final Pattern TEXT = Pattern.compile("<(?:\\w+:)?TextCode[^>]*>([^<]*)</");

    public static byte[] convertToPdfNew(byte[] ofd) throws IOException {
        TreeMap<Integer, List<String>> pages = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Matcher page = PAGE.matcher(entry.getName());
                if (page.matches()) {
                    List<String> lines = new ArrayList<>();
                    Matcher text = TEXT.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    while (text.find()) {
                        lines.add(text.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
                    }
                    pages.put(Integer.parseInt(page.group(1)), lines);
                }
            }
        }
        if (pages.isEmpty()) {
            throw new IOException("not an OFD file: no pages");
        }
        return PrintServiceHelper.textPdf(new ArrayList<>(pages.values()));
    }
}
