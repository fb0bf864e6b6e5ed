/*
 * Groups transaction rows by the primary key of their company and passes the ids to
 * AutoMatchCalMultiHelper.autoMatchCal for matching, whose result is returned as is.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动勾兑匹配计算共用Helper：提供多线程实现
 *
 */
public class AutoMatchTaskHelper {

	private static final Log logger = LogFactory.getLog(AutoMatchTaskHelper.class);

	/**
	 * 按公司分组流水后进行多线程匹配计算
	 * 
	 * @param dataList 银行账户查询流水
	 * @param biztype  业务类型
	 * @return 需要更新的流水列表
	 */
	public static List<Pair<Object, List<CompareResult>>> autoMatch(List<DynamicObject> dataList, MatchBizTypeEnum biztype) {
		// Delegates with a null direction.
		return autoMatch(dataList, biztype, null);
	}

	/**
	 * 按公司分组流水后进行多线程匹配计算
	 * 
	 * @param dataList 银行账户查询流水
	 * @param biztype  业务类型
	 * @param direction 匹配收款方向
	 * @return 需要更新的流水列表
	 */
	public static List<Pair<Object, List<CompareResult>>> autoMatch(List<DynamicObject> dataList, MatchBizTypeEnum biztype, String direction) {
		// A null or empty input returns null rather than an empty list, so callers must check for
		// null.
		if (dataList != null && dataList.size() > 0) {
			Set<Object> companyPKs = new HashSet<>(dataList.size());
			Map<Object, List<Object>> tdIdMap = new HashMap<>(dataList.size());
			for(DynamicObject row : dataList){
				// Each row needs a non-null company reference here.
				Object companyId = row.getDynamicObject("company").getPkValue();
				companyPKs.add(companyId);
				// Example: rows r1 and r2 of company c1 and row r3 of company c2 give {c1: [r1,
				// r2], c2: [r3]}; companyPKs holds the same keys as this map.
				List<Object> tdIdList = tdIdMap.get(companyId);
				if(tdIdList == null){
					tdIdList = new ArrayList<>();
				}
				tdIdList.add(row.getPkValue());
				tdIdMap.put(companyId, tdIdList);
			}
			logger.info("使用多线程计算的参数:companyPKs: " + companyPKs + ";tdIdMap: " + tdIdMap + ";biztype: " + biztype);
			return AutoMatchCalMultiHelper.autoMatchCal(companyPKs, tdIdMap, biztype, direction);
		}
		return null;
	}
}
