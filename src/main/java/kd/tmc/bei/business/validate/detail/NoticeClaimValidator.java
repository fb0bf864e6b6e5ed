/*
 * Checks transaction details before a notify-claim operation. getSelector adds the fields that
 * validate reads. validate first finds claim center bills whose sourceid points at any selected
 * detail. It then checks each detail for a confirmed state, an earlier notice and a KD flag. A
 * second pass matches every detail against the notify-claim rules and reads the notification
 * setting of the matched rule entry. It adds an error when the chosen user groups or roles hold no
 * usable user, and all problems are reported per entity rather than thrown.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeClaimValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The base selector is extended rather than replaced, so these three fields are loaded
        // along with whatever the parent class needs.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("kdretflag");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Primary keys are turned into strings so that one query can filter claim center bills by
        // sourceid for every selected detail at once.
        Set<String> ids = Arrays.stream(dataEntities).map(d->String.valueOf(d.getDataEntity().getPkValue())).collect(Collectors.toSet());
        QFilter filter = new QFilter("sourceid", "in", ids);
        DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id, sourceid", new QFilter[]{filter});
        // Holds every sourceid already referenced by a claim center bill; a detail whose key
        // string is in this set has been notified before.
        Set<Object> noticeIds = claimNoticeBills.stream().map(o -> o.get("sourceid")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transDetail = dataEntity.getDataEntity();
            // 校验已确认的数据不能通知认领
            if (StringUtils.equals("3", transDetail.getString("receredtype"))) {
                String msg = ResManager.loadKDString("已确认的数据不能通知认领。", "NoticeClaimValidator_0", "tmc-bei-business");
                this.addErrorMessage(dataEntity, msg);
                // Skips the other first-pass checks, so a detail with receredtype "3" gets only
                // this message, though the rule check below still runs for it.
                continue;
            }
            // 不能重复通知认领
            if (noticeIds.contains(String.valueOf(transDetail.getPkValue()))) {
                String msg = ResManager.loadKDString("已被通知认领数据不能重复通知认领。", "NoticeClaimValidator_1", "tmc-bei-business");
                // There is no continue here, so one detail can collect both this message and the
                // KD flag message.
                this.addErrorMessage(dataEntity, msg);
            }
            // 判断是否为银企付款的交易明细
            if (EmptyUtil.isNoEmpty(transDetail.getString("kdretflag"))) {
                // Any non-empty kdretflag blocks the operation, and the message is formatted with
                // the detail's billno.
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，" +
                                        "不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。", "RecWorkbenchList_46",
                                "tmc-bei-formplugin", transDetail.getString("billno")));
            }
        }
        // The second pass matches over every selected detail, including ones that already failed a
        // check above.
        Object[] billIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getPkValue()).toArray();
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.matchNoticeClaim(billIds);
        Set<Object> entryRuleIdSet = matchResultBeanList.stream().map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());
        // Keyed by detail id, with the later result winning on a clash; for example, results (7,
        // entryA) then (7, entryB) leave entryB for detail 7.
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, e -> e, (v1,v2) -> v2));
        QFilter ruleFilter = new QFilter("entryentity.id", "in",entryRuleIdSet);
        // Only the matched entry ids and their notification settings are read, and ruleMap again
        // keeps the last row per entry id.
        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule", "entryentity.id,entryentity.e_savenotifi_TAG", new QFilter[]{ruleFilter});
        Map<Object, DynamicObject> ruleMap = ruleList.stream().collect(Collectors.toMap(e -> e.get("entryentity.id"), e -> e, (v1,v2) -> v2));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transDetail = dataEntity.getDataEntity();
            Object id = transDetail.getPkValue();
            // 最终生效配置
            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            DynamicObject ruleResult = null;
            // A detail with no match result, or whose entry is missing from ruleMap, passes
            // without a user check.
            if (matchResultBean != null) {
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
            }
            if (ruleResult != null) {
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // A blank setting or one containing "customusers" skips the check; otherwise the
                // setting is parsed as a JSON map and RecClaimHelper decides whether an enabled
                // user exists.
                if (StringUtils.isNotBlank(notify) && !notify.contains("customusers")) {
                    Map<String, Object> noticeData = (Map<String, Object>) SerializationUtils.fromJsonString(notify, Map.class);
                    boolean exist = RecClaimHelper.checkEnableUserExist(noticeData);
                    if(!exist){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。", "NoticeClaimValidator_2", "tmc-bei-business"));
                    }
                }
            }

        }
    }
}
