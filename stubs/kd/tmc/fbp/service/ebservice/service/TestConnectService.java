// Stand-in for the base library's connection test: asks the bank gateway whether it answers this tenant.
package kd.tmc.fbp.service.ebservice.service;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.gateway.BankGateway;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class TestConnectService {

    /** The gateway's answer to a connection test, as a map. */
    public static Map<String, Object> testConnect() {
        EBHeader header = new EBHeader();
        header.setClientVersion("V1.0");
        header.setIdentificationCode(TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes()));
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("testConnect");
        header.setOperationName("testConnect");
        EBRequest request = new EBRequest();
        request.setHeader(header);
        request.setBody(new JSONObject());
        return JSON.parseObject(BankGateway.send(request));
    }
}
