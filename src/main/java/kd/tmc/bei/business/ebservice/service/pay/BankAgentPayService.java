/*
 * Runs a bank-agent payment batch through the hooks of AbstractPayService. Every hook works on the
 * bill list passed to the constructor. The batch sequence id is the first bill's id, so the list
 * must not be empty. beforeDoRequest claims the bills by moving their pay state from OP to OS with
 * a guarded SQL update, and getRequestBuilder picks the builder from the first bill.
 * handleSuccessResult matches returned details to bill entries. The failure handlers then either
 * keep the bills at OS, return them to OP, or release the source bills and delete the bank bills.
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

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.OverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.PayBusinessTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行代发EB服务类
 */
public class BankAgentPayService extends AbstractPayService{
	/**
	 * Bills handled as one batch; the hooks change them in place and then save them.
	 */
	private List<DynamicObject> bankBillList;
	/**
	 * Id of the first bill, reused as the batch sequence id for the request data source and as
	 * each bill's serial number.
	 */
	private String batchSeqId;
	
	/**
	 * Reading element 0 throws on an empty list, so a batch needs at least one bill.
	 */
	public BankAgentPayService(List<DynamicObject> bankBillList, boolean isBankPay) {
		super(isBankPay);
		this.bankBillList = bankBillList;
		this.batchSeqId = bankBillList.get(0).getString("id");
	}

