package kd.tmc.bei.business.service.factory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 交易明细与业务单据的自动匹配服务：执行匹配或撤销匹配
 */
public interface IAutoMatchService {

    /**
     * 执行（doExecute 为 true）或撤销（false）一批匹配
     *
     * @param tAutoMatchInfoList     匹配信息
     * @param receivedWay            入账方式
     * @param tRuleNameMap           交易明细id对应的匹配规则名称
     * @param doExecute              true 执行，false 撤销
     * @param autoRecPayBizBillIdSet 规则开启自动确认的业务单据id
     */
    void execute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay, Map<Object, String> tRuleNameMap,
                 boolean doExecute, Set<Object> autoRecPayBizBillIdSet);

    /**
     * 撤销一批匹配
     *
     * @param tAutoMatchInfoList 匹配信息
     * @param isDeleteWork       是否同时删除工作台数据
     */
    void cancel(List<AutoMatchInfoParam> tAutoMatchInfoList, boolean isDeleteWork);
}
