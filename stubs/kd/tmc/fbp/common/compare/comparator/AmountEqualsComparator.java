// Stand-in for the base library's amount comparator: pairs amounts whose sums agree (fewest values first), one source with several targets (relation "2"), several sources with one target ("3"), or equal amounts one to one.
package kd.tmc.fbp.common.compare.comparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.result.CompareResult;

public class AmountEqualsComparator {
    /** How many candidate values a sum is searched among. */
    private static final int MAX_CANDIDATES = 20;

    public List<CompareResult> notOneToOneCompare(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList, String matchRel) {
        List<CompareResult> results = new ArrayList<>();
        boolean manyToOne = "3".equals(matchRel);
        List<ComparePropValue> singles = sorted(manyToOne ? tarValList : srcValList);
        List<ComparePropValue> parts = sorted(manyToOne ? srcValList : tarValList);
        int maxParts = "1".equals(matchRel) ? 1 : MAX_CANDIDATES;
        for (ComparePropValue single : singles) {
            List<ComparePropValue> found = sum(parts.subList(0, Math.min(parts.size(), MAX_CANDIDATES)), amount(single), maxParts);
            if (found == null) {
                continue;
            }
            parts.removeAll(found);
            Set<Object> partIds = found.stream().map(ComparePropValue::getId).collect(Collectors.toSet());
            Set<Object> singleId = new HashSet<>();
            singleId.add(single.getId());
            results.add(manyToOne ? new CompareResult(singleId, partIds) : new CompareResult(partIds, singleId));
        }
        return results;
    }

    /** The fewest values whose amounts add up to the total (the first such set in id order); null where none does. */
    private static List<ComparePropValue> sum(List<ComparePropValue> values, BigDecimal total, int maxParts) {
        List<ComparePropValue> chosen = new ArrayList<>();
        for (int size = 1; size <= Math.min(maxParts, values.size()); size++) {
            if (search(values, 0, total, chosen, size)) {
                return chosen;
            }
        }
        return null;
    }

    private static boolean search(List<ComparePropValue> values, int from, BigDecimal rest, List<ComparePropValue> chosen, int size) {
        if (chosen.size() == size) {
            return rest.signum() == 0;
        }
        for (int i = from; i < values.size(); i++) {
            chosen.add(values.get(i));
            if (search(values, i + 1, rest.subtract(amount(values.get(i))), chosen, size)) {
                return true;
            }
            chosen.remove(chosen.size() - 1);
        }
        return false;
    }

    private static List<ComparePropValue> sorted(Set<ComparePropValue> values) {
        List<ComparePropValue> list = new ArrayList<>(values == null ? new HashSet<>() : values);
        list.sort(Comparator.comparing(v -> v.getId() instanceof Number
                ? String.format("%020d", ((Number) v.getId()).longValue()) : String.valueOf(v.getId())));
        return list;
    }

    private static BigDecimal amount(ComparePropValue v) {
        Object data = v.getData();
        return data == null || data.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(data.toString().trim());
    }
}
