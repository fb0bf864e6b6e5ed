/*
 * Builds one page of a transaction-detail query request for a bank account. It reads dates, paging
 * and the account from a shared DetailQueryInfo. Each buildRequest call increments that object's
 * page number, so repeated calls page forward and the call order matters.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailRequest;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailRequestBody;

public class DownTransDetailBuilder implements IEBRequestBuilder {
	
	private DetailQueryInfo detailQueryInfo;

	public DownTransDetailBuilder(DetailQueryInfo detailQueryInfo) {
		this.detailQueryInfo = detailQueryInfo;
	}
	
	@Override
	public EBRequest buildRequest() {
		EBHeader header = buildHeader();
		DetailRequest request = new DetailRequest();
		request.setHeader(header);
		DetailRequestBody body = new DetailRequestBody();
		// A new global id is used as the serial number, so each request gets a fresh one.
		String serialNo = Long.valueOf(DBServiceHelper.genGlobalLongId()).toString();
		body.setSerialNo(serialNo);
		body.setStartDate(DateUtils.formatString(detailQueryInfo.getBeginDate(),"yyyyMMdd"));
		body.setEndDate(DateUtils.formatString(detailQueryInfo.getEndDate(), "yyyyMMdd"));
		body.setPageSize(detailQueryInfo.getPageSize());
		body.setPageNum(detailQueryInfo.getPageNum());
		// Advances the shared cursor after the current page is copied; for example, page 1 is
		// requested and the info then holds 2 for the next call.
		detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() + 1);
		body.setDownloadFromBank(detailQueryInfo.isDownloadFromBank());
		DynamicObject bank = detailQueryInfo.getBankAcct().getDynamicObject("bank");
		String swCode = "";
		// An account with no bank sends an empty swift code instead of failing.
		if(bank != null ){
			swCode = bank.getString("swift_code");
		}
		body.setSwiftCode(swCode);
		request.setBody(body);
		return request;
	}
	
	protected EBHeader buildHeader() {
		EBHeader header = new EBHeader();
		header.setClientName(ResManager.loadKDString("示例下一代云ERP","AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
		header.setClientVersion("V1.0");
		header.setCurrency("CNY");
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("detail");
		header.setSubBizType("normal_detail");
		header.setOperationName("detail");
		header.setAccNo(detailQueryInfo.getBankAcct().getString("bankaccountnumber"));
		// Replaces the CNY set above with the query's currency number, so the header carries the
		// account's own currency.
		header.setCurrency(detailQueryInfo.getCurr().getString("number"));
		return header; 
	}

}
