/*
 * Talks to an external imaging system to open its bank receipt scanning page or to fetch a receipt
 * image. Both paths sign a token request, obtain an access token through getToken and build
 * imaging-system URLs that carry it. The page path calls the system through a platform
 * external-service API that importResource registers when it is missing, while the image path
 * issues a direct HTTP GET. The token and its fetch time live in a distributed cache under fixed
 * keys that do not include client id or url, so every caller shares one token until isTokenExpired
 * reports two hours have passed.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ScanService2Impl implements ScanService
{

    private final Log logger = LogFactory.getLog(ScanService2Impl.class);
    private DistributeSessionlessCache cache= TmcCacheHelper.getSessionlessCacheInstance();
    /**
     * Compared against whole elapsed hours in isTokenExpired.
     */
    private final int TOKEN_TIMEOUT_MINUTES_HOUR = 2;

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        return getPageUrl(clientId, clientSercet, url, phone);
    }

    /** 获取请求体。 */
    private String getTokenRequestBody(String clientId,String clientSercet,String phone) {
        StringBuilder sb = new StringBuilder();
        // The sign is the MD5 hex of clientId, secret and the millisecond timestamp concatenated
        // with no separator, and the same timestamp value is sent in the body. Nothing here sets
        // the secret on the request object.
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
        return JSON.toJSONString(request);
    }

    /** 获取图片系统页面url。 */
    private String getPageUrl(String clientId, String clientSercet, String url, String phone) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        logger.info("ScanServiceImpl.getPageUrl jsonBody=" + jsonBody);
        return doPost(url, jsonBody);
    }

    /**
     * Returns the response body stream of a GET on the receipt view URL, or null when the request
     * throws IOException.
     */
    public InputStream getImage(String clientId, String clientSercet, String url, String phone, String fileId) {
        String imgsysUrl = getImgsysUrl(clientId, clientSercet, url, phone, fileId);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        HttpGet httpGet = new HttpGet(imgsysUrl);
        InputStream content = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            content = response.getEntity().getContent();
        }catch (IOException e){
            logger.error(e);
        }
        return content;
    }

    public String getImgsysUrl(String clientId, String clientSercet, String url, String phone, String fileId) {
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        String token = getToken(url, jsonBody);

        // The token from getToken, cached or freshly fetched, goes into the query string together
        // with the file id.
        String returnUrl = url + "/imgsys/bill/erp/bankReceipt/view?access_token="
                + token + "&fileId="
                + fileId;
        return returnUrl;
    }

    /** 获取token后调用影像系统，取得银行回单扫描页面url。 */
    private String doPost(String url, String body) {
        String pageUrl ="";

        //获取token
        String token = this.getToken(url, body);

        //调用影像系统
        String number = "tmc-bei-invokeimage";//自定义API 编码
        // Makes sure the custom API tmc-bei-invokeimage exists before it is invoked below.
        importResource(number);
        String scanImageUrl = url + "/imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=" + token;

        //构造请求参数
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> paramMap = new HashMap<>(16);
        Map<String, Object> headersMap = new HashMap<>(16);
        paramMap.put("url", scanImageUrl);
        paramMap.put("method", "GET");
        paramMap.put("charset", "utf-8");
        headersMap.put("Content-Type", "application/json; charset=UTF-8");
        paramMap.put("headers", headersMap);
        paramMap.put("timeout", 5000);
        params.put("paramMap", paramMap);
        // Any failure in the external call is wrapped in an EBBizNCException with error code
        // TOKEN.
        String responseDody;
        try{
            //外部应用编码：bei
            Object response = DispatchServiceHelper.invokeExternalService("bei", number, params);//按自定义API编码调用外部服务

            logger.info("ScanServiceImpl.doPost response=" + response);
            responseDody = response.toString();
            logger.info("ScanServiceImpl.doPost responseDody=" +responseDody);

        }catch (Exception e){
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN",
                    ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", e.getMessage())));
        }
        ScanResponse osResponse = JSON.parseObject(responseDody, ScanResponse.class);

        // Any errcode other than "0000" is treated as failure and reported with its description;
        // on success the page url is read from the data part.
        if (!"0000".equals(osResponse.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN",
                    ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", osResponse.getDescription())));
        }

        pageUrl = osResponse.getData().getBankReceiptPageUrl();

        return pageUrl;
    }

    /** 获取token, 缓存未过期时直接返回，否则调用token接口获取token。 */
    private String getToken(String url, String body) {

        //获取缓存
        String token = (String) cache.get("imisys_token");

        // A cached token is reused only while its fetch time is under the timeout; a missing or
        // unreadable fetch time forces a new request.
        if(token != null && !isTokenExpired()){
            return token;
        }

        String number = "tmc-bei-gettoken";//自定义API 编码
        importResource(number);
        String tokenUrl = url + "/archivebase/scan/login/token";
        logger.info("请求影像系统获取token的url:" + tokenUrl);

        //构造请求参数
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> paramMap = new HashMap<>(16);
        Map<String, Object> headersMap = new HashMap<>(16);
        paramMap.put("url", tokenUrl);
        paramMap.put("method", "POST");
        paramMap.put("charset", "utf-8");
        paramMap.put("data", body);
        headersMap.put("Content-Type", "application/json; charset=UTF-8");
        paramMap.put("headers", headersMap);
        paramMap.put("timeout", 5000);
        params.put("paramMap", paramMap);
        String responseDody;
        // Posts the signed JSON body to the token endpoint through the tmc-bei-gettoken external
        // API; any exception becomes an EBBizNCException with a fixed message.
        try {
            //外部应用编码：bei
            Object response = DispatchServiceHelper.invokeExternalService("bei", "tmc-bei-gettoken", params);//按自定义API编码调用外部服务
            responseDody = response.toString();
        }catch (Exception e){
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN",
                    ResManager.loadKDString("获取TOKEN失败。", "ScanServiceImpl_1", "tmc-bei-business")));
        }
        ScanResponse result = JSON.parseObject(responseDody, ScanResponse.class);

        if (!"0000".equals(result.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN",
                    String.format(ResManager.loadKDString("获取TOKEN失败：%s。", "ScanServiceImpl_3", "tmc-bei-business"),
                            result.getDescription())));
        }
        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();

        //存储缓存
        String timeStr = System.currentTimeMillis()+"";
        cache.put("imisys_timeout", timeStr);
        cache.put("imisys_token", accessToken);

        return accessToken;
    }
    /**
     * Registers a custom API from the classpath file resources/<number>.dts when no
     * isc_apic_script with that number is found. An IOException is only logged, and the caller
     * goes on.
     */
    private void importResource(String number){
        //根据编码查询自定义API
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[]{new QFilter("number", "=", number)});
        if(object == null){
            try (InputStream in = this.getClass().getClassLoader().getResource("resources/" + number + ".dts").openStream()) {
                String jsonStr = NetUtil.readText(in);
                Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern", new Object[] {jsonStr,true});
                // Only a null result from the import service is logged, as success.
                if (result == null) {
                    logger.info("【资金-银企互联】模块，编码为："+number+"的自定义API导入成功。");
                }
            } catch (IOException e) {
                logger.error("【资金-银企互联】模块导入自定义API失败，原因是：", e);
            }
        }
    }
    //判断token是否超时
    private boolean isTokenExpired(){
        String timeStr = (String) cache.get("imisys_timeout");
        if(timeStr!=null) {
            try {
                long currTime = System.currentTimeMillis();
                long prevTime = Long.parseLong(timeStr);
                // Integer division truncates to whole hours. A token fetched 1 h 59 min ago gives
                // 1, which is below 2, so it is still valid; at 2 h 0 min it gives 2 and counts as
                // expired.
                long minuteDiff = (currTime - prevTime) / 1000 / 60 /60;// 得到相差小时数
                return minuteDiff < TOKEN_TIMEOUT_MINUTES_HOUR ? false : true;
            } catch (Exception e) {
                return true;
            }
        }else{
            return true;
        }
    }
}