	@Override
	protected void beforeDoRequest() {
		List<Long> idList = bankBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
		// A single conditional update moves every listed bill to OS, but only where it is still OP
		// and audited. The ids are inlined into the SQL, while the three states are bind
		// parameters.
		int[] result = DB.executeBatch(
			DBRouteConst.TMC,
			"update t_bei_bankagentpaybill set fpaystate = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fpaystate = ? "
					+ " and fbillstatus = ?",
			Collections.singletonList(
				new Object[]{
					BeBillStatusEnum.OS.getValue(),BeBillStatusEnum.OP.getValue(), BillStatusEnum.AUDIT.getValue()
			}));
		// The affected row count must equal the bill count. If, for example, 2 of 3 rows update
		// because one bill was already claimed or not audited, the whole batch stops before
		// anything is sent.
		if(result.length < 1 || result[0] != bankBillList.size()) {
			throw new EBSQLException(new EBBizErrorCode().UPDATE_SQL_EXCEPTION());
		}
		// Mirrors the database change on the in-memory bills and their entries, so the save below
		// writes OS rather than the stale OP values.
		for(DynamicObject bankAgentBill : bankBillList) {
			DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
			for(DynamicObject entry : entries) {
				entry.set("status", BeBillStatusEnum.OS.getValue());
			}
			bankAgentBill.set("serialnumber", batchSeqId);
			bankAgentBill.set("submittime", new Date());
			bankAgentBill.set("paystate",BeBillStatusEnum.OS.getValue());
		}
		SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Returns one SyncStatusInfo per bill with at least one matched entry, so the result can be
	 * shorter than the bill list. Entries are matched by primary key against each detail's detail
	 * sequence id.
	 */
	@Override
	protected List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details) {
		List<SyncStatusInfo> resultList = new ArrayList<>(bankBillList.size());
		//明细流水号重复时只保留第一条
		Map<String, PayDetail> detailSeqIdToDetailMap = details.stream().collect(Collectors.toMap(detail -> detail.getDetailSeqID(),Function.identity(),(a,b)->a));
		for (DynamicObject bankAgentBill : bankBillList) {
			DynamicObjectCollection entryList = bankAgentBill.getDynamicObjectCollection("entrys");
			SyncStatusInfo syncInfo = new SyncStatusInfo();
			List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
			// This local hides the field; it holds the batch of this bill's first matched detail,
			// and stays null when no entry matched a returned detail.
			String batchSeqId = null;
			for(DynamicObject entry : entryList) {
				String entryIdStr = entry.getPkValue().toString();
				// The key is compared as a string, so a detail whose sequence id is "101" matches
				// the entry whose primary key is 101.
				PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);
				//不在返回结果中的分录跳过
				if (detail == null) {
					continue;
				}
				// Only the first matched detail's batch id is kept; later details of the same bill
				// are not checked against it.
				if(batchSeqId == null) {
					batchSeqId = detail.getBatchSeqID();
				}
				SyncStatusDetail syncDetail = new SyncStatusDetail();
				syncDetail.setEbSeqId(detail.getEbSeqId());
				syncDetail.setEbStatusMsg(detail.getEbStatusMsg());
				syncDetail.setBankMsg(detail.getBankMsg());
				syncDetail.setBankBatchSeqId(detail.getBankBatchSeqId());
				syncDetail.setBankDetailSeqId(detail.getBankDetailSeqId());
				syncDetail.setResponseSerialNo(detail.getResponseSerialNo());
				// The entry's current local status is reported, not a status taken from the EB
				// response.
				syncDetail.setBankEntryPayStatus(entry.getString("status"));
				syncDetail.setPayBillEntryId((Long)entry.getPkValue());
				syncStatusList.add(syncDetail);
			}
			// The bill is marked SUCCESS whatever each detail's EB status says.
			if(batchSeqId != null) {
				syncInfo.setBatchSeqId(batchSeqId);
				syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
				syncInfo.setErrMsg(null);
				syncInfo.setBankBillId((Long)bankAgentBill.getPkValue());
				syncInfo.setPayBillId(bankAgentBill.getLong("sourcebillid"));
				syncInfo.setDetailList(syncStatusList);
				syncInfo.setEntityType("cas_agentpaybill");
				resultList.add(syncInfo);
			}
		}
		return resultList;
	}
	
	/**
	 * EB异常处理
	 */
	@Override
	protected void handleEBException(String errMsg) {
		// Bills and all their entries stay at OS and each entry stores the error, so the
		// OP-guarded update in beforeDoRequest will not claim them again.
		for(DynamicObject bankAgentBill : bankBillList) {
			bankAgentBill.set("paystate", BeBillStatusEnum.OS.getValue());
			for(DynamicObject entry : bankAgentBill.getDynamicObjectCollection("entrys")) {
				entry.set("status", BeBillStatusEnum.OS.getValue());
				entry.set("bankreturnmsg", errMsg);
			}
		}
		SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 银行工作台报错时回退
	 */
	@Override
	protected void handleBankPayRollback(String errMsg) {
		// Returns bills and entries to OP and clears the serial number and submit time, so
		// beforeDoRequest can claim them again.
		for(DynamicObject bankAgentBill : bankBillList) {
			DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
			for(DynamicObject entry : entries) {
				entry.set("status", BeBillStatusEnum.OP.getValue());
				// Builds the localized pre-processing failure prefix followed by a colon. When
				// errMsg contains it, the text after it is read as a JSON map keyed by entry id.
				// Otherwise no entry message changes.
				String preError = String.format(ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice", new Object[0]),":");
				if(errMsg.contains(preError)) {
					try {
						// split treats the prefix as a regular expression; index 1 is the text
						// after its first occurrence.
						String jsonStr = errMsg.split(preError)[1];
						@SuppressWarnings("unchecked")
						Map<String,String> map = JSON.parseObject(jsonStr,Map.class);
						for (Map.Entry<String, String> message : map.entrySet()) {
							// Only an entry whose id is a map key receives the message, and the
							// full errMsg is stored rather than the map value.
							if((entry.getPkValue() + "").equals(message.getKey())) {
								entry.set("bankreturnmsg", errMsg);
							}
						}
					} catch (Exception e) {
						// If the text after the prefix cannot be parsed, every entry gets the
						// whole message.
						entry.set("bankreturnmsg", errMsg);
					}
				}
			}
			bankAgentBill.set("serialnumber", null);
			bankAgentBill.set("submittime", null);
			bankAgentBill.set("paystate", BeBillStatusEnum.OP.getValue());
		}
		SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 付款工作台报错时回退：释放源单并删除银行单据
	 */
	@Override
	protected void handleBizPayRollback(String errMsg) {
		//释放单据
		Object [] sourceBillIdArr = bankBillList.stream().map(o -> o.getLong("LASTSOURCEBILLID")).filter(o -> o != 0).toArray();
		// Bills whose LASTSOURCEBILLID is 0 have no source bill and are filtered out. The rest are
		// loaded with the metadata of getEntityName(), reset to AUDIT with payunique -1, and
		// saved.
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
		// changed, and a refresh message is raised after the source bills were already saved.
		QFilter idFilter = new QFilter("id", "in", idArr);
		QFilter payStateFilter = new QFilter("paystate", "=", BeBillStatusEnum.OS.getValue());
		int lines = DeleteServiceHelper.delete(getEntityName(), new QFilter[]{idFilter,payStateFilter});
		if(lines != bankBillList.size()) {
			throw new KDBizException(ResManager.loadKDString("银行付款状态已更新，请刷新再操作。", "GenerateBankPayBillService_0", "tmc-bei-business", new Object[0]));
		}
	}

	@Override
	protected List<DynamicObject> getBankBillList() {
		return bankBillList;
	}

	public String getEntityName() {
		return "bei_bankagentpay";
	}

	@Override
	public BankLogInfo getBankLogInfo() {
		return BankLogInfoFactory.generateBankLogInfo(this.bankBillList);
	}

	@Override
	public IEBRequestBuilder getRequestBuilder() {
		// The first bill decides the route for the whole batch. An overseas transfer flag selects
		// the oversea builder; otherwise the business type is mapped to a sub-business type, with
		// pay_for_salary as the default when it has no mapping.
		boolean isOverseaPay = bankBillList.get(0).getBoolean("istranspay");
		BankAgentRequestDataSource bankAgentRequestDataSource = new BankAgentRequestDataSource(batchSeqId, bankBillList);
		if(isOverseaPay) {
			return new OverseaPayRequestBuilder(bankAgentRequestDataSource, true);
		}
		String businessType = this.bankBillList.get(0).getString("businesstype");
		String subBizType = PayBusinessTypeEnum.getSubBizType(businessType);
		if(subBizType == null) {
			subBizType = "pay_for_salary";
		}
		return new PayRequestBuilder(subBizType,bankAgentRequestDataSource, true);
	}

	public Long getBankCateId() {
		// The bank category comes from the first bill's account bank only.
		return BankCateHelper.getBankCateId(bankBillList.get(0).getDynamicObject("accountbank"));
	}

}
