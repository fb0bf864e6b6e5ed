// Stand-in for the base library's compare data reader: a record's value of a property, by record id.
package kd.tmc.fbp.common.compare.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareDataGetter {
    private final Map<String, Map<Object, Object>> values = new HashMap<>();

    public CompareDataGetter(List<CompareData> dataList) {
        for (CompareData data : dataList) {
            Map<Object, Object> byId = values.computeIfAbsent(data.getPropName(), k -> new HashMap<>());
            for (ComparePropValue v : data.getPropValues()) {
                byId.put(v.getId(), v.getData());
            }
        }
    }

    public Object getCompareValue(String propName, Object id) {
        Map<Object, Object> byId = values.get(propName);
        return byId == null ? null : byId.get(id);
    }
}
