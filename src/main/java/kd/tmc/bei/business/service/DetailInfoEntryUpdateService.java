/*
 * Fills the linked transaction-detail entry of payment, receipt and agent payment bills from bank
 * transaction details. For each bill type it pages through the bills in ascending id order. For
 * every entry row it looks up a bei_transdetail_cas record whose bankcheckflag equals the row's
 * ebankcheckflag and copies fields into the row through DetailInfoExtFieldsHelper. Each page is
 * then saved in its own new transaction. The public entry point runs the three bill types in a
 * fixed order and returns an RpcResult serialized as JSON.
 */
package kd.tmc.bei.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 关联交易明细信息历史数据升级
 */
public class DetailInfoEntryUpdateService {

	private final static Log logger = LogFactory.getLog(DetailInfoEntryUpdateService.class);

	/**
	 * Base fields of the bill and its bank check entry; the helper appends type-specific fields to
	 * this string for each bill type.
	 */
	private static final String SELECT_BILL_COMMON_PROP = "id,bankcheckentity,bankcheckentity.ebankcheckflag,bankcheckentity.edetailid,bankcheckentity.edetailbillno,"
			+ "bankcheckentity.ebizdate,bankcheckentity.ecurrency,bankcheckentity.edebitamount,bankcheckentity.ecreditamount";
	private static final String SELECT_DETAIL_COMMON_PROP = "id,billno,bankcheckflag,bizdate,currency,debitamount,creditamount";

	/**
	 * 升级付款单、收款单、代理付款单的关联交易明细信息
	 */
	public String bizBillDetailInfoDataUpdate() {
		RpcResult recResult = new RpcResult();
		// An exception from any bill type skips the types after it, while pages saved before the
		// failure stay committed in their own transactions; the error status and message are then
		// set on the returned result.
		try {
			logger.info(ResManager.loadKDString("开始执行关联交易明细信息历史数据升级", "DetailInfoEntryUpdateService_1", "tmc-bei-business", new Object[0]));
			updatePaymentBill();
			updateReceivingBill();
			updateAgentBill();
			logger.info(ResManager.loadKDString("关联交易明细信息历史数据升级完毕", "DetailInfoEntryUpdateService_2", "tmc-bei-business", new Object[0]));
		} catch (Exception e) {
			recResult.setStatusCode(RpcResultStatusCode.ERROR);
			recResult.setMessage(e.getMessage());
		}
		return JSON.toJSONString(recResult);
	}

	// 排除未智能匹配、不需要匹配的单据

	private final QFilter baseFilter = new QFilter("matchflag", "not in", Arrays.asList(MatchStatusEnum.UNSMARTMATCH.getValue(), MatchStatusEnum.NONEEDMATCH.getValue()))
			.and("bankcheckentity.ebankcheckflag", "is not null", true);

	/**
	 * 更新代理付款单
	 */
	private void updateAgentBill() {
		logger.info("updateAgentPayBill------------------------------1");
		String selectProperties = SELECT_BILL_COMMON_PROP + DetailInfoExtFieldsHelper.getExtDetailInfoSelectFields("cas_agentpaybill");
		updateBill(baseFilter, "cas_agentpaybill", selectProperties);
	}

	/**
	 * 更新收款单
	 */
	private void updateReceivingBill() {
		logger.info("updateReceivingBill------------------------------1");
		String selectProperties = SELECT_BILL_COMMON_PROP + DetailInfoExtFieldsHelper.getExtDetailInfoSelectFields("cas_recbill");
		updateBill(baseFilter, "cas_recbill", selectProperties);
	}

	/**
	 * 更新付款单
	 */
	private void updatePaymentBill() {
		logger.info("updatePaymentBill------------------------------1");
		String selectProperties = SELECT_BILL_COMMON_PROP + DetailInfoExtFieldsHelper.getExtDetailInfoSelectFields("cas_paybill");
		updateBill(baseFilter, "cas_paybill", selectProperties);
	}


	/**
	 * 更新单据信息
	 * @param qFilter
	 * @param entityName
	 * @param selectProperties
	 */
	private void updateBill(QFilter qFilter, String entityName, String selectProperties) {
		logger.info(String.format("updateDetailInfo Start {%s}------------------------------1", entityName));
		// Keyset cursor: each page asks only for ids above the last one processed.
		Long beginId = 0L;
		int i = 0; // 总条数
		while (true){
			int size = 0;
			// Combined with the match-status filter, this loads at most 999 bills ordered by id.
			QFilter idFilter = new QFilter("id", ">", beginId);
			// 按id分批加载单据
			DynamicObject[] updateDo = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{idFilter, qFilter}, "id", 999);
			if(updateDo!=null && updateDo.length>0){
				size = updateDo.length;
				// One query fetches the details for every flag in the page, instead of one query
				// per entry row.
				DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", SELECT_DETAIL_COMMON_PROP + DetailInfoExtFieldsHelper.getSrcDetailInfoSelectFields(entityName),
						new QFilter[]{new QFilter("bankcheckflag", "in", Arrays.stream(updateDo).filter(o -> o.getDynamicObjectCollection("bankcheckentity")!=null)
								.flatMap(o -> o.getDynamicObjectCollection("bankcheckentity").stream().map(b -> b.getString("ebankcheckflag"))).collect(Collectors.toSet())
						)});
				for (DynamicObject entity : updateDo){
					// Because rows come sorted by id, the last id seen becomes the lower bound for
					// the next page.
					beginId = entity.getLong("id");
					DynamicObjectCollection bankCheckEntity = entity.getDynamicObjectCollection("bankcheckentity");
					if(bankCheckEntity != null && !bankCheckEntity.isEmpty()){
						for (DynamicObject entryRow : bankCheckEntity) {
							String bankCheckFlag = entryRow.getString("ebankcheckflag");
							if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
								// When several details share a flag, only the first returned one
								// is copied; rows with no matching detail are left unchanged.
								List<DynamicObject> objectList = details.stream().filter(d -> bankCheckFlag.equals(d.getString("bankcheckflag"))).collect(Collectors.toList());
								if (!objectList.isEmpty()) {
									DynamicObject detail = objectList.get(0);
									DetailInfoExtFieldsHelper.setDetailInfoEntry(detail, entryRow, DetailInfoExtFieldsHelper.getDetailInfoFields(entityName));
								}
							}
						}
					}
				}
			}
			// An empty page ends the loop. For example, 2500 bills give pages of 999, 999 and 502,
			// and the fourth, empty load stops the loop.
			if(size <= 0){
				break;
			}
			// 全量重刷直接创建新事务
			try (TXHandle tx = TX.requiresNew()) {
				logger.info(String.format("updateDetailInfo SaveBatch {%s}------------------------------2", entityName));
				// The whole page is saved, including bills whose rows found no detail.
				SaveServiceHelper.save(updateDo);
			}
			// Running total reported in the final log line, 2500 in the example above.
			i+=size;
		}
		logger.info(String.format("updateDetailInfo End {%s} TotalSize {%d}------------------------------3", entityName, i));
	}
}
