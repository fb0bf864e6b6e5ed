/*
 * Cancels receipt or payment claim notices for transaction details. Each selected detail is
 * checked first. The claim-center bills named by the details' notice numbers are then loaded and
 * checked again, and those that pass are deleted in a new transaction. Rejected records add an
 * error to the shared operationResult and are skipped, so the remaining records still proceed.
 * Each claim-center bill whose deletion succeeded gets a message addressed to the users, user
 * groups, orgs and roles in its entry rows, and the batch is sent only when the extension config
 * allows it. Each stage runs only if the one before it produced a non-empty result.
 */
package kd.tmc.bei.business.opservice.claim;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.enums.ClaimAuthorityEnum;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.enums.MergeStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ExtendConfigHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 功能描述：取消认领通知<BR>
 */
public class CancelNoticeClaimService extends AbstractTmcBizOppService {
	/**
	 * Resource project name passed to ResManager.loadKDString for every localized message in this
	 * class.
	 */
	private static final String TMC_BEI_BUSINESS = "tmc-bei-business";
	private static final String CLAIM_NO = "claimno";

	@Override
	public List<String> getSelector() {
        // Asks for the notice number and receredtype fields so that validTradeDetails can read
        // them from each data entity.
        List<String> selector = new ArrayList<>();
        selector.add("claimnoticebillno");
        selector.add("receredtype");
        return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// The count is set before the empty check, so an empty array reports a bill count of 0.
		operationResult.setBillCount(dataEntities.length);
		if (EmptyUtil.isEmpty(dataEntities)) {
			return;
		}
		// The type name is taken from the first entity only, so every entity in one call is
		// treated as the same bill type. It later decides between reamount and payamount, and
		// between receipt and payment wording.
		String billType = dataEntities[0].getDataEntityType().getName();
		List<String> noticeNos = validTradeDetails(dataEntities);
		if (noticeNos.size() > 0) {
			// sourceid keys the error records for claim-center bills, and the entryentity1 fields
			// supply the message recipients in genNoticeObjects.
			String claimCenterSelect = "id,billno,claimstatus,sourceid,currency,mergestatus,reamount,payamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid";
			DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", claimCenterSelect,
					new QFilter[] { new QFilter("billno", "in", noticeNos) });
			if (EmptyUtil.isNoEmpty(noticeBills)) {
				Set<Object> claimCenterIds = validClaimCenterBills(noticeBills, noticeNos);
				if (claimCenterIds.size() > 0) {
					execCancelOp(claimCenterIds, noticeBills, billType);
				}
			}
		}
	}

	/**
	 * 检验交易明细状态
	 * 
	 */
	private List<String> validTradeDetails(DynamicObject[] dataEntities) {
		// A detail with no notice number is rejected, and one whose receredtype is "3" is rejected
		// as already confirmed. For example, details with notice numbers A, empty and B, where B
		// has receredtype "3", return [A].
		List<String> noticeNos = new ArrayList<>(dataEntities.length);
		for (DynamicObject transdetail : dataEntities) {
			String claimBillno = transdetail.getString("claimnoticebillno");
			String transDetailno = transdetail.getString("billno");
			if (!EmptyUtil.isEmpty(claimBillno)) {
				String receredtype = transdetail.getString("receredtype");
				if ("3".equals(receredtype)) {
					operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(transdetail.getPkValue(),
							String.format(
									ResManager.loadKDString("交易明细编号：%s已确认，不能取消通知认领。", "CancelNoticeClaimService_8",
											TMC_BEI_BUSINESS, new Object[0]),
									transDetailno),
							ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS,
									new Object[0])));
				} else {
					noticeNos.add(transdetail.getString("claimnoticebillno"));
				}
			} else {
				operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(transdetail.getPkValue(),
						String.format(
								ResManager.loadKDString(
										"交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。",
										"CancelNoticeClaimService_1", TMC_BEI_BUSINESS, new Object[0]),
								transDetailno),
						ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS, new Object[0])));
			}
		}
		return noticeNos;
	}

	/**
	 * 检验认领单状态
	 * 
	 */
	private Set<Object> validClaimCenterBills(DynamicObject[] noticeBills, List<String> noticeNos) {
		// 查出已生成认领单的记录
		@SuppressWarnings("unchecked")
		Set<String> claimBillNumbers = (Set<String>) QueryServiceHelper
				.query("cas_claimbill", "id,claimno", new QFilter("claimno", "in", noticeNos).toArray()).stream()
				.map(claimbill -> claimbill.getString("claimno")).collect(Collectors.toSet());

		// Holds the primary keys of the claim-center bills that pass every check, which become the
		// delete targets.
		Set<Object> claimIds = new HashSet<>(noticeBills.length);
		for (DynamicObject noticeBill : noticeBills) {
			// A notice number that already has a cas_claimbill fails first. The continue keeps
			// such a bill from also getting the status or merge error.
			if (claimBillNumbers != null && claimBillNumbers.contains(noticeBill.getString("billno"))) {
				operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(
						noticeBill.getLong("sourceid"),
						String.format(
								ResManager.loadKDString("只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领！交易明细（编号：%s）取消通知认领失败。",
										"CancelNoticeClaimService_10", TMC_BEI_BUSINESS, new Object[0]),
								noticeBill.getString("tradedetailno")),
						ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS,
								new Object[0])));
				continue;
			}
			// Only bills in WAIT status pass this check. A bill in WAIT status is still rejected
			// if its mergestatus is MARFED.
			if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
				operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(
						noticeBill.getLong("sourceid"),
						String.format(
								ResManager.loadKDString(
										"交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。",
										"CancelNoticeClaimService_1", TMC_BEI_BUSINESS, new Object[0]),
								noticeBill.getString("tradedetailno")),
						ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS,
								new Object[0])));
			} else if (MergeStatusEnum.MARFED.getValue().equals(noticeBill.getString("mergestatus"))) {
				operationResult.addErrorInfo(BeiHelper.getOperateErrorInfo(
						noticeBill.getLong("sourceid"),
						String.format(
								ResManager.loadKDString(
										"交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且未被合并的交易明细才能取消通知认领。",
										"CancelNoticeClaimService_9", TMC_BEI_BUSINESS, new Object[0]),
								noticeBill.getString("tradedetailno")),
						ResManager.loadKDString("取消通知认领。", "CancelNoticeClaimService_0", TMC_BEI_BUSINESS,
								new Object[0])));
			} else {
				claimIds.add(noticeBill.getPkValue());
			}
		}
		return claimIds;
	}

	/**
	 * 执行取消通知认领操作
	 * 
	 */
	private void execCancelOp(Set<Object> claimCenterIds, DynamicObject[] noticeBills, String billType) {
		// execOperate is read after the try block, so it must be assigned inside the block.
		OperationResult execOperate = null;
		// The delete runs in its own new transaction, which the try-with-resources closes before
		// messages are built.
		try (TXHandle tx = TX.requiresNew()) {
			// 删除认领中心单据
			execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cas_claimcenterbill",
					claimCenterIds.toArray(), OperateOption.create());
			// Only the first error of the delete operation is copied into this operation's result.
			if (!execOperate.isSuccess() && execOperate.getAllErrorInfo().size() > 0) {
				operationResult.addErrorInfo((OperateErrorInfo) execOperate.getAllErrorInfo().get(0));
			}
		}
		// Deletion can partly succeed, so messages are built only for bills whose keys are in the
		// success list.
		List<Object> successPkIds = execOperate.getSuccessPkIds();
		Map<Object, Map<String, List<Object>>> messageMap = new HashMap<>(successPkIds.size());
		// One formatter is created per call and reused for every bill's trade date in genMessage.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (DynamicObject noticeBill : noticeBills) {
			if (successPkIds.contains(noticeBill.getPkValue())) {
				Map<String, List<Object>> message = genMessage(noticeBill, sdf, billType);
				// genMessage returns null or an empty map when there is no one to notify, and
				// those bills are left out of the batch.
				if (EmptyUtil.isNoEmpty(message)) {
					messageMap.put(noticeBill.getPkValue(), message);
				}
			}
		}
		// Messages are built before this check, but they are sent only when the extension config
		// allows it.
		if (ExtendConfigHelper.shouldSendCancelClaimMsg())
			RecClaimHelper.sendClaimNoticeMessage(messageMap, "cancel");
	}

	/**
	 * 生成消息内容
	 * 
	 */
	private Map<String, List<Object>> genMessage(DynamicObject noticeBill, SimpleDateFormat sdf, String billType) {
		DynamicObjectCollection dycoll = noticeBill.getDynamicObjectCollection("entryentity1");
		// data数据用于生成推送对象
		Map<String, Object> data = new HashMap<>(16);
		// The source transaction detail id is passed as billid to the extension hook in
		// genNoticeObjects.
		data.put("billid", noticeBill.getLong("sourceid"));
		Map<String, List<Object>> noticeMap = genNoticeObjects(dycoll, data);
		if (EmptyUtil.isEmpty(noticeMap))
			return null;
		Map<String, List<Object>> message = new HashMap<>();
		message.putAll(noticeMap);
		// Receipt bills (bei_intelrec) use reamount, and every other type uses payamount. The
		// amount is passed to BeiHelper.formatDecimal with scale 2.
		BigDecimal amount = "bei_intelrec".equals(billType) ? noticeBill.getBigDecimal("reamount")
				: noticeBill.getBigDecimal("payamount");
		String amountStr = BeiHelper.formatDecimal(amount, 2);
		// The currency reference is dereferenced directly, so every notice bill needs a currency.
		String curSign = noticeBill.getDynamicObject("currency").getString("sign");
		String bizType = "bei_intelrec".equals(billType)
				? ResManager.loadKDString("收款", "CancelNoticeClaimService_3", TMC_BEI_BUSINESS, new Object[0])
				: ResManager.loadKDString("付款", "CancelNoticeClaimService_4", TMC_BEI_BUSINESS, new Object[0]);
		// 消息title
		String title = String.format(
				ResManager.loadKDString("1笔%1$s（金额：%2$s%3$s）已取消通知认领。", "CancelNoticeClaimService_5", TMC_BEI_BUSINESS,
						new Object[0]),
				bizType, curSign, amountStr);
		// Each text value is wrapped in a one-element list to fit the Map<String, List<Object>>
		// shape that holds the recipient lists.
		message.put("title", Collections.singletonList(title));
		// A missing trade time leaves the date empty in the content instead of failing.
		String dateStr = "";
		if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
			dateStr = sdf.format(noticeBill.getDate("tradetime"));
		}
		StringBuilder msgContent = new StringBuilder();
		msgContent.append(String.format(ResManager.loadKDString("以下%1$s取消通知认领，请进入%2$s入账中心查看详情：",
				"CancelNoticeClaimService_6", TMC_BEI_BUSINESS, new Object[0]), bizType, bizType)).append("\n");
		String content = String.format(
				ResManager.loadKDString(
						"%1$s金额：%2$s%3$s，对方户名：%4$s，摘要：%5$s，交易时间：%6$s，交易明细编号：%7$s，请知悉。",
						"CancelNoticeClaimService_7", TMC_BEI_BUSINESS, new Object[0]),
				bizType, curSign, amountStr, noticeBill.getString("oppunit"), noticeBill.getString("description"),
				dateStr, noticeBill.getString("tradedetailno"));
		msgContent.append(content);
		message.put("content", Collections.singletonList(msgContent.toString()));
		// The type name gets a list suffix, for example bei_intelrec becomes bei_intelrec_list.
		message.put("billtype", Collections.singletonList(billType + "_list"));
		return message;
	}

	/**
	 * 根据参数生成通知对象
	 */
	private Map<String, List<Object>> genNoticeObjects(DynamicObjectCollection dycoll, Map<String, Object> data) {
		Map<String, List<Object>> noticeMap = new HashMap<>(4);
		// The hook's returned map replaces data. Its isneednotice flag and any per-key recipient
		// lists are read below.
		data = RecClaimHelper.getNoticeObjectExt(data, "cancelclaim");
		Object needclaim = data.get("isneednotice");
		// When isneednotice is absent or false, the map stays empty, so genMessage returns null
		// and that bill gets no message.
		if (EmptyUtil.isNoEmpty(needclaim) && (boolean) needclaim) {
			// Entry rows are split by claimtype into four lists, and a row with any other
			// claimtype lands in none of them.
			noticeMap.put("userids", dycoll.stream()
					.filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype")))
					.map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
			noticeMap.put("usergroupids",
					dycoll.stream()
							.filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(),
									dy.getString("claimtype")))
							.map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
			noticeMap.put("orgids", dycoll.stream()
					.filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype")))
					.map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
			noticeMap.put("roleids", dycoll.stream()
					.filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype")))
					.map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
			// 扩展返回的通知对象非空时，覆盖默认的通知对象
			for (Map.Entry<String, List<Object>> entry : noticeMap.entrySet()) {
				@SuppressWarnings("unchecked")
				List<Object> noticeObjs = (List<Object>) data.get(entry.getKey());
				if (EmptyUtil.isNoEmpty(noticeObjs)) {
					noticeMap.put(entry.getKey(), noticeObjs);
				}
			}
		}
		return noticeMap;
	}

}
