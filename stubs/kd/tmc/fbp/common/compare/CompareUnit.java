// Stand-in for the base library's compare unit: the source values and target values compared together.
package kd.tmc.fbp.common.compare;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.fbp.common.compare.data.ComparePropValue;

public class CompareUnit {
    private Set<ComparePropValue> srcValList = new LinkedHashSet<>();
    private Set<ComparePropValue> tarValList = new LinkedHashSet<>();

    public Set<ComparePropValue> getSrcValList() {
        return srcValList;
    }

    public void setSrcValList(Set<ComparePropValue> srcValList) {
        this.srcValList = srcValList;
    }

    public Set<ComparePropValue> getTarValList() {
        return tarValList;
    }

    public void setTarValList(Set<ComparePropValue> tarValList) {
        this.tarValList = tarValList;
    }
}
