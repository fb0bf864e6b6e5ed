/*
 * Collects the matched-bill entry rows of the selected bank transaction details and hands them to
 * the auto-match service, then saves a log of them in a new transaction through
 * CasFlowConfirmLogHelper.saveCancelMatchLog. Each entry row becomes one AutoMatchInfoParam,
 * carrying the row's trace date from AutoMatchServiceHelper.getBizDate and a source entity chosen
 * from the detail's credit amount. Two kinds of detail outside the selection are also pulled in.
 * The first is the counterpart detail of a single bank-to-bank match. The second is every other
 * differ-match detail that shares an op number with a selected row; these are also merged into the
 * logged data set.
 */
package kd.tmc.bei.business.opservice.recpaydetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.CasFlowConfirmLogHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecPayCancelMatchOpService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(RecPayCancelMatchOpService.class);

	@Override
	public List<String> getSelector() {
		// Field keys to load for the operation's data entities, extended with the match field keys
		// that AutoMatchHelper supplies.
		List<String> lst = new ArrayList<>(24);
		lst.add("billno");
		lst.add("smartmatch");
		lst.add("oppunit");
		lst.add("description");
		lst.add("creditamount");
		lst.add("debitamount");
		lst.add("recedbillnumber");
		lst.add("autorecorpay");
		lst.add("receredtype");
		lst.add("company");
		lst.add("recedbilltype");
		lst.add("receredway");
		lst.add("rulename");
		lst.add("bankcheckflag");
		lst.add("ishandlink");
		lst.add("recedbillentryid");
		lst.add("currency");
		lst.add("bizdate");
		lst.addAll(AutoMatchHelper.getMatchFieldKeys());
		return lst;
	}

	public void process(DynamicObject[] detailDoArr) throws KDException {

	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		LOGGER.info("RecPayCancelMatchOpService begin");
		super.afterProcess(dataEntities);
		// Dates keyed first by recorded bill type, then by recorded bill id; the rows below look
		// up their trace date here.
		Map<String, Map<Long, Date>> bizDateMap = AutoMatchServiceHelper.getBizDate(dataEntities);
		List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(dataEntities.length);
		// Ids of counterpart details that are still to be loaded; it may hold duplicates or
		// selected ids until they are pruned below.
		List<Long> otherDetailIds = new ArrayList<>(10);
		List<Long> detailIds = new ArrayList<>(dataEntities.length);
		// A set, so a differ-match op number shared by several rows is queried only once.
		Set<String> differMatchOpNumbers = new HashSet<>(10);

		for (DynamicObject transDetail : dataEntities) {

			detailIds.add(transDetail.getLong("id"));

			// Read once per detail; every entry row of that detail is handled under the same match
			// way.
			String receredWay = transDetail.getString("receredway");
			transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {

				// 单笔勾对（银行流水 - 银行流水）时记录对方流水，后续一并取消
				String recedBillType = item.getString("e_recedbilltype");
				if ("bei_transdetail".equals(recedBillType) && "singlematch".equals(receredWay)) {
					// Only a row pointing at another bank transaction detail under single matching
					// adds a counterpart id; rows recording business bills add none.
					otherDetailIds.add(item.getLong("e_recedbillid"));
				}

				// Stays null when the bill type or bill id is absent from the date map.
				Date traceDate = null;
				if (bizDateMap.containsKey(item.getString("e_recedbilltype"))) {
					traceDate = bizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
				}
				// A detail whose credit amount EmptyUtil reports as empty counts as a payment
				// (bei_intelpay); otherwise it counts as a receipt (bei_intelrec). For example,
				// debit 500 with an empty credit gives bei_intelpay.
				String sourceEntity = EmptyUtil.isEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelpay":"bei_intelrec";
				AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(sourceEntity, transDetail.getString("billno"), transDetail.getLong("id"), item.getString("e_recedbilltype"),
						item.getString("e_recedbillnumber"), item.getLong("e_recedbillid"), item.getLong("e_recedbillentryid"), transDetail.getLong("currency.id"),
						item.getString("e_amttype"), item.getBigDecimal("e_amount"), transDetail.getString("bankcheckflag"), traceDate, item.getString("e_opnumber"),
						item.getString("e_direction"));
				// 分摊反写勾对信息，数据来源流水
				if (ReceredWayEnum.DIFFERMATCH.getValue().equals(receredWay)) {
					// Remembered so that sibling differ-match details split from the same
					// operation can be found after the loop.
					differMatchOpNumbers.add(item.getString("e_opnumber"));
					// 根据单据类型确定来源实体
					if (Arrays.asList("cas_paybill", "cas_paybill_synonym", "cas_paybill_spanmainpart", "cas_paybill_cash").contains(item.getString("e_recedbilltype"))) {
						// The four payment bill types map to the payment entity and cas_recbill
						// maps to the receipt entity; any other type falls back to the detail's
						// own entity name.
						autoMatchInfoParam.setDifferMatchSourceEntity("bei_intelpay");
					} else if ("cas_recbill".equals(item.getString("e_recedbilltype"))) {
						autoMatchInfoParam.setDifferMatchSourceEntity("bei_intelrec");
					} else {
						autoMatchInfoParam.setDifferMatchSourceEntity(transDetail.getDataEntityType().getName());
					}
				}
				// One parameter per entry row, so a detail with three rows adds three.
				tAutoMatchInfoList.add(autoMatchInfoParam);
			});
		}

		// 处理匹配流水的逻辑
		otherDetailIds.removeAll(detailIds);
		// Selected ids were removed just above, so a counterpart already in the batch is not added
		// twice. For example, if details 1 and 2 are matched to each other and both are selected,
		// the list is emptied and no load happens.
		if (!otherDetailIds.isEmpty()) {
			// Counterparts get their own date map, because the selected map was built only from
			// the selected details.
			DynamicObject[] otherDetails = TmcDataServiceHelper.load(otherDetailIds.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
			Map<String, Map<Long, Date>> otherBizDateMap = AutoMatchServiceHelper.getBizDate(otherDetails);

			for (DynamicObject transDetail : otherDetails) {
				transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {
					Date traceDate = null;
					if (otherBizDateMap.containsKey(item.getString("e_recedbilltype"))) {
						traceDate = otherBizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
					}
					String sourceEntity = EmptyUtil.isEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelpay":"bei_intelrec";
					tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntity, transDetail.getString("billno"), transDetail.getLong("id"),
							item.getString("e_recedbilltype"), item.getString("e_recedbillnumber"), item.getLong("e_recedbillid"), item.getLong("e_recedbillentryid"),
							transDetail.getLong("currency.id"), item.getString("e_amttype"), item.getBigDecimal("e_amount"),
							transDetail.getString("bankcheckflag"), traceDate, item.getString("e_opnumber"), item.getString("e_direction")));
				});
			}
		}

		// Stays null unless differ-match siblings are loaded; the log call then falls back to the
		// selected details.
		DynamicObject[] mergedData = null;

		// 勾对日志需对流水分摊匹配信息拆分（存在同一单据被分拆成多次）
		if (!differMatchOpNumbers.isEmpty()) {
			String selectProperties = "id,billno,company,bizdate,creditamount,debitamount,currency,receredway,bankcheckflag,recedbillentry," +
					"recedbillentry.e_recedbilltype,recedbillentry.e_recedbillid,recedbillentry.e_recedbillentryid,recedbillentry.e_recedbillnumber," +
					"recedbillentry.e_amttype,recedbillentry.e_amount,recedbillentry.e_direction,recedbillentry.e_opnumber";
			// Same op number, differ-match way, and not already selected; the last condition keeps
			// rows of selected details from being added a second time.
			DynamicObject[] otherDetails = TmcDataServiceHelper.load("bei_transdetail_cas", selectProperties, new QFilter[]{
					new QFilter("recedbillentry.e_opnumber", "in", differMatchOpNumbers),
					new QFilter("receredway", "=", "differmatch"),
					new QFilter("id", "not in", detailIds)
			});
			Map<String, Map<Long, Date>> otherBizDateMap = AutoMatchServiceHelper.getBizDate(otherDetails);

			for (DynamicObject transDetail : otherDetails) {
				transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {
					Date traceDate = null;
					if (otherBizDateMap.containsKey(item.getString("e_recedbilltype"))) {
						traceDate = otherBizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
					}
					String sourceEntity = EmptyUtil.isEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelpay":"bei_intelrec";
					AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(sourceEntity, transDetail.getString("billno"), transDetail.getLong("id"),
							item.getString("e_recedbilltype"), item.getString("e_recedbillnumber"), item.getLong("e_recedbillid"), item.getLong("e_recedbillentryid"),
							transDetail.getLong("currency.id"), item.getString("e_amttype"), item.getBigDecimal("e_amount"),
							transDetail.getString("bankcheckflag"), traceDate, item.getString("e_opnumber"), item.getString("e_direction"));
					// 根据单据类型确定来源实体
					if (Arrays.asList("cas_paybill", "cas_paybill_synonym", "cas_paybill_spanmainpart", "cas_paybill_cash").contains(item.getString("e_recedbilltype"))) {
						autoMatchInfoParam.setDifferMatchSourceEntity("bei_intelpay");
					} else if ("cas_recbill".equals(item.getString("e_recedbilltype"))) {
						autoMatchInfoParam.setDifferMatchSourceEntity("bei_intelrec");
					} else {
						autoMatchInfoParam.setDifferMatchSourceEntity(transDetail.getDataEntityType().getName());
					}
					tAutoMatchInfoList.add(autoMatchInfoParam);
				});
			}
			// Siblings are merged so that the log receives every detail whose rows are in the
			// parameter list; the counterparts loaded earlier are not merged.
			mergedData = (DynamicObject[]) ArrayUtils.addAll(dataEntities, otherDetails);
		}

		// 逻辑就是传给智能匹配执行反写
		AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, null, null, false, null);
		// 在新事务中记录取消勾对日志
		try (TXHandle tx = TX.requiresNew()) {
			// The log save runs only after the auto-match call has returned without throwing.
			CasFlowConfirmLogHelper.saveCancelMatchLog(mergedData == null ? dataEntities : mergedData, tAutoMatchInfoList);
		}
	}

}
