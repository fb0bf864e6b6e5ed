/*
 * Holds the result of turning match-rule conditions into query filters: a set of QFilter objects
 * and a flag that stays FALSE until a caller sets it.
 */
package kd.tmc.bei.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 匹配规则条件转换结果：可直接用于查询的过滤条件，及条件中是否不含表达式
 */
public class BuildFilterInfo {

    /**
     * Starts as an empty set; the setter stores the reference it is given, which may be null.
     */
    private Set<QFilter> filterList = new HashSet<>();

    /** 条件不为空且不含表达式 */
    private Boolean notExistExpression = Boolean.FALSE;

    public Set<QFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(Set<QFilter> filterList) {
        this.filterList = filterList;
    }

    public Boolean getNotExistExpression() {
        return notExistExpression;
    }

    public void setNotExistExpression(Boolean notExistExpression) {
        this.notExistExpression = notExistExpression;
    }
}
