// Stand-in for the base library's operation service: the fields to load, the work on the records, the result.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    protected OperationResult operationResult = new OperationResult();
    protected Map<String, String> operationVariable;
    private OperateOption option = OperateOption.create();
    private String operateKey;
    private String entityKey;

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    /** Called by the host after the operation's own saving, before its transaction commits. */
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    /** Called by the host before the operation runs. */
    public void initialize(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
