/*
 * Runs a batch of bank payment bills through the AbstractPayService hooks, expecting one EB detail
 * per bill. beforeDoRequest claims the bills by moving bankpaystate from OP to OS with a guarded
 * update, then stamps the batch id, user and times. getRequestBuilder picks the builder from the
 * first bill's flags. handleSuccessResult maps each detail to its bill by id and converts EB
 * status into bankpaystate. EB_ROLL_BACK details are handled according to isBankPay. On failure,
 * bills either stay at OS with the error, revert to OP through rollBackBankBill, or have their
 * source bills released and are deleted.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.LinkPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.OverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.PayBusinessTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * EB业务类：银行付款单；构建请求
 */
public class BankPayService extends AbstractPayService{
	//本批次的批次流水号
	private String batchSeqId = DBServiceHelper.genStringId();
	/**
	 * Bills of this batch, changed in place by the hooks and then saved.
	 */
	private List<DynamicObject> bankBillList;
	
	/**
	 * The batch id is a fresh generated string per instance, not a bill id, so the list is not
	 * read here.
	 */
	public BankPayService(List<DynamicObject> bankBillList,boolean isBankPay) {
		super(isBankPay);
		this.bankBillList = bankBillList;
	}
	
	@Override	
	protected void beforeDoRequest() {
		List<Long> idList = bankBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
		// A bill moves to OS only while it is still OP and audited; the ids are inlined and the
		// states are bound.
		String sql = "update t_bei_bankpayingbill set fbankpaystate = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fbankpaystate = ? and fbillstatus = ?";
		int[] result = DB.executeBatch(DBRouteConst.TMC, sql, 
				Collections.singletonList(
						new Object[] { BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.OP.getValue(), BillStatusEnum.AUDIT.getValue() }
				)
		);
		// If any bill is not updated, for example 2 of 3 rows because one was already claimed, the
		// batch aborts before the request.
		if(result.length < 1 || result[0] != bankBillList.size()) {
			throw new EBSQLException(new EBBizErrorCode().UPDATE_SQL_EXCEPTION());
		}
		
		// Stamps the batch id into both batchseqid and serialnumber, the current user as submitter
		// and payer, and the submit, return and pay times. rollBackBankBill clears exactly these
		// fields.
		for (DynamicObject bankPayBill : bankBillList) {
			bankPayBill.set("bankpaystate", BeBillStatusEnum.OS.getValue());
			bankPayBill.set("submittime", new Date());
			bankPayBill.set("submituser", RequestContext.get().getUserId());
			bankPayBill.set("batchseqid", batchSeqId);
			bankPayBill.set("serialnumber", batchSeqId);
			bankPayBill.set("returntime", new Date());
			bankPayBill.set("payer", RequestContext.get().getUserId());
			bankPayBill.set("paytime", new Date());
		}
		
		SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
	}
	
	@Override
	public IEBRequestBuilder getRequestBuilder() {
		BankPayRequestDataSource bankPayRequestDataSource = new BankPayRequestDataSource(batchSeqId, bankBillList);
		//境外付款
		if(bankBillList.get(0).getBoolean("istranspay")) {
			return new OverseaPayRequestBuilder(bankPayRequestDataSource, false);
		}
		if(bankBillList.get(0).getBoolean("islinkpay")) {
			return new LinkPayRequestBuilder(bankPayRequestDataSource, false);
		}
		String businessType = bankBillList.get(0).getString("businesstype");
		String subBizType = PayBusinessTypeEnum.getSubBizType(businessType);
		if(subBizType == null) {
			subBizType = "pay";
		}
		return new PayRequestBuilder(subBizType,bankPayRequestDataSource, false);
	}

