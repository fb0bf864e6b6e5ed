/*
 * Groups rows by their company's pk value, collecting each row's pk under it, and passes the
 * company set and grouped ids to AutoMatchCalMultiHelper.autoMatchCal for a match business type.
 * The first autoMatch reports only whether any company got a non-empty result list. The other two
 * return the union of source ids across all comparison results, with an optional direction passed
 * through. Every row must have a non-null company.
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

public class AutoMatchScheDuleHelper {

	private static final Log logger = LogFactory.getLog(AutoMatchScheDuleHelper.class);
	
	/*
	 * succ or fail
	 */
	static public boolean autoMatch(List<DynamicObject> dataList, MatchBizTypeEnum biztype)  {
		// A null or empty list returns false without calling the matcher.
		boolean succ = false;
		
		if (dataList != null && dataList.size() > 0) {
			
			Set<Object> companyPKs = new HashSet<Object>(dataList.size());
			Map<Object, List<Object>> tdIdMap = new HashMap<Object, List<Object>>(dataList.size());
			
			for (DynamicObject row : dataList) {
				
				Object companyId = row.getDynamicObject("company").getPkValue();
				companyPKs.add(companyId);
				
				// The list is created on a company's first row and put back each time, so later
				// rows of that company append to it.
				List<Object> tdIdList = tdIdMap.get(companyId);
				if (tdIdList == null)
					tdIdList = new ArrayList<Object>();
				tdIdList.add(row.getPkValue());
				tdIdMap.put(companyId, tdIdList);
			}
			
			List<Pair<Object, List<CompareResult>>> results = 
					AutoMatchCalMultiHelper.autoMatchCal(companyPKs, tdIdMap, biztype);
			
			if (results != null && results.size() > 0) {
				for (Pair<Object, List<CompareResult>> result : results) {
					List<CompareResult> rs = result.getRight();
					
					if (rs != null && rs.size() > 0) {
						// One non-empty result list is enough, so the scan stops at the first such
						// company.
						succ = true;
						break;
					}
				}
			}		
		}
		
		return succ;
	}
	
	
	/*
	 * all succ ids
	 */
	static public HashSet<Object> autoMatch(List<DynamicObject> dataList, MatchBizTypeEnum biztype, boolean isNewMethod)  {
		// Passes a null direction to the four-argument form.
		return autoMatch(dataList, biztype, isNewMethod, null);
	}
	
	/**
	 * Returns an empty set for a null or empty list. Otherwise it gathers every source id from
	 * each CompareResult of every company.
	 */
	static public HashSet<Object> autoMatch(List<DynamicObject> dataList, MatchBizTypeEnum biztype, boolean isNewMethod, String direction)  {
		HashSet<Object> succIdSet = new HashSet<Object>();
		
		if (dataList != null && dataList.size() > 0) {
			
			Set<Object> companyPKs = new HashSet<Object>(dataList.size());
			Map<Object, List<Object>> tdIdMap = new HashMap<Object, List<Object>>(dataList.size());
			
			for (DynamicObject row : dataList) {
				
				Object companyId = row.getDynamicObject("company").getPkValue();
				companyPKs.add(companyId);
				
				List<Object> tdIdList = tdIdMap.get(companyId);
				if (tdIdList == null)
					tdIdList = new ArrayList<Object>();
				tdIdList.add(row.getPkValue());
				tdIdMap.put(companyId, tdIdList);
			}
			
			List<Pair<Object, List<CompareResult>>> results = 
					AutoMatchCalMultiHelper.autoMatchCal(companyPKs, tdIdMap, biztype, direction);
			
			if (results != null && results.size() > 0) {
				for (Pair<Object, List<CompareResult>> result : results) {
					List<CompareResult> rs = result.getRight();
					
					if (rs != null && rs.size() > 0) {
						for (CompareResult compareResult : rs)
							succIdSet.addAll(compareResult.getSrcIdSet());
					}
				}
			}
			// Logged only when the list was non-empty, after all companies' ids are merged.
			logger.info("succIdSet size:" + succIdSet.size());
			
		}
		
		return succIdSet;
	}
	
}
