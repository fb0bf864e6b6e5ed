package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单文件助手
 */
public class ReceiptPrintHelper {

    /**
     * 回单文件的下载地址：文件服务器地址、存放路径与文件名依次拼接
     */
    public static String getRealUploadUrl(DynamicObject receipt) {
        StringBuilder url = new StringBuilder();
        String server = receipt.getString("fileserverurl");
        if (EmptyUtil.isNoEmpty(server)) {
            url.append(server.endsWith("/") ? server : server + "/");
        }
        String path = receipt.getString("filepath");
        if (EmptyUtil.isNoEmpty(path)) {
            url.append(path.endsWith("/") ? path : path + "/");
        }
        return url.append(receipt.getString("uploadfilename")).toString();
    }
}
