/*
 * Refreshes the bank payment status of one entry of a transfer-up bill through the bank-enterprise
 * service and writes the outcome back. The request is built from the bill, that entry and the
 * shared update-status map. handlePayDetails applies the single returned detail to the entry and
 * the bill and packs the result into a SyncStatusInfo. syncRemoteStatus forwards each such info to
 * the fca PayRpcApiService. handleException and handleRollback store the error message on the
 * entry and save the bill, and the bill and entry objects are mutated in place throughout.
 */
package kd.tmc.bei.business.ebservice.service.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.UpdateRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransUpRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * Handles exactly one bill and one of its entries per instance.
 */
public class BankTransUpUpdateService extends AbstractUpdateService {

	private DynamicObject bankTransUpBill; // 汇划单
	private DynamicObject entry; // 分录
	/**
	 * Keyed by Long ids and handed unchanged to every request builder this service creates.
	 */
	private Map<Long, String> updateStatusMap;

	public BankTransUpUpdateService(DynamicObject bankTransUpBill, DynamicObject entry, Map<Long, String> updateStatusMap) {
		// The base class receives the bill wrapped as a one-element list, together with the flag
		// false.
		super(Collections.singletonList(bankTransUpBill), false);
		this.bankTransUpBill = bankTransUpBill;
		this.entry = entry;
		this.updateStatusMap = updateStatusMap;
	}

	@Override
	public IEBRequestBuilder getRequestBuilder() {
		// A fresh builder is created on each call, so it reads the bill and entry as they are at
		// that moment.
		return new UpdateRequestBuilder(new BankTransUpRequestDataSource(bankTransUpBill, entry), updateStatusMap);
	}

