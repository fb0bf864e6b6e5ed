/*
 * Payload of a ScanResponse with two independent strings; nothing here ties which one is filled to
 * the request, so a reader should check the field it expects for null.
 */
package kd.tmc.bei.common.scan;

/**
 * 影像系统响应数据：token或银行回单扫描页面url
 */
public class ScanResponseData {
    private String accessToken;
    private String bankReceiptPageUrl;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getBankReceiptPageUrl() {
        return bankReceiptPageUrl;
    }

    public void setBankReceiptPageUrl(String bankReceiptPageUrl) {
        this.bankReceiptPageUrl = bankReceiptPageUrl;
    }
}
