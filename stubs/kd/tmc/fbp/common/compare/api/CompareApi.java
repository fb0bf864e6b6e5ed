// Stand-in for the base library's compare service: pairs records of two entities by their compare rule.
package kd.tmc.fbp.common.compare.api;

import java.util.List;

import kd.tmc.fbp.common.compare.result.CompareResult;

public interface CompareApi {

    /**
     * Pairs source records with target records one to one where the compare rule of the two entities holds,
     * within the same value of the group field.
     */
    List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String groupField);
}