	@Override
	protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
		SyncStatusInfo syncInfo = new SyncStatusInfo();
		List<SyncStatusDetail> detailList = new ArrayList<>(details.size());
		syncInfo.setDetailList(detailList);
		// 汇划单据标识
		syncInfo.setEntityType("fca_transupbill");
		// 只处理单笔返回且明细序号与当前分录一致的情况
		if (details.size() != 1 || !details.get(0).getDetailSeqID().equals(entry.getPkValue().toString())) {
			// Reached when the reply is empty, holds more than one detail, or its detail sequence
			// id differs from the entry's primary key as text.
			throw new KDBizException(ResManager.loadKDString("同步付款状态失败, 未接收到有效的银企云返回信息。",
					"BankTransUpQueryService_0", "tmc-bei-business", new Object[0]));
		}
		PayDetail firstDetail = details.get(0);
		SyncStatusDetail syncDetail = new SyncStatusDetail();
		detailList.add(syncDetail);
		// Links the sync detail back to the originating payment entry through sourceentryid.
		syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));

		// The bank-side status is mapped to a bill status value and stored on the entry before the
		// bill-level state is derived.
		String entryStatus = BeServiceHelper.transferState(firstDetail.getEbStatus()).getValue();
		entry.set("status", entryStatus);

		// The message is the formatted bank message followed by the service status message, and
		// either part is skipped when empty.
		StringBuilder msgSb = new StringBuilder();
		if (StringUtils.isNotEmpty(firstDetail.getBankMsg())) {
			msgSb.append(String.format(
					ResManager.loadKDString("银行返回信息：%s。", "BankAgentQueryService_0", "tmc-bei-business", new Object[0]),
					firstDetail.getBankMsg()));
		}
		if (StringUtils.isNotEmpty(firstDetail.getEbStatusMsg())) {
			msgSb.append(firstDetail.getEbStatusMsg());
		}
		String ebStatusMsg = msgSb.toString();
		if (StringUtils.isNotEmpty(ebStatusMsg)) {
			// Keeps at most 255 characters, so a 300-character message is cut to its first 255 and
			// a 40-character one stays whole.
			ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
		}

		entry.set("bankreturnmsg", ebStatusMsg);
		// 获取汇划分录，用于计算汇划单上的付款状态

		DynamicObjectCollection entrys = bankTransUpBill.getDynamicObjectCollection("entrys");

		// The entry status was set above, so the new value takes part in the bill-level pay state.
		String payStatus = getPayStatus(entrys);

		bankTransUpBill.set("paystate", payStatus);

		// 付款状态枚举
		BeBillStatusEnum[] billStatusEnums = BeBillStatusEnum.values();
		// Every enum constant starts at zero, so the increment below always finds a count.
		Map<BeBillStatusEnum, Integer> entryStatusMap = new HashMap<>(billStatusEnums.length);
		for (BeBillStatusEnum eachStatus : billStatusEnums) {
			entryStatusMap.put(eachStatus, 0);
		}

		// Only the row whose id matches the current entry is counted.
		for (DynamicObject row : entrys) {
			if (entry.getString("id").equals(row.getString("id"))) {
				BeBillStatusEnum rowStatus = BeBillStatusEnum.valueOf(row.getString("status"));
				entryStatusMap.put(rowStatus, entryStatusMap.get(rowStatus) + 1);
			}
		}

		// The batch id comes from the one detail that passed the check above.
		syncInfo.setBatchSeqId(details.get(0).getBatchSeqID());
		syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
		syncInfo.setErrMsg(null);
		syncInfo.setBankBillId(bankTransUpBill.getLong("id"));
		syncInfo.setPayBillId(bankTransUpBill.getLong("sourcebillid"));
		syncInfo.setBankPayStatus(payStatus);

		syncDetail.setEbStatusMsg(ebStatusMsg);
		// The bank detail sequence id is read from the entry's bankcheckflag field.
		syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));

		syncDetail.setBankEntryPayStatus(entryStatus);

		// The update counts as successful only when the returned update status equals the
		// BANK_SUCCESS value.
		boolean isSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(firstDetail.getUpdateStatus());
		entry.set("isupdatestate", isSuccess);
		// Records the per-entry outcome under the entry's primary key.
		setUpdateStatusBillStatus((Long) entry.getPkValue(), isSuccess, ebStatusMsg);

		// Clears the in-progress flag once the reply has been applied.
		bankTransUpBill.set("isupdatingstatus", 0);

		return Collections.singletonList(syncInfo);
	}

	public String getEntityName() {
		return "bei_banktransupbill";
	}

	@Override
	public BankLogInfo getBankLogInfo() {
		return BankLogInfoFactory.generateBankLogInfo(Collections.singletonList(this.bankTransUpBill));
	}

	@Override
	protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
		for (SyncStatusInfo syncInfo : syncInfoList) {
			// Makes one remote call per info, passing the entity type and the info serialized as
			// JSON.
			DispatchServiceHelper.invokeBizService("tmc", "fca", "PayRpcApiService", "syncBankBillStatus",
					new Object[] { "fca_transupbill", SerializationUtils.toJsonString(syncInfo) });
		}
	}

	public Long getBankCateId() {
		// The bank category is resolved from the entry's subacct reference.
		return BankCateHelper.getBankCateId(entry.getDynamicObject("subacct"));
	}

	@Override
	protected void handleRollback(String errMsg, Exception e) {
		DynamicObjectCollection entrys = bankTransUpBill.getDynamicObjectCollection("entrys");
		for (DynamicObject entryObj : entrys) {
			// The message is written only when the entry's key is found among the bill's entries,
			// and then the whole bill is saved.
			if (entry.getPkValue().equals(entryObj.getPkValue())) {
				entry.set("bankreturnmsg", e.getMessage());
			}
		}
		TmcDataServiceHelper.save(new DynamicObject[] { bankTransUpBill });
	}

	@Override
	protected void handleException(PayBody result, Exception e) {
		DynamicObjectCollection entrys = bankTransUpBill.getDynamicObjectCollection("entrys");
		boolean isUnknownBatch = false;
		// Only an EBBizNCException with code tmc.bei.UNKNOWN_BATCH marks the entry NC; any other
		// exception changes only the message.
		if (e instanceof EBBizNCException) {
			String code = ((EBBizNCException) e).getErrorCode().getCode();
			if ("tmc.bei.UNKNOWN_BATCH".equals(code)) {
				isUnknownBatch = true;
			}
		}
		for (DynamicObject entryObj : entrys) {
			if (entry.getPkValue().equals(entryObj.getPkValue())) {
				if (isUnknownBatch) {
					entry.set("status", BeBillStatusEnum.NC.getValue());
				}
				entry.set("bankreturnmsg", e.getMessage());
			}
		}

		// The pay state is recomputed after a possible NC change, so the saved bill reflects it.
		String payStatus = getPayStatus(entrys);
		bankTransUpBill.set("paystate", payStatus);

		TmcDataServiceHelper.save(new DynamicObject[] { bankTransUpBill });
	}
}
