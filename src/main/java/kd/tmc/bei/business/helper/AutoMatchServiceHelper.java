/*
 * Static helpers for an automatic matching run: they read a JSON list of match settings out of a
 * CommonParam and run one parameterised SQL update per row. They also pick which bill ids may move
 * to a new status, merge and remove comma-separated check flags on bills, and find the latest
 * business date for each traced source bill. The helpers share no mutable state, and each works
 * only on its own arguments. Within the file, the exchange-bill updates build on the two flag
 * helpers, and getBizDate builds on getRecedBillType.
 */
package kd.tmc.bei.business.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchServiceHelper {
	
    private static final Log logger = LogFactory.getLog(AutoMatchServiceHelper.class);
	
	/**
	 * Key in CommonParam under which getAutoMatchInfoList expects the serialized list of
	 * AutoMatchInfoParam.
	 */
	private static final String AUTOMATCHINFOKEY = "AutoMatchInfoList";
		
	/**
	 * getRecedBillType folds these four bill types into "cas_paybill", so getBizDate traces their
	 * source bills under that shared type.
	 */
	private static final Set<String> RecedBillType = Sets.newHashSet("cas_paybill_synonym",
			"cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill_dcep");
	
    public static final String RECEREDWAY = "receredway";

    public static final String RULENAME = "rulename";
    
    public static final String DOEXECUTE = "DoExecute";

    public static final String AUTORECPAYBIZBILLID = "autoRecPayBizBillId";

    private static final String PRE_MATCH_AMT = "preMatchAmount";
    
    private static final String MATCH_FLAG = "matchFlag";

    private static final String IS_PRE_FLAG = "isPreFlag";
    
    public static final String IS_DELETE_WORK = "isDeleteWork";
    
    public static final List<String> mTmcDb = Arrays.asList(
			"fca_transupbill", 
			"fca_transdownbill",
			"ifm_transhandlebill");
	
	/**
	 * 判断是否是转换成CommomParam
	 */
	public static CommonParam getCommonParam(Object param) {
		// Any other input, null included, yields a new empty CommonParam, so callers always get an
		// object to read from.
		if (param instanceof CommonParam) {
			return (CommonParam) param;
		}
		return new CommonParam();
	}
	
	/**
	 * 获取公司和对应自动匹配规则信息
	 */
	public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam comParam) {
		String tAutoMatchInfoListStr = comParam.getString(AUTOMATCHINFOKEY);
		List<AutoMatchInfoParam> tAutoMatchInfoParamList = new ArrayList<>();
		// If parsing fails, the error is logged and the empty list created above is returned
		// instead of an exception.
		try {
			tAutoMatchInfoParamList = SerializationUtils.fromJsonStringToList(tAutoMatchInfoListStr, AutoMatchInfoParam.class);
		} catch (Exception e) {
			logger.error("获取AutoMatchInfoParam：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return tAutoMatchInfoParamList;
	}
	
	/**
	 * 批list执行sql
	 */
	public static boolean executeBatchSql(String entityName, final String tUpdateSql, List<Object[]> paramList){
		// A null or empty list returns false, so false can mean either nothing to run or a failed
		// update.
		if(paramList == null || paramList.isEmpty()){
			return false;
		}
		List<Integer> updateInfos = new ArrayList<>(paramList.size());
		for(Object[] param : paramList){
			logger.info("executeBatchSql:entityName:{},tUpdateSql:{},paramList:{}", entityName, tUpdateSql, param);
			// Each parameter row is a separate DB.update on the route of entityName's data entity
			// type. This method opens no transaction, so rows already run are not undone here when
			// a later row fails.
			int updateInfo = DB.update(DBRoute.of(EntityMetadataCache.getDataEntityType(entityName).getDBRouteKey()), tUpdateSql, param);
			logger.info("executeBatchSql:updateInfos:{}",updateInfo);
			updateInfos.add(updateInfo);
		}
		// Every row runs before this check. The result is true only if each row changed at least
		// one record.
		for(int updateInfo : updateInfos){
			if(updateInfo <= 0) return false;
		}
		return true;
	}

	
	/**
	 * Builds {trimmed headProp: {preMatchAmount, isPreFlag, matchFlag -> given prop}} and skips
	 * blank props; a null headProp becomes the key "". Example: (" h ", "amt", null, "") gives
	 * {"h": {"preMatchAmount": "amt"}}.
	 */
	public static Map<String, Map<String, String>> getFieldMap(String headProp, String preMatchAmountProp, String isPreFlagProp, String matchFlagProp){
		Map<String, String> fieldMap = new HashMap<>(3);
		if(preMatchAmountProp != null && preMatchAmountProp.trim().length() > 0){
			fieldMap.put(PRE_MATCH_AMT, preMatchAmountProp);//匹配金额引用字段key
		}
		if(isPreFlagProp != null && isPreFlagProp.trim().length() > 0){
			fieldMap.put(IS_PRE_FLAG, isPreFlagProp);//预匹配标记引用字段key
		}
		if(matchFlagProp != null && matchFlagProp.trim().length() > 0){
			fieldMap.put(MATCH_FLAG, matchFlagProp);//预匹配场景引用字段key
		}
		Map<String, Map<String, String>> resultMap = new HashMap<>(1);
		resultMap.put(headProp != null ? headProp.trim() : "", fieldMap);//更新值引用字段
		return resultMap;
	}
	
	/**
	 * 获取可以将业务单置为（已付款or已匹配）的的查明细Map，应对一个查明细中，存在多个被勾兑单据的对应情况
	 * @return 查明细ID，符合条件的被勾兑单据ID
	 */
	public static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet,
			Map<String, Map<Long, DynamicObject>> tRecedBillsMap, Boolean isAutoRecPay) {

		// Only statement entries with at least one qualifying bill id get a key, so a missing key
		// means nothing to update. A null id set gives an empty map.
		Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
		
		if(autoRecPayBizBillIdSet != null){
			tRecedBillsMap.entrySet().forEach(tRecedBillsEntry ->{
				List<Long> billstatus;
				// isAutoRecPay must be non-null because it is unboxed here. When true, bills are
				// kept if audited and their matchflag is ALL; when false, bills are kept if in PAY
				// status. In both cases the id must also be in autoRecPayBizBillIdSet.
				if (isAutoRecPay) {
					// 更新业务单状态为已勾兑
					billstatus = tRecedBillsEntry.getValue().entrySet().stream()
							.filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getKey())
									&& BillStatusEnum.AUDIT.getValue().equals(o1.getValue().getString("billstatus"))
									&& AutoMatchFlagEnum.ALL.getValue().equals(o1.getValue().getString("matchflag")))
							.map(o1 -> o1.getKey()).collect(Collectors.toList());
				} else {
					// 更新业务单状态为已付款
					billstatus = tRecedBillsEntry.getValue().entrySet().stream()
							.filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getKey())
									&& BillStatusEnum.PAY.getValue().equals(o1.getValue().getString("billstatus")))
							.map(o1 -> o1.getKey()).collect(Collectors.toList());
				}
				if(billstatus.size() > 0){
					tAutoRecPayMap.put(tRecedBillsEntry.getKey(), billstatus);
				}
			});
		}
		return tAutoRecPayMap;
	}
	
	/**
	 * 针对cas_paybill_cash、cas_paybill_dcep、cas_paybill_spanmainpart、cas_paybill_synonym处理
	 */
	public static String getRecedBillType(String key){
		// Example: "cas_paybill_dcep" returns "cas_paybill", while "cas_recbill" is returned
		// unchanged.
		if (RecedBillType.contains(key)) {
			return "cas_paybill";
		} else {
			return key;
		}
	}
	
	/**
	 * 获取业务单类型
	 */
	public static String getBunessType(String tSourceEntity, String receredWay) {
		// Reverse matching swaps the direction: bei_intelpay maps to "rec" instead of "pay". Any
		// other source entity gives null in both branches.
		if (ReceredWayEnum.REVERSEMATCH.getValue().equals(receredWay)) {
			return "bei_intelpay".equals(tSourceEntity) ? "rec" : "bei_intelrec".equals(tSourceEntity) ? "pay" : null;
		} else {
			return "bei_intelpay".equals(tSourceEntity) ? "pay" : "bei_intelrec".equals(tSourceEntity) ? "rec" : null;
		}
	}

	/**
	 * 处理对账标记,接近银行对账标记 过长，直接截取
	 * @param bankcheckBill 业务单带出的
	 * @param bankcheckflag 明细带出的
	 */
	public static String getbankcheckBill(String bankcheckBill, String bankcheckflag, int maxLength) {
		// Blank values become null first, so "" and whitespace count as absent in the cases below.
		bankcheckBill = StringUtils.trimToNull(bankcheckBill);
		bankcheckflag = StringUtils.trimToNull(bankcheckflag);
		String result = null;
		if (bankcheckBill != null && bankcheckflag != null) {
			if (bankcheckBill.equals(bankcheckflag)) {
				result = bankcheckBill;
			} else {
				// Different flag strings are split on commas and unioned in a HashSet, which drops
				// duplicates but not order. Example: "A,B" and "B,C" give A, B and C joined in
				// hash order.
				Set<String> flagList = new HashSet<>(10);
				flagList.addAll(Arrays.asList(bankcheckBill.split(",")));
				flagList.addAll(Arrays.asList(bankcheckflag.split(",")));
				if (flagList.size() > 0) {
					result = flagList.stream().collect(Collectors.joining(","));
				}
			}
		} else if (bankcheckflag != null) {
			result = bankcheckflag;
		} else {
			result = bankcheckBill;
		}
		// Truncation happens only for a positive maxLength and may cut a flag part-way.
		if (result != null && maxLength > 0 && result.length() > maxLength) {
			result = result.substring(0, maxLength);
		}
		return result;
	}
	
	/**
	 * 从对账标记中去掉要删除的明细对账标记
	 */
	public static String dealBankcheckflag(String bussFlag, String detailFlag) {
		// Equal strings return null, meaning no flag remains. If either argument is null, bussFlag
		// comes back unchanged.
		if (bussFlag != null && detailFlag != null) {
			if (bussFlag.equals(detailFlag)) {
				return null;
			} else {
				// Removes every occurrence of each detail flag, then de-duplicates in the original
				// order and rejoins. Example: "A,B,A,C" minus "B" gives "A,C". If nothing is left,
				// the result is null.
				List<String> flagList = new ArrayList<>(10);
				flagList.addAll(Arrays.asList(bussFlag.split(",")));
				flagList.removeAll(Arrays.asList(detailFlag.split(",")));
				return flagList.stream().distinct().reduce((s1, s2) -> String.join(",", s1, s2)).orElse(null);
			}
		}
		return bussFlag;
	}
	
    /**
     * Maps a trace type to the bill field that holds its check flags. Other trace types skip the
     * flag update but still get the date update.
     */
    private static final Map<String, String> TRACETYPEMAP = new HashMap<String, String>(3) {
        
        private static final long serialVersionUID = 1L;
        {
            put("buy","buybankcheckflag");
            put("sell","sellingbankcheckflag");
        }
    };
   
    /**
     * 更新结汇单
     */
    public static void updataExchangeBill(DynamicObject busnessBill, String tracetype, String bankcheckflag, Date traceDate) {
    	if (TRACETYPEMAP.containsKey(tracetype)) {
    		String sellingbankcheckflag = TRACETYPEMAP.get(tracetype);
    		String bankcheckBill = busnessBill.getString(sellingbankcheckflag);
    		// The merged flags are capped at 1024 characters.
    		busnessBill.set(sellingbankcheckflag,
    				getbankcheckBill(bankcheckBill, bankcheckflag, 1024));
    	} 
		// acttradedate keeps the later of its current value and traceDate; a null current value is
		// replaced by traceDate.
		Date exchangedate = busnessBill.getDate("acttradedate");
		//value < 0 说明 exchangedate < traceDate
		busnessBill.set("acttradedate", 
				exchangedate != null && exchangedate.compareTo(traceDate) > 0 ? exchangedate : traceDate);
    }
    
    /**
     * 更新结汇单（从匹配中移除）
     */
    public static void cancelExchangeBill(DynamicObject busnessBill, String tracetype, String bankcheckflag, Date traceDate) {
    	if (TRACETYPEMAP.containsKey(tracetype)) {
    		String sellingbankcheckflag = TRACETYPEMAP.get(tracetype);
    		String bankcheckBill = busnessBill.getString(sellingbankcheckflag);
    		// Passing "" as the second argument makes getbankcheckBill trim the remaining flags
    		// and cap them at 1024 characters, without merging anything.
    		busnessBill.set(sellingbankcheckflag, 
    				getbankcheckBill(dealBankcheckflag(bankcheckBill, bankcheckflag), "", 1024));
    	} 
    	// Unlike updataExchangeBill, the trade date is overwritten with traceDate even when the
    	// stored date is later.
    	busnessBill.set("acttradedate", traceDate);
    }

	/**
	 * 查询被勾兑单据生成业务日期/交易日期
	 * @return 被勾兑单据id=（被勾兑单据类型，被勾兑单据id，交易时间或者业务日期）
	 */
	public static Map<String, Map<Long, Date>> getBizDate(DynamicObject[] detailDoArr){
		// Collects the recedbillentry rows of all details and groups their bill ids by bill type.
		Map<String, Set<Long>> recedbillMap = Arrays.stream(detailDoArr)
				.map(o -> o.getDynamicObjectCollection("recedbillentry")).flatMap(o -> o.stream())
				.collect(Collectors.groupingBy(k -> k.getString("e_recedbilltype"),
						Collectors.mapping(v -> v.getLong("e_recedbillid"), Collectors.toSet())));
		// These detail ids are removed from the traced sources later, so a detail is never counted
		// as its own source.
		Set<Long> detailIds = Arrays.stream(detailDoArr).map(o -> o.getLong("id")).collect(Collectors.toSet());
		Map<String, HashSet<Long>> srcBills = new HashMap<>(recedbillMap.size());
		recedbillMap.entrySet().forEach(entry -> {
			// Types are normalised before tracing, and the results for all types are merged into
			// srcBills by SmartRecPayHelper.mergerMap.
			Map<String, HashSet<Long>> result = BFTrackerServiceHelper
					.findSourceBills(getRecedBillType(entry.getKey()), entry.getValue().toArray(new Long[0]));
			SmartRecPayHelper.mergerMap(srcBills, result);
		});

		Map<String, Map<Long, Date>> recedbillidMap = new HashMap<>();
		// Keeps only sources of the three listed entity types and flattens their ids into one set.
		Set<Long> srcBillIds = srcBills.entrySet().stream()
				.filter(o -> Arrays.asList("bei_transdetail_cas","bei_intelpay","bei_intelrec").contains(o.getKey()))
				.map(o -> o.getValue()).flatMap(o -> o.stream()).collect(Collectors.toSet());
		srcBillIds.removeAll(detailIds);
		// When no sources remain, no query runs and an empty map is returned.
		if(srcBillIds.size() > 0){
			String collect = AutoMatchHelper.getMatchFieldKeys().stream().collect(Collectors.joining(","));
			// All remaining source ids are looked up in bei_transdetail_cas, along with bizdate
			// and the match field keys from AutoMatchHelper.
			DynamicObjectCollection query = QueryServiceHelper.query("bei_transdetail_cas", "id,bizdate,"+ collect, new QFilter("id", "in", srcBillIds).toArray());
			// Results are grouped by recedbill type and then by recedbill id. The reducer skips
			// null bizdates, so a group with only null dates gives null.
			if(query.size() > 0){
			    // 交易日期/业务日期： 多笔被勾兑的单据（接口类型）找大的，生成的 流水按照时间最大的 生成单据日期
				recedbillidMap.putAll(query.stream().collect(
						Collectors.groupingBy(k -> k.getString("recedbillentry.e_recedbilltype"),
								Collectors.groupingBy(k -> k.getLong("recedbillentry.e_recedbillid"),
										Collectors.mapping(o -> o.getDate("bizdate"), Collectors.reducing(null,
												(Date a, Date b) -> a == null ? b : b == null ? a : a.compareTo(b) > 0 ? a : b))))));
			}
		}
		return recedbillidMap;
	}
}