	@Override
	protected List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details) {
		List<SyncStatusInfo> resultList = new ArrayList<>(bankBillList.size());
		// Keys are bill ids as strings, matched against each detail's detail sequence id. A
		// duplicate bill id in the list makes toMap throw.
		Map<Object, DynamicObject> idToBankBillMap = bankBillList.stream().collect(Collectors.toMap(o -> o.getString("id"), Function.identity()));
		List<DynamicObject> rollBankBackList = new ArrayList<>(10);
		List<DynamicObject> rollBizBackList = new ArrayList<>(10);
		// Each matching detail yields its own SyncStatusInfo, so a bill echoed twice produces two
		// results. Details with no matching bill are skipped.
		for(int i = 0;i < details.size();i ++)
		{
			PayDetail detail = details.get(i);
			DynamicObject bankPayBill = idToBankBillMap.get(detail.getDetailSeqID());
			if(bankPayBill == null) {
				continue;
			}
			String ebStatus = detail.getEbStatus();
			//EB回退数据
			if("EB_ROLL_BACK".equals(ebStatus)){
				SyncStatusInfo syncInfo = new SyncStatusInfo();
				if(this.isBankPay) {
					//银行工作台：回退银行单据
					rollBackBankBill(bankPayBill);
					bankPayBill.set("bankreturnmsg", detail.getEbStatusMsg());
					rollBankBackList.add(bankPayBill);
					syncInfo.setStatusCode(EBResultStatusCode.ERROR);
				} else {
					syncInfo.setStatusCode(EBResultStatusCode.ROLLBACK);
					rollBizBackList.add(bankPayBill);
				}
				syncInfo.setBankPay(this.isBankPay);
				syncInfo.setBankBillId((Long)bankPayBill.getPkValue());
				syncInfo.setErrMsg(detail.getEbStatusMsg());
				resultList.add(syncInfo);
				continue;
			}
			SyncStatusInfo syncInfo = new SyncStatusInfo();
			syncInfo.setBankPay(this.isBankPay);
			List<SyncStatusDetail> detailList = new ArrayList<>(details.size());
			syncInfo.setDetailList(detailList);
			syncInfo.setBatchSeqId(detail.getBatchSeqID());
			syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
			syncInfo.setErrMsg(null);
			syncInfo.setBankBillId((Long)bankPayBill.getPkValue());
			syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
			// Reports the bill's state before this detail's status is applied below.
			syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));
			syncInfo.setEntityType("cas_paybill");
			
			SyncStatusDetail syncDetail = new SyncStatusDetail();
			detailList.add(syncDetail);
			syncDetail.setEbSeqId(detail.getEbSeqId());
			syncDetail.setEbStatusMsg(detail.getEbStatusMsg());
			syncDetail.setBankMsg(detail.getBankMsg());
			syncDetail.setBankBatchSeqId(detail.getBankBatchSeqId());
			syncDetail.setBankDetailSeqId(detail.getBankDetailSeqId());
			syncDetail.setResponseSerialNo(detail.getResponseSerialNo());
			
			// The EB status string is mapped to a bill status and written to bankpaystate,
			// together with the message and the bank detail sequence number. These changes are
			// made in memory only; this method does not save them.
			BeBillStatusEnum entryStatus = BeServiceHelper.transferState(ebStatus);
			bankPayBill.set("bankpaystate", entryStatus.getValue());
			bankPayBill.set("bankreturnmsg", detail.getEbStatusMsg());
			bankPayBill.set("statementrefno", detail.getBankDetailSeqId());

			// The refund flag is true only when the bank message equals the localized refund word
			// exactly.
			boolean isRefund = ResManager.loadKDString("退票", "BankBillPayQueryStragety_0","tmc-bei-business", new Object[0]).equals(detail.getBankMsg());
			bankPayBill.set("isrefund", isRefund);
			resultList.add(syncInfo);
		}
		// Bank-side rollbacks are saved together. Business-side rollbacks are then deleted,
		// without the OS check used in handleBizPayRollback.
		if(EmptyUtil.isNoEmpty(rollBankBackList)) {
			TmcDataServiceHelper.save(rollBankBackList.toArray(new DynamicObject[] {}));
		}
		if(EmptyUtil.isNoEmpty(rollBizBackList)) {
			deleteBankBill(rollBizBackList);
		}
		return resultList;
	}
	
	@Override
	protected void handleEBException(String errMsg) {
		// Bills stay at OS with the error message, so the OP-guarded update will not claim them
		// again.
		for(DynamicObject bankBill : bankBillList) {
			bankBill.set("bankpaystate", BeBillStatusEnum.OS.getValue());
			bankBill.set("bankreturnmsg", errMsg);
		}
		TmcDataServiceHelper.save(bankBillList.toArray(new DynamicObject[] {}));
	}
	
	/**
	 * 银行工作台报错时回退
	 */
	@Override
	protected void handleBankPayRollback(String errMsg) {
		// Each bill reverts to OP. The message is stored only if errMsg carries the pre-processing
		// prefix: then it goes to bills whose id is a key in the JSON after the prefix, or to
		// every bill if that text fails to parse.
		for (DynamicObject bankPayBill : bankBillList) {
			rollBackBankBill(bankPayBill);
			String preError = String.format(ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice", new Object[0]),":");
			if(errMsg.contains(preError)) {
				try {
					// split treats the prefix as a regular expression; index 1 is the text after
					// its first occurrence.
					String jsonStr = errMsg.split(preError)[1];
					@SuppressWarnings("unchecked")
					Map<String,String> map = JSON.parseObject(jsonStr,Map.class);
					for (Map.Entry<String, String> message : map.entrySet()) {
						if((bankPayBill.getPkValue() + "").equals(message.getKey())) {
							bankPayBill.set("bankreturnmsg", errMsg);
						}
					}
				} catch (Exception e) {
					bankPayBill.set("bankreturnmsg", errMsg);
				}
			}
		}
		SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
	}

	/**
	 * Undoes the stamps made in beforeDoRequest and returns bankpaystate to OP. It does not save;
	 * callers do.
	 */
	private void rollBackBankBill(DynamicObject bankPayBill) {
		bankPayBill.set("bankpaystate", BeBillStatusEnum.OP.getValue());
		bankPayBill.set("submittime", null);
		bankPayBill.set("submituser", null);
		bankPayBill.set("batchseqid", null);
		bankPayBill.set("serialnumber", null);
		bankPayBill.set("returntime",null);
		bankPayBill.set("payer", null);
		bankPayBill.set("paytime", null);
	}
	
	/**
	 * 付款工作台报错时回退：释放源单并删除银行付款单
	 */
	@Override
	protected  void handleBizPayRollback(String errMsg) {
		//释放单据
		Object [] sourceBillIdArr = bankBillList.stream().map(o -> o.getLong("lastsourcebillid")).filter(o -> o != 0).toArray();
		// Source ids of 0 are dropped. The rest are loaded with this service's entity metadata,
		// reset to AUDIT with payunique -1, and saved before the delete.
		if(sourceBillIdArr.length > 0) {
			DynamicObject[] sourceBillArr = TmcDataServiceHelper.load(sourceBillIdArr, EntityMetadataCache.getDataEntityType(getEntityName()));
			for(DynamicObject sourceBill : sourceBillArr) {
				//源单状态回退为已审核
				sourceBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
				sourceBill.set("payunique", -1L);
			}
			SaveServiceHelper.save(sourceBillArr);
		}
		//删单
		Object [] idArr = bankBillList.stream().map(o -> o.getPkValue()).toArray(); 
		// Only bills still at OS are deleted. A count below the batch size means some bill's state
		// changed, and a refresh message is raised after the source bills are already saved.
		QFilter idFilter = new QFilter("id", "in", idArr);
		QFilter payStateFilter = new QFilter("bankpaystate", "=", BeBillStatusEnum.OS.getValue());
		int lines = DeleteServiceHelper.delete(getEntityName(), new QFilter[]{idFilter,payStateFilter});
		if(lines != bankBillList.size()) {
			throw new KDBizException(ResManager.loadKDString("银行付款状态已更新，请刷新再操作。", "GenerateBankPayBillService_0", "tmc-bei-business", new Object[0]));
		}
	}
	
	/**
	 * 删除回退的银行付款单
	 */
	private void deleteBankBill(List<DynamicObject> rollBizBackList) {
		// Deletes by id alone, with no state filter and no count check.
		if(EmptyUtil.isNoEmpty(rollBizBackList)) {
			Object [] idArr = rollBizBackList.stream().map(o -> ((DynamicObject)o).getPkValue()).toArray(); 
			QFilter idFilter = new QFilter("id", "in", idArr);
			DeleteServiceHelper.delete(getEntityName(), new QFilter[] { idFilter});
		}
	}

	@Override
	protected List<DynamicObject> getBankBillList() {
		return this.bankBillList;
	}

	public String getEntityName() {
		return "bei_bankpaybill";
	}

	@Override
	public BankLogInfo getBankLogInfo() {
		return BankLogInfoFactory.generateBankLogInfo(this.bankBillList);
	}

	public Long getBankCateId() {
		// The bank category comes from the first bill's account bank only.
		return BankCateHelper.getBankCateId(bankBillList.get(0).getDynamicObject("accountbank"));
	}

}
