package kd.tmc.bei.business.service.factory;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 工作台入账服务：将选中的交易明细按规则或手工生成目标单据并保存
 */
public interface IWorkBenchService {

    /**
     * @param selectedPks 交易明细id
     * @param entity 交易明细实体（bei_intelrec / bei_intelpay）
     * @param result 操作结果，错误按交易明细id记录
     * @param option 保存操作的选项
     * @param target 手工下推时的目标单据
     * @param way "rule" 按规则，"hand" 手工
     * @return 有错误时为true
     */
    boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option,
                    String target, String way);
}
