// Stand-in for the platform's base data service: the base data an org may use is that of the org itself.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("company", "in", orgIds).or(new QFilter("createorg", "in", orgIds));
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }
}
