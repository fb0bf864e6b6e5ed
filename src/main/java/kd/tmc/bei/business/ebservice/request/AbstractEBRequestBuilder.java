/*
 * Template for every bank-enterprise request: buildRequest pairs a header with a body, and both
 * come from hooks each subclass fills in. The header mixes fixed client data, a code derived from
 * the tenant and account, the build time, and the subclass's business type, sub-type, operation
 * name, account number and currency. The body is whatever object the subclass returns, so a JSON
 * object and a PayBody are both accepted.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * 银企请求构造器基类：请求头（客户端、识别码、业务类型、账号与币别）与请求体
 */
public abstract class AbstractEBRequestBuilder implements IEBRequestBuilder {

    @Override
    public EBRequest buildRequest() {
        EBRequest request = new EBRequest();
        request.setHeader(buildHeader());
        request.setBody(buildBody());
        return request;
    }

    protected EBHeader buildHeader() {
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("示例下一代云ERP", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        // Base64 of the tenant id text followed by the account id text, so all requests from one
        // tenant account carry the same code.
        String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        // Read when the header is built, so each buildRequest call gets the current time rather
        // than a cached one.
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType(getBizType());
        header.setSubBizType(getSubBizType());
        header.setOperationName(getOperationName());
        header.setAccNo(getAcctNo());
        header.setCurrency(getCurrency());
        return header;
    }

    protected abstract String getBizType();

    protected abstract String getSubBizType();

    /**
     * Defaults to the business type. PayRequestBuilder and QueryPayRequestBuilder override it to
     * report batch, force or plain operations.
     */
    protected String getOperationName() {
        return getBizType();
    }

    protected abstract String getAcctNo();

    protected abstract String getCurrency();

    protected abstract Object buildBody();
}
