/*
 * Eventual-consistency service that reads a list of maps from the "paramList" entry of its
 * CommonParam and writes each map's ruleName into the rulename field of the bei_transdetail_cas
 * record with that transDetailId. All the records are updated together in one new transaction, and
 * the method always returns null.
 */
package kd.tmc.bei.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 认领结果反写交易明细的规则名称
 */
public class ClaimWriteBackTransEcService extends EventualConsistencyService {

    public DtxResponse execute(Object param, Object param1) throws Exception {
        CommonParam commonParam = (CommonParam) param;
        List<Map<String, Object>> writeBackInfoList = (List<Map<String, Object>>) commonParam.get("paramList");
        // A missing or empty list saves nothing and still returns null.
        if (CollectionUtils.isNotEmpty(writeBackInfoList)) {
            DynamicObject[] updateArr = writeBackInfoList.stream().map(p -> {
                // The object is built around the given id as its primary key rather than being
                // loaded from the database first.
                DynamicObject transDetail = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_transdetail_cas"), p.get("transDetailId"));
                transDetail.set("rulename", p.get("ruleName"));
                return transDetail;
            }).toArray(DynamicObject[]::new);

            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.update(updateArr);
            }
        }
        return null;
    }
}
