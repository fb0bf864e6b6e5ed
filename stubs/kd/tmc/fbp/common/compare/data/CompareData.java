// Stand-in for the base library's compare data: the values of one property across the records of one side.
package kd.tmc.fbp.common.compare.data;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompareData {
    private final String propName;
    private final Set<ComparePropValue> propValues = new LinkedHashSet<>();

    public CompareData(String propName) {
        this.propName = propName;
    }

    public String getPropName() {
        return propName;
    }

    public Set<ComparePropValue> getPropValues() {
        return propValues;
    }
}
