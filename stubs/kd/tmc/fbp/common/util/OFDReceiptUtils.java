// Stand-in for the base library's OFD receipt reader: the stand-in's receipt files hold their structured data as JSON.
package kd.tmc.fbp.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;

import kd.tmc.fbp.common.bean.Receipt;

public class OFDReceiptUtils {
    public Receipt parseOFDStructuredData(String path) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Receipt.class);
    }
}
