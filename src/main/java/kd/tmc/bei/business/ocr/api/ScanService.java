package kd.tmc.bei.business.ocr.api;

/**
 * 影像系统服务：取得银行回单扫描页面地址
 */
public interface ScanService {

    /**
     * 取得影像系统银行回单扫描页面url
     * @param clientId 客户端id
     * @param clientSercet 客户端密钥
     * @param url 影像系统地址
     * @param phone 当前用户手机号
     * @return 页面url
     */
    String getScanSystem(String clientId, String clientSercet, String url, String phone);
}
