/*
 * Pushes bank transaction details out for claim notification according to the capital matching
 * rules they match, and optionally messages the users who should claim them. process matches each
 * record to a rule entry, reads that entry's saved notification setting and sorts records into
 * pushable ones and failures. Pushable records get their setting cached and are sent through the
 * pushandsave operation on bei_transdetail_cas. The ids that operation accepts are kept in
 * successPkIdList, which noticeMessage and afterProcess both read, so process must run before
 * either of them. afterProcess reports those ids as the operation's successes and writes a
 * notice-claim log for them.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.CasFlowConfirmLogHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.ExtendConfigHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeClaimService extends AbstractTmcBizOppService {

    /**
     * Shared cache where each record's notification setting is stored under its id as a string,
     * and its rule name under the id followed by "rulesname".
     */
    private static final IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    private static final Log LOGGER = LogFactory.getLog(NoticeClaimService.class);
    /**
     * Replaced in process by the ids pushandsave succeeded on; it stays empty if nothing was
     * pushable.
     */
    private List<Object> successPkIdList = new ArrayList<>(10);

    @Override
    public List<String> getSelector() {
        // Fields loaded for each record; rulename is the capital matching rule name.
        List<String> lst = new ArrayList<>(3);
        lst.add("receredtype");
        lst.add("claimnoticebillno");
        lst.add("debitamount");
        lst.add("creditamount");
        //资金匹配规则名称
        lst.add("rulename");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        List<DynamicObject> successDetails = new ArrayList<>(10);
        List<DynamicObject> failIds = new ArrayList<>(10);
        Map<String, String> ruleNotice = new HashMap<>(16);

        // 匹配交易流水所引用的规则
        Object[] unNoticeIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();

        // One bean per record that matched a rule; records with no match have no bean and fail
        // below.
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.matchNoticeClaim(unNoticeIds);

        Set<Object> entryRuleIdSet = matchResultBeanList.stream()
            .map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());

        // If two beans share a record id, the later one wins.
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream()
            .collect(Collectors.toMap(MatchResultBean::getId, e -> e, (v1, v2) -> v2));

        // Loads the notification setting of every matched rule entry, so the loop below can look
        // each one up by entry id without another query.
        DynamicObjectCollection ruleList = QueryServiceHelper.query(
            "cas_recpayrule",
            "entryentity.id,entryentity.e_savenotifi_TAG",
            new QFilter[]{new QFilter("entryentity.id", "in", entryRuleIdSet)}
        );

        Map<Object, DynamicObject> ruleMap = ruleList.stream()
            .collect(Collectors.toMap(e -> e.get("entryentity.id"), e -> e, (v1, v2) -> v2));

        for (DynamicObject dataEntity : dataEntities) {
            Object id = dataEntity.getPkValue();
            DynamicObject ruleResult = null;
            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            // A single space is the rule name cached for unmatched records.
            String ruleName = " ";
            if (matchResultBean != null) {
                //匹配成功
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
                ruleName = matchResultBean.getNewRuleName();
            }
            // Stays true unless the enriched setting says no notice is needed; a false value still
            // pushes the record but sends no message for it.
            boolean isneedclaim = true;
            // ruleResult can be non-null only when matchResultBean was found, so the entry id read
            // below always has a bean behind it.
            if (ruleResult != null) {
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // Only settings that contain "customusers" are enriched and checked; any other
                // non-blank setting is pushed as it is and counts as needing a claim.
                if (StringUtils.isNotEmpty(notify) && notify.contains("customusers")) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(notify, Map.class);
                    data.put("billid", id);
                    data.put("ruleentryid", matchResultBean.getEntryRuleId());
                    data = RecClaimHelper.getNoticeObjectExt(data, "claim");
                    Object needclaim = data.get("isneednotice");
                    // There are three outcomes: a notice is needed and an enabled user exists, so
                    // the enriched JSON is kept; a notice is needed but no enabled user exists, so
                    // the record fails; or no notice is needed, so the original JSON is kept and
                    // isneedclaim is cleared.
                    if (EmptyUtil.isNoEmpty(needclaim) && (Boolean) needclaim) {
                        notify = SerializationUtils.toJsonString(data);
                        if (!RecClaimHelper.checkEnableUserExist(data)) {
                            LOGGER.info("选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。");
                            // A null setting sends this record to failIds at the blank check
                            // below.
                            notify = null;
                        }
                    } else {
                        isneedclaim = false;
                    }
                }
                if (StringUtils.isNotBlank(notify)) {
                    successDetails.add(dataEntity);
                    // The cache is filled before pushandsave runs, so the setting and rule name
                    // are already stored when the push happens.
                    cache.put(id.toString(), notify);
                    cache.put(id + "rulesname", ruleName);
                    if (isneedclaim) {
                        // Only records that need a claim feed the message recipients.
                        ruleNotice.put(id.toString(), notify);
                    }
                } else {
                    failIds.add(dataEntity);
                }
            } else {
                failIds.add(dataEntity);
            }
        }
        if (!successDetails.isEmpty()) {
            LOGGER.info("pushandsave:{}", successDetails);
            // Runs without throwing, so per-record errors come back in the result and are copied
            // below instead of stopping the batch.
            OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas", successDetails.stream().map(e -> e.get("id")).toArray(), OperateOption.create());
            // noticeMessage queries the details by these ids, so this assignment must come before
            // it.
            successPkIdList = operationResult.getSuccessPkIds();
            LOGGER.info("notice");
            List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
            // Each push error is re-added at Error level to this operation's own result, keyed by
            // the same record.
            if (!allErrorOrValidateInfoList.isEmpty()) {
                allErrorOrValidateInfoList.forEach(errInfo -> {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(errInfo.getPkValue());
                    operateErrorInfo.setTitle(errInfo.getTitle());
                    operateErrorInfo.setMessage(errInfo.getMessage());
                    this.operationResult.addErrorInfo(operateErrorInfo);
                });
            }
            //认领发送消息由参数控制
            if (ExtendConfigHelper.shouldSendClaimMsg()) {
                noticeMessage(ruleNotice);
            }
        }
        // Records with no matched rule, no stored setting, or no enabled claim user each get one
        // error naming their billno.
        if (!failIds.isEmpty()) {
            failIds.forEach(detail -> {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setPkValue(detail.getPkValue());
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。", "ClaimRecWorkbenchList_1", "tmc-bei-business", new Object[0]), detail.get("billno")));
                this.operationResult.addErrorInfo(operateErrorInfo);
            });
        }

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Overrides the success list with the ids pushandsave actually accepted, not the ids
        // passed into process.
        operationResult.setSuccessPkIds(successPkIdList);
        //为操作成功的交易流水记录通知认领日志
        try (TXHandle tx = TX.requiresNew()) {
            CasFlowConfirmLogHelper.saveNoticeLog(successPkIdList.stream().map(id -> (Long) id).collect(Collectors.toList()));
        }
    }

    /**
     * 消息通知
     *
     * @param ruleNotice —— 方案通知数据集
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // 通知对象信息集合
        List<Set<Long>> ruleList = new ArrayList<>(ruleNotice.size());
        // Union of every recipient, used to count how many records each one is named for.
        Set<Long> allUserId = new HashSet<>();
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            List<Long> userGroupids = (List<Long>) map.get("usergroupids");
            List<Long> orgids = (List<Long>) map.get("orgids");
            List<String> roleids = (List<String>) map.get("roleids");
            List<Object> userids = (List<Object>) map.get("userids");
            Set<Long> userIds = new HashSet<>();
            // For user groups, each enabled group is read and only users whose account is enabled
            // are kept.
            if (!EmptyUtil.isEmpty(userGroupids)) {
                for (Long userGroupid : userGroupids) {
                    DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield",
                            new QFilter[]{new QFilter("id", "=", userGroupid).and("enable","=","1")}, null);
                    Map<Long,Boolean> enableMap = UserServiceHelper.isUserEnable(userGroups.stream().map(o -> o.getLong("entryentity.userfield"))
                            .collect(Collectors.toList()));
                    List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                    userIds.addAll(enableUserIds);
                }
            }
            if (!EmptyUtil.isEmpty(orgids)) {
                // Adds all users of the listed organisations through the user service.
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids, true,false));
            }
            if (!EmptyUtil.isEmpty(roleids)) {
                for (String roleid : roleids) {
                    userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleid)));
                }
            }

            // 指定人员需要筛选出启用状态的
            if (!EmptyUtil.isEmpty(userids)) {
                // Explicit users may arrive as numbers or strings, so empty entries are dropped
                // and the rest go through toString into Long before the enabled check.
                List<Long> selectUserIds = userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList());
                Map<Long ,Boolean> enableMap = UserServiceHelper.isUserEnable(selectUserIds);
                List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                userIds.addAll(enableUserIds);
            }
            // One set per record needing a claim, in the map's iteration order.
            ruleList.add(userIds);
            allUserId.addAll(userIds);
        }
        // 数据处理,生成推送消息
        // <人员id,方案个数>
        Map<Long, Integer> userCount = new HashMap<>(allUserId.size());
        int count = 0;
        // Counts, for each user, how many of those records name them, e.g. sets {1,2} and {2} give
        // user 1 a count of 1 and user 2 a count of 2.
        for (Long userId : allUserId) {
            count = 0;
            for (Set<Long> set : ruleList) {
                if (set.contains(userId)) {
                    count++;
                }
            }
            userCount.put(userId, count);
        }
        // Groups users by that count, so the example above yields two groups, {1} under 1 and {2}
        // under 2, and each group gets one message.
        Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
        for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
            Set<Long> users = noticeUsers.get(user.getValue());
            if (EmptyUtil.isEmpty(users)) {
                users = new HashSet<>();
            }
            users.add(user.getKey());
            noticeUsers.put(user.getValue(), users);
        }

        StringBuilder msgContent = new StringBuilder();
        // The body lists every successfully pushed record, so all groups receive the same content
        // and only the titles differ.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "claimnoticebillno,creditamount,debitamount,bizdate,oppunit,billno,currency.sign currencysign",
                new QFilter("id", "in", successPkIdList).toArray());

        msgContent.append(ResManager.loadKDString("请进入“资金结算”或“出纳”应用，“收付认领->认领公告”菜单进行处理。", "NoticeClaimService_1", "tmc-bei-business", new Object[0]));

        for (DynamicObject detail : details) {
            msgContent.append("\n");
            BigDecimal recAmount = detail.getBigDecimal("creditamount");
            BigDecimal payAmount = detail.getBigDecimal("debitamount");
            String claimBillNo = detail.getString("claimnoticebillno");
            String currencySign = detail.getString("currencysign");
            // A non-zero credit amount marks a receipt and is shown; otherwise it is a payment
            // showing the debit amount, e.g. credit 0 and debit 100 give a payment of 100.00.
            String bizType = recAmount.compareTo(BigDecimal.ZERO) != 0
                ? ResManager.loadKDString("收款", "NoticeClaimService_2", "tmc-bei-business")
                : ResManager.loadKDString("付款", "NoticeClaimService_3", "tmc-bei-business");
            BigDecimal amount = recAmount.compareTo(BigDecimal.ZERO) != 0
                ? recAmount
                : payAmount;
            // Amounts are shown with two decimal places.
            String amountStr = BeiHelper.formatDecimal(amount, 2);
            String msg = String.format(ResManager.loadKDString(
                "认领通知单：%1$s，%2$s金额：%3$s%4$s，对方户名：%5$s，交易时间：%6$s，交易明细编号：%7$s。",
                "NoticeClaimService_4", "tmc-bei-business"),
                claimBillNo, bizType, currencySign, amountStr, detail.getString("oppunit"),
                DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"),
                detail.getString("billno"));
            msgContent.append(msg);
        }

        // 根据通知对象及通知信息生成通知
        for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
            // The title number is the group's count, meaning how many of the notified records name
            // those users.
            ClaimNoticeMesParam param = new ClaimNoticeMesParam();
            // 标签
            param.setTag(ResManager.loadKDString("收付认领", "NoticeClaimService_5", "tmc-bei-business"));
            // 消息标题
            param.setTitle(String.format(ResManager.loadKDString("%s笔款项需要认领，请尽快处理", "NoticeClaimService_6", "tmc-bei-business"), notice.getKey()));
            // 消息内容
            param.setContent(msgContent.toString());
            // 发送对象
            param.setUserIds(notice.getValue());
            // Every message is sent with the notice type "notice".
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }
    }
}
