/*
 * Obtains an access token from a scanning and imaging service and uses it either to fetch the bank
 * receipt page URL or to build and download a bank receipt image view. Each public path first
 * builds a signed JSON login body in getTokenRequestBody. getToken then returns a token from the
 * shared distributed cache or requests a new one, and the token is placed as the access_token
 * query parameter of a GET. The token and the time it was fetched live in static cache entries, so
 * every instance and caller reuses them until isTokenExpired reports them stale.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.ocr.api.ScanService;
import kd.tmc.bei.common.scan.ScanResponse;
import kd.tmc.bei.common.scan.ScanResponseData;
import kd.tmc.bei.common.scan.ScanTokenRequest;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.service.ebservice.errorcode.ErrorCodeUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ScanServiceImpl implements ScanService {

    private static final Log logger = LogFactory.getLog(ScanServiceImpl.class);
    /**
     * Distributed cache that holds the token under a fixed key, so one token is shared by every
     * clientId and url passed in.
     */
    private static DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    /**
     * Token lifetime in hours; isTokenExpired compares it against elapsed whole hours.
     */
    private static final int TOKEN_TIMEOUT_MINUTES_HOUR = 2;

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        return getPageUrl(clientId, clientSercet, url, phone);
    }

    /**
     * Builds the login body. The sign is the MD5 hex of clientId, secret and timestamp
     * concatenated with no separator, and the same millisecond timestamp is sent in the body. For
     * clientId "a", secret "b" and time 1000, the signed text is "ab1000".
     */
    private static String getTokenRequestBody(String clientId, String clientSercet, String phone) {
        StringBuilder sb = new StringBuilder();
        long currentTimeMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(currentTimeMillis);
        sb.append(clientId);
        sb.append(clientSercet);
        sb.append(timestamp);
        String sign = DigestUtils.md5Hex(sb.toString());
        ScanTokenRequest request = new ScanTokenRequest();
        request.setClientId(clientId);
        request.setSign(sign);
        request.setTimestamp(currentTimeMillis);
        request.setFphoneNumber(phone);
        request.setLanguage("zh-CN");
        String jsonBody = JSON.toJSONString(request);
        return jsonBody;
    }

    private String getPageUrl(String clientId, String clientSercet, String url, String phone) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        logger.info("ScanServiceImpl.getPageUrl jsonBody=" + jsonBody);
        return doPost(url, jsonBody);
    }

    /**
     * Resolves the view URL, fetching a token if needed, and returns the response body stream. On
     * an IOException it only logs and returns null, so callers must check for null before reading.
     */
    public static InputStream getImage(String clientId, String clientSercet, String url, String phone, String fileId) {
        String imgsysUrl = getImgsysUrl(clientId, clientSercet, url, phone, fileId);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet httpGet = new HttpGet(imgsysUrl);
        InputStream content = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            content = response.getEntity().getContent();
        } catch (IOException e) {
            logger.error(e);
        }
        return content;
    }

    public static String getImgsysUrl(String clientId, String clientSercet, String url, String phone, String fileId) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        String token = getToken(url, jsonBody);
        // The token comes from getToken, so building this URL may make a network call and throw
        // EBBizNCException before any URL is returned.
        String returnUrl = url + "/imgsys/bill/erp/bankReceipt/view?access_token=" + token + "&fileId=" + fileId;
        return returnUrl;
    }

    /**
     * Fetches a token, then issues a GET for the receipt page URL. A transport failure becomes an
     * EBBizNCException carrying the exception message, and any errcode other than "0000" becomes
     * one carrying the service description.
     */
    private String doPost(String url, String body) {
        String pageUrl = "";
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String token = getToken(url, body);
        HttpGet httpGet = new HttpGet(url + "imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=" + token);
        String responseDody;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            logger.info("ScanServiceImpl.doPost response=" + response);
            responseDody = EntityUtils.toString(response.getEntity());
            logger.info("ScanServiceImpl.doPost responseDody=" + responseDody);
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(
                    ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0",
                            "tmc-bei-business", new Object[]{e.getMessage()})));
        }
        // The call counts as successful only when errcode equals "0000"; a null errcode fails too,
        // since equals is called on the literal.
        ScanResponse osResponse = JSON.parseObject(responseDody, ScanResponse.class);
        if (!"0000".equals(osResponse.getErrcode())) {
            throw new EBBizNCException(
                    ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0",
                            "tmc-bei-business", new Object[]{osResponse.getDescription()})));
        }
        pageUrl = osResponse.getData().getBankReceiptPageUrl();
        return pageUrl;
    }

    /**
     * Returns the cached token while it is present and younger than the timeout. Otherwise it
     * posts the login body as UTF-8 JSON to the token endpoint under url and caches the new token.
     */
    private static String getToken(String url, String body) {
        String token = cache.get("imisys_token");
        if (token != null && !isTokenExpired()) {
            return token;
        }
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String tokenUrl = url + "archivebase/scan/login/token";
        logger.info("请求影像系统获取token的url:" + tokenUrl);
        HttpPost httpPost = new HttpPost(tokenUrl);
        httpPost.addHeader("Content-Type", "application/json; charset=UTF-8");
        StringEntity se = new StringEntity(body, "UTF-8");
        se.setContentType("text/json");
        se.setContentEncoding(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
        httpPost.setEntity(se);
        String responseDody;
        try {
            logger.info("请求影像系统获取token的body:" + body);
            HttpResponse response = httpClient.execute(httpPost);
            responseDody = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils
                    .create("TOKEN", ResManager.loadKDString("获取TOKEN失败。", "ScanServiceImpl_1", "tmc-bei-business")));
        }
        ScanResponse result = JSON.parseObject(responseDody, ScanResponse.class);
        // Any errcode other than "0000" aborts before the cache is written, so a failed login
        // leaves the previous entries in place.
        if (!"0000".equals(result.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN",
                    String.format(ResManager.loadKDString("获取TOKEN失败：%s。", "ScanServiceImpl_3", "tmc-bei-business", new Object[0]),
                            result.getDescription())));
        }
        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();
        // The fetch time is stored before the token; both entries are read back by isTokenExpired
        // and by the fast path above.
        String timeStr = System.currentTimeMillis() + "";
        cache.put("imisys_timeout", timeStr);
        cache.put("imisys_token", accessToken);
        return accessToken;
    }

    /**
     * Treats a missing or unparseable stored time as expired. Elapsed milliseconds are truncated
     * to whole hours, so a token fetched at 10:00 is reused at 11:59 (1 hour) and refetched from
     * 12:00 (2 hours).
     */
    private static boolean isTokenExpired() {
        String timeStr = cache.get("imisys_timeout");
        if (timeStr != null) {
            try {
                long currTime = System.currentTimeMillis();
                long prevTime = Long.parseLong(timeStr);
                long minuteDiff = (currTime - prevTime) / 1000 / 60 / 60;
                if (minuteDiff >= TOKEN_TIMEOUT_MINUTES_HOUR) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
            return false;
        }
        return true;
    }

}
