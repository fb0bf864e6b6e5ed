/*
 * Validates imported bank transaction detail rows before save and attaches error messages to the
 * failing rows rather than stopping at the first failure. validate first loads the
 * settlement-centre bank ids and groups the existing import records by serial number (detailid).
 * It then walks every row: it checks duplicates or overwrite rules, the credit/debit amount rule,
 * the currency, the bank-interface and inner-account date limits, and the closed accounting
 * period. It caches account-level results per account and day. checkSortNos runs last over the
 * whole batch to require sort numbers to be filled either for every row of an account-currency
 * group or for none.
 */
package kd.tmc.bei.business.validate.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.BeiParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DetailImportSaveValdator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Every property read from the data entities in this class is added to the inherited
		// selector so the rows arrive with it loaded.
		List<String> selector = super.getSelector();
		selector.add("receredtype");
		selector.add("claimnoticebillno");
		selector.add("isdowntobankstate");
		selector.add("bankcheckflag");
		selector.add("detailid");
		selector.add("billno");
		selector.add("creditamount");
		selector.add("debitamount");
		selector.add("company");
		selector.add("bizdate");
		selector.add("biztime");
		selector.add("isdownbankjournal");
		selector.add("ismatchereceipt");
		selector.add("accountbank");
		selector.add("currency");
		selector.add("oppbanknumber");
		return selector;
	}

	public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
		// Both switches default to an empty string, and the checks they guard run when the value
		// is empty or exactly "true", so only a non-empty value other than "true" (for example
		// "false") turns a check off.
		Map<String, String> variables = getOption().getVariables();
		String checkInterFace = "";
		String settleAccountsInterFace = "";
		if (variables.containsKey("checkInterFace")) {
			checkInterFace = variables.get("checkInterFace");
		}
		if (variables.containsKey("settleAccountsInterFace")) {
			settleAccountsInterFace = variables.get("settleAccountsInterFace");
		}
		// settlecenter stays null when no settlement-centre setting exists, which disables the
		// inner-account balance-date check further down.
		QFilter settCenterSetting = new QFilter("settlecenter", "is not null", null);
		DynamicObjectCollection setCenterSettings = QueryServiceHelper.query("ifm_settcentersetting",
				"settlecenter.id as settlecenter", new QFilter[] { settCenterSetting });
		Set<Long> settlecenter = null;
		if (EmptyUtil.isNoEmpty(setCenterSettings)) {
			settlecenter = setCenterSettings.stream().map(s -> s.getLong("settlecenter")).collect(Collectors.toSet());
		}

		// Only non-blank serial numbers are collected, so one query fetches just the existing
		// records that could clash with this batch.
		List<Object> detailIds = Arrays.stream(extendDetailDatas).map(ExtendedDataEntity::getDataEntity)
				.map(b -> b.get("detailid")).filter(Objects::nonNull).filter(c -> !c.toString().trim().isEmpty())
				.collect(Collectors.toList());
		// 流水号的取值范围进行收缩，只查询此次导入的范围
		DynamicObjectCollection prefDatas = QueryServiceHelper.query("bei_betransdetail_imp", "id,detailid",
				new QFilter[] { new QFilter("detailid", "in", detailIds) });
		// Each key maps to all existing records with that serial number; updateDataValidate and
		// newDataValidate both read this map.
		Map<Object, List<DynamicObject>> prefDatasMapping = prefDatas.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(o1 -> o1.get("detailid")));
		// 对账户+日期进行校验，避免重复校验，减少性能耗时
		Map<String, List<String>> accCheckResult = new HashMap<>(16);
		// Each row goes through every check in turn and may collect several messages; an
		// accountbank-less row skips everything except the record-state and amount checks.
		for (ExtendedDataEntity extendDetailData : extendDetailDatas) {
			DynamicObject dataEntity = extendDetailData.getDataEntity();
			// A row already in the database overwrites an existing record and gets the overwrite
			// rules; a new row only gets the duplicate-serial check.
			boolean formDatabase = dataEntity.getDataEntityState().getFromDatabase();
			if (formDatabase) {
				updateDataValidate(extendDetailData, prefDatasMapping);
			} else {
				newDataValidate(extendDetailData, prefDatasMapping);
			}
			//收款金额和付款金额必须有一个且只能有一个不为0
			BigDecimal creditAmt = Optional.ofNullable(dataEntity.getBigDecimal("creditamount"))
					.orElse(BigDecimal.ZERO);
			BigDecimal debitAmt = Optional.ofNullable(dataEntity.getBigDecimal("debitamount"))
					.orElse(BigDecimal.ZERO);
			// Nulls count as zero, so exactly one side must be non-zero: credit 100 with debit 0
			// passes, while 0/0 or 50/50 both fail.
			if (creditAmt.compareTo(BigDecimal.ZERO) == 0 && debitAmt.compareTo(BigDecimal.ZERO) == 0
					|| creditAmt.compareTo(BigDecimal.ZERO) != 0 && debitAmt.compareTo(BigDecimal.ZERO) != 0) {
				addErrorMessage(extendDetailData,
						ResManager.loadKDString("交易明细中的收付款金额不合法，不能导入。",
								"TransDetailImportNewOp_1", "tmc-bei-business", new Object[0]));
			}
			//交易日期需小于“银行账户”维护的“银企接口查询功能预计开通时间”
			DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
			Date bizdate = DateUtils.getDataFormat(dataEntity.getDate("bizdate"), true);
			if (EmptyUtil.isNoEmpty(accountBank)) {
				QFilter qFilter = new QFilter("id", "=", accountBank.getPkValue());
				// The account is reloaded with the fields the later checks need (virtual flag,
				// interface flag, currencies, bank, company).
				accountBank = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks",
						"id,name,bankaccountnumber,isvirtual,issetbankinterface,currency,bank,company",
						qFilter.toArray());
				String bankNumber = accountBank.getString("bankaccountnumber");
				DynamicObject currency = dataEntity.getDynamicObject("currency");
				DynamicObjectCollection accountCurrency = accountBank.getDynamicObjectCollection("currency");
				// The row's currency is matched by number against the account's currency entries;
				// a missing currency yields no match and so the error.
				List<DynamicObject> diffCur = accountCurrency.stream()
						.filter(s -> currency != null && s.get("fbasedataid.number").equals(currency.getString("number")))
						.collect(Collectors.toList());
				if (diffCur.size() == 0) {
					addErrorMessage(extendDetailData,
							ResManager.loadKDString("填写的币种在对应银行账户中不存在，请先维护对应币种再导入。",
									"TransDetailImportNewOp_4", "tmc-bei-business", new Object[0]));
				}
				// Results are cached per "account number;yyyy-MM-dd" key. Only a non-empty cached
				// list is replayed; a key whose earlier check found nothing is stored with an
				// empty list and is checked again for the next row.
				List<String> checkResult = accCheckResult
						.getOrDefault(bankNumber + ";" + DateUtils.formatString(bizdate, "yyyy-MM-dd"), null);
				if (null != checkResult && !checkResult.isEmpty()) {
					for (String result : checkResult) {
						addErrorMessage(extendDetailData, result);
					}
				} else {
					List<String> checkList = new ArrayList<>(10);
					boolean isvirtual = accountBank.getBoolean("isvirtual");
					if (isvirtual) {
						String message = ResManager.loadKDString("银行账户【%s】的银行类别是虚拟银行，不能导入。",
								"TransDetailImportNewOp_2", "tmc-bei-business", new Object[] { bankNumber });
						addErrorMessage(extendDetailData, message);
						checkList.add(message);
					}
					//执行银企接口校验
					if (EmptyUtil.isEmpty(checkInterFace) || "true".equals(checkInterFace)) {
						boolean issetBankInterface = accountBank.getBoolean("issetbankinterface");
						if (issetBankInterface) {
							DynamicObject company = accountBank.getDynamicObject("company");
							// 公司级参数
							boolean isPredictOpenDate = BeiParameterHelper
									.getAppBoolParameter(Long.parseLong(company.getPkValue().toString()), "bei008");
							if (isPredictOpenDate) {
								// 查询银企接口查询功能功能预计开通时间
								QFilter queryFilter = new QFilter("id", "=", accountBank.getLong("id"))
										.and("entry.e_enable", "=", "1")
										.and("entry.e_bankfunction", "=", BankFuncEnum.QUERY.getValue());

								// Looks only for enabled entries of the query function, together
								// with their predicted opening date.
								DynamicObjectCollection banks = QueryServiceHelper.query("am_accountbank",
										"id,bankaccountnumber,entry,entry.e_predictopendate",
										new QFilter[] { queryFilter });
								// With no enabled query entry, the account is rejected only when
								// it has no other enabled function either; an account whose
								// enabled functions are all non-query passes this check.
								if (EmptyUtil.isEmpty(banks)) {
									queryFilter = new QFilter("id", "=", accountBank.getLong("id"))
											.and("entry.e_enable", "=", "1")
											.and("entry.e_bankfunction", "!=", BankFuncEnum.QUERY.getValue());
									banks = QueryServiceHelper.query("am_accountbank", "id,bankaccountnumber",
											new QFilter[] { queryFilter });
									if (null == banks || banks.isEmpty()) {
										// 该银行账户未启用任何银企接口功能时，不可导入交易明细
										String message = getOpenInterFaceMsg(bankNumber);
										addErrorMessage(extendDetailData, message);
										checkList.add(message);
									}
								} else {
									// Only the first returned entry is used. The row passes only
									// when its business date is before that predicted date. A
									// missing date is rejected with the same message as an opened
									// interface.
									if (banks.get(0).getDate("entry.e_predictopendate") != null) {
										Date predictOpendate = DateUtils.getDataFormat(
												banks.get(0).getDate("entry.e_predictopendate"), true);
										if (bizdate.compareTo(predictOpendate) >= 0) {
											String message = ResManager.loadKDString(
													"银行账户“%s”已开通银企接口且交易日期大于等于该账户银企接口查询功能的预计开通时间，不能导入。",
													"TransDetailImportNewOp_3", "tmc-bei-business",
													new Object[] { bankNumber });
											addErrorMessage(extendDetailData, message);
											checkList.add(message);
										}
									} else {
										//银行账户未维护银企接口查询功能的预计开通时间时，不可导入交易明细
										String message = getOpenInterFaceMsg(bankNumber);
										addErrorMessage(extendDetailData, message);
										checkList.add(message);
									}
								}
							} else {
								//不允许导入已开通银企接口的银行账户
								String message = getOpenInterFaceMsg(bankNumber);
								addErrorMessage(extendDetailData, message);
								checkList.add(message);
							}
						}
					}

					// Accounts whose bank is a settlement centre must also respect the balance
					// date of the initialized inner account with the same number.
					Long bankid = accountBank.getDynamicObject("bank").getLong("id");
					if (settlecenter != null && settlecenter.contains(bankid)) {
						QFilter qFilterIfm = new QFilter("isinit", "=", "1");
						qFilterIfm.and("inneraccount.number", "=", bankNumber);
						DynamicObjectCollection innerAccountInit = QueryServiceHelper.query("ifm_inneraccountinit",
								"amountdate", new QFilter[] { qFilterIfm });
						if (EmptyUtil.isNoEmpty(innerAccountInit)) {
							Date bankDate = DateUtils.getDataFormat(innerAccountInit.get(0).getDate("amountdate"),
									true);
							// The comparison is strict: a business date equal to the first found
							// balance date already fails.
							if (bizdate.compareTo(bankDate) >= 0) {
								String message = ResManager.loadKDString(
										"导入交易明细的银行账户是初始化的结算中心内部账户，此交易明细的交易日期需小于该内部账户对应的余额日期。",
										"TransDetailImportNewOp_6", "tmc-bei-business", new Object[0]);
								addErrorMessage(extendDetailData, message);
								checkList.add(message);
							}
						}
					}
					// The list is stored even when empty, so later rows with the same account and
					// day reuse any messages found here.
					accCheckResult.put(bankNumber + ";" + DateUtils.formatString(bizdate, "yyyy-MM-dd"), checkList);
				}
				//结账完成后，需要反结账再录入，不允许保存（交易时间）
				if (EmptyUtil.isEmpty(settleAccountsInterFace) || "true".equals(settleAccountsInterFace)) {
					DynamicObject company = accountBank.getDynamicObject("company");
					// Parameter bei015 being false is what enables the closed-period lookup; when
					// true the row is never checked against checkouts.
					boolean isPermitClose = BeiParameterHelper
							.getAppBoolParameter(Long.parseLong(company.getPkValue().toString()), "bei015");
					if (!isPermitClose) {
						QFilter queryFilter = new QFilter("org", "=", company.getPkValue());
						// Only the first cash-management initialization of the company is used,
						// and its period type selects the period outlines.
						DynamicObject[] casInit = BusinessDataServiceHelper.load("cas_cashmgtinit",
								"id,periodtype", new QFilter[] { queryFilter });
						if (EmptyUtil.isNoEmpty(casInit)) {
							DynamicObject periodType = casInit[0].getDynamicObject("periodtype");
							if (periodType != null) {
								Date detailBizDate = dataEntity.getDate("bizdate");
								QFilter typeFilter = new QFilter("group", "=", periodType.getLong("id"));
								DynamicObject[] periods = BusinessDataServiceHelper.load("bd_periodoutline_tree",
										"id,outlinebegindate,outlineenddate", new QFilter[] { typeFilter });
								// Uses the raw business date and an inclusive range on both ends,
								// compared in milliseconds; only the first matching outline is
								// used.
								List<DynamicObject> period = Arrays.stream(periods).filter(e -> detailBizDate.getTime()
										- e.getDate("outlinebegindate").getTime() >= 0
										&& detailBizDate.getTime() - e.getDate("outlineenddate").getTime() <= 0)
										.collect(Collectors.toList());
								if (period.size() > 0) {
									DynamicObject periodData = period.get(0);
									QFilter peFilter = new QFilter("periodoutline", "=",
											periodData.getLong("id"));
									DynamicObjectCollection bdPeriods = QueryServiceHelper.query("bd_period",
											"id,name,begindate,enddate", new QFilter[] { peFilter });
									// Within that outline, the first period whose begin and end
									// dates enclose the business date is taken as the row's
									// accounting period.
									Optional<DynamicObject> per = bdPeriods.stream()
											.filter(e -> detailBizDate.getTime() - e.getDate("begindate").getTime() >= 0
													&& detailBizDate.getTime() - e.getDate("enddate").getTime() <= 0)
											.findFirst();
									if (per.isPresent()) {
										DynamicObject perData = per.get();
										QFilter filter = new QFilter("org", "=", company.getPkValue());
										filter.and(new QFilter("period", "=", perData.getLong("id")));
										DynamicObjectCollection finalCheckOuts = QueryServiceHelper
												.query("cas_finalcheckout", "id,checkoutstatus", new QFilter[] { filter });
										// Only the first checkout record for the company and
										// period is read, and the row fails when its status is
										// "3".
										if (finalCheckOuts.size() > 0
												&& "3".equals(finalCheckOuts.get(0).getString("checkoutstatus"))) {
											String message = String.format(ResManager.loadKDString("该交易明细对应的会计期间【%s】已结账，请先进行反结账再导入该笔交易明细。",
													"TransDetailImportNewOp_18", "tmc-bei-business", new Object[] {}),
													perData.getString("name"));
											addErrorMessage(extendDetailData, message);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// 排序号校验
		this.checkSortNos(extendDetailDatas);
	}

	/**
	 * 排序号校验
	 * @param extendDetailDatas 本次导入的交易明细
	 */
	private void checkSortNos(ExtendedDataEntity[] extendDetailDatas) {
		// 账户-币别
		List<DynamicObject> details = Arrays.stream(extendDetailDatas).map(ExtendedDataEntity::getDataEntity)
				.collect(Collectors.toList());
		// Rows are grouped by "account number---currency number", with the literal placeholders
		// "accountbank" or "currency" when a reference is null. For example, account A in CNY
		// gives "A---CNY".
		Map<String, List<DynamicObject>> groupMap = details.stream()
				.collect(Collectors.groupingBy(v -> (v.getDynamicObject("accountbank") == null ? "accountbank" : v.getDynamicObject("accountbank").getString("bankaccountnumber"))
						+ "---" + (v.getDynamicObject("currency") == null ? "currency" : v.getDynamicObject("currency").getString("number"))));
		// 批量导入的数据按照账户、币别分组（账户和币别为空时转为分组重点内容），相同组的数据排序号，部分填写，部分未填写时，提示填写所有排序号或清空
		// Map<key,checkflag>
		Map<String, Boolean> checkFlagMap = new HashMap<>(16);
		for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
			List<DynamicObject> dataList = entry.getValue();
			// A sort number of 0 counts as not filled.
			List<Integer> sortNoList = dataList.stream().map(b -> b.getInt("sortno")).filter(c -> c != 0)
					.collect(Collectors.toList());
			// A group fails only when partly filled: sort numbers 5, 0, 7 in a group of three give
			// 2 filled of 3, so the flag is true; all zero or all filled give false.
			boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < dataList.size();
			checkFlagMap.put(entry.getKey(), checkFlag);
		}
		// 返回校验失败提示信息
		for (ExtendedDataEntity extendedDataEntity : extendDetailDatas) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
			String acctBankPropVal = accountBank == null ? "accountbank" : accountBank.getString("bankaccountnumber");
			DynamicObject currency = dataEntity.getDynamicObject("currency");
			String currencyPropVal = currency == null ? "currency" : currency.getString("number");
			// The key is rebuilt the same way as the grouping key so that it finds the group's
			// flag.
			String key = acctBankPropVal + "---" + currencyPropVal;
			// Every row of a flagged group receives the message, naming the account and currency
			// or their placeholders.
			if (checkFlagMap.get(key)) {
				String errMsg = String.format(
						ResManager.loadKDString(
								"账户“%1$s”（%2$s）本次导入数据中只有部分填写了排序号，请全部填写排序号后再导入；也可以全部清空，系统将自动根据数据导入时间进行排序。",
								"DetailImportSaveValdator_1", "tmc-bei-business", new Object[] {}),
						acctBankPropVal, currencyPropVal);
				addErrorMessage(extendedDataEntity, errMsg);
			}
		}
	}

	/**
	 * Each overwrite rule adds its own message independently, so one row can collect several
	 * refusals.
	 */
	private void updateDataValidate(ExtendedDataEntity extendDetailData,
			Map<Object, List<DynamicObject>> prefDatasMapping) {
		DynamicObject detailData = extendDetailData.getDataEntity();
		//若交易明细已经入账，则不允许覆盖
		String receredType = detailData.getString("receredtype");
		if (ReceredTypeEnum.RECERED.getValue().equals(receredType)) {
			addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已入账。",
					"TransDetailImportNewOp_8", "tmc-bei-business", new Object[0]));
		}
		//若交易明细已存在收款认领通知，则不允许覆盖
		String claimNotice = detailData.getString("claimnoticebillno");
		if (StringUtils.isNotEmpty(claimNotice)) {
			addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已存在收款认领通知。",
					"TransDetailImportNewOp_9", "tmc-bei-business", new Object[0]));
		}
		//若交易明细已下推对账单，则不允许覆盖
		boolean isDownloadToBankState = detailData.getBoolean("isdowntobankstate");
		if (isDownloadToBankState) {
			addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已下推对账单。",
					"TransDetailImportNewOp_10", "tmc-bei-business", new Object[0]));
		}
		//若交易明细已下载日记账，则不允许覆盖
		boolean isDownBankJournal = detailData.getBoolean("isdownbankjournal");
		if (isDownBankJournal) {
			addErrorMessage(extendDetailData, ResManager.loadKDString("操作失败，交易明细已下载日记账。",
					"TransDetailImportNewOp_13", "tmc-bei-business", new Object[0]));
		}
		//已匹配电子回单的交易明细，不允许覆盖
		boolean isMatchEreceipt = detailData.getBoolean("ismatchereceipt");
		if (isMatchEreceipt) {
			addErrorMessage(extendDetailData, ResManager.loadKDString("该交易明细数据已匹配电子回单，不能被覆盖。",
					"TransDetailImportNewOp_15", "tmc-bei-business", new Object[0]));
		}
		//若已存在相同流水号的其他记录，则不允许覆盖
		String detailId = detailData.getString("detailid");
		// A duplicate here means another stored record with the same serial number but a different
		// id; the record being overwritten matches its own id and is ignored.
		if (prefDatasMapping.containsKey(detailId)) {
			boolean isSameBillno = prefDatasMapping.get(detailId).stream()
					.anyMatch(item -> item.getLong("id") != detailData.getLong("id"));
			if (isSameBillno) {
				String errMsg = String.format(ResManager.loadKDString("导入失败，已存在相同流水号“%s”的记录。",
						"TransDetailImportNewOp_7", "tmc-bei-business", new Object[0]), detailId);
				addErrorMessage(extendDetailData, errMsg);
			}
		}
	}

	private void newDataValidate(ExtendedDataEntity extendDetailData,
			Map<Object, List<DynamicObject>> prefDatasMapping) {
		DynamicObject detailData = extendDetailData.getDataEntity();
		// Blank serial numbers skip the check. Otherwise any existing record with the same serial
		// number counts as a duplicate.
		Object detailId = detailData.get("detailid");
		if (null != detailId && !detailId.toString().trim().isEmpty()) {
			boolean exists = prefDatasMapping.containsKey(detailId);
			if (exists) {
				String errMsg = String.format(ResManager.loadKDString("导入失败，已存在相同流水号“%s”的记录。",
						"TransDetailImportNewOp_7", "tmc-bei-business", new Object[0]), detailId);
				addErrorMessage(extendDetailData, errMsg);
			}
		}
	}

	/**
	 * 获取银行账户已开通银企接口、不能导入的提示语
	 * @param bankNum 银行账号
	 * @return 提示语
	 */
	private String getOpenInterFaceMsg(String bankNum) {
		// Shared by three cases: no enabled interface function, no predicted opening date, and
		// parameter bei008 turned off.
		return ResManager.loadKDString("银行账户：%s已开通银企接口，不能导入。",
				"TransDetailImportNewOp_16", "tmc-bei-business",
				new Object[]{bankNum});
	}

}
