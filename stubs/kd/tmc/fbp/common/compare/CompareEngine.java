// Stand-in for the base library's compare engine: turns the source and target records (maps with an "id") into compare data by property and lets a strategy pair them.
package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.AbstractMultiRuleCompareStrategy;

public class CompareEngine {
    private final List<CompareData> srcDataList;
    private final List<CompareData> tarDataList;

    public CompareEngine(List<Map<String, Object>> srcList, List<Map<String, Object>> tarList) {
        this.srcDataList = toCompareData(srcList);
        this.tarDataList = toCompareData(tarList);
    }

    public List<CompareResult> compare(AbstractMultiRuleCompareStrategy strategy) {
        return strategy.compare(srcDataList, tarDataList);
    }

    private static List<CompareData> toCompareData(List<Map<String, Object>> records) {
        Map<String, CompareData> byProp = new LinkedHashMap<>();
        for (Map<String, Object> record : records) {
            Object id = record.get("id");
            for (Map.Entry<String, Object> e : record.entrySet()) {
                byProp.computeIfAbsent(e.getKey(), CompareData::new).getPropValues().add(new ComparePropValue(id, e.getValue()));
            }
        }
        return new ArrayList<>(byProp.values());
    }
}
