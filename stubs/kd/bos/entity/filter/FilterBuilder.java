// Stand-in for the platform's filter builder: the rows of a filter condition as one query filter (all must hold).
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * ANDs each row's QFilter in order; in and not in values are split on commas; the entity type and
 * both boolean flags go unread.
 */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreUnknown) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            Object value = row.getValue();
            if ("in".equals(cp) || "not in".equals(cp)) {
                value = Arrays.asList(String.valueOf(row.getValue()).split(","));
            }
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
