/*
 * Runs a named operation on an entity from a worker thread and logs the outcome. When sourceData
 * is "newDetailSet" and primary keys were given, the operation runs on those ids; otherwise it
 * runs on the loaded data entities. The result is only logged and is not returned to the caller.
 */
package kd.tmc.bei.business.opservice.detail;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SyncMatchBillTask implements Runnable
{
  private static final Log logger = LogFactory.getLog(SyncMatchBillTask.class);
  private String operationKey;
  private String entityNumber;
  private DynamicObject[] dataEntities;
  private OperateOption option;
  private String sourceData;
  /**
   * Set only by the six-argument constructor and null otherwise, so that path always falls back to
   * dataEntities.
   */
  private Object[] newSuccessPkIds;

  public SyncMatchBillTask(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option,String sourceData) {
    this.operationKey = operationKey;
    this.entityNumber = entityNumber;
    this.dataEntities = dataEntities;
    this.option = option;
    this.sourceData = sourceData;
  }

  public SyncMatchBillTask(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option,String sourceData,Object[] newSuccessPkIds) {
    this.operationKey = operationKey;
    this.entityNumber = entityNumber;
    this.dataEntities = dataEntities;
    this.option = option;
    this.sourceData = sourceData;
    this.newSuccessPkIds = newSuccessPkIds;
  }

  public void run()
  {
    OperationResult operationResult;
    // An empty or null id array also falls back to the entities, even when the source is
    // "newDetailSet".
    if("newDetailSet".equals(this.sourceData) && EmptyUtil.isNoEmpty(newSuccessPkIds)){
      operationResult = TmcOperateServiceHelper.execOperate(this.operationKey, this.entityNumber, this.newSuccessPkIds, this.option);
    }else{
      operationResult = TmcOperateServiceHelper.execOperate(this.operationKey, this.entityNumber, this.dataEntities, this.option);
    }
    // Each log line carries sourceData so runs from different callers can be told apart.
    logger.info("{}进行匹配后的结果：{}",this.sourceData,operationResult.getMessage());
    logger.info("{}进行匹配后的完整结果：{}",this.sourceData,operationResult);
    logger.info("{}进行匹配后的操作标识：{}",this.sourceData,operationResult.isSuccess());
  }
}
