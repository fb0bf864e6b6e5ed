/*
 * Static helpers for claim notices. They query cas_claimcenterbill records by claim status or by
 * margeid parent link, work out notice recipients from user groups, organizations, roles and
 * explicit user ids, and send message-center notifications. sendClaimNoticeMessage builds a
 * recipient set for each transaction detail. For "cancel" it sends one message per detail; for
 * "notice" it groups users by how many details reach them and hands one summary per group to
 * sendNoticeMessage. checkEnableUserExist reads the same recipient sources but only reports
 * whether any enabled user exists. No state is shared except the logger, which only
 * getNoticeObjectExt uses.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.tmc.bei.extpoint.claim.INoticeClaimSchemeInterface;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecClaimHelper {

    /**
     * Written only by getNoticeObjectExt, to record whether the extension plugin returned data.
     */
    private static final Log logger = LogFactory.getLog(RecClaimHelper.class);



    /**
     * 拆分后的子认领单数是否存在认领
     */
    public static DynamicObject[] getAuditNotConfirm(Object[] ids){
        // The ids are narrowed to bills whose claimstatus is CLAIMED. An empty result comes back
        // as null, not as an empty array, so callers must check for null.
        QFilter filter = new QFilter("id", "in", ids)
                .and("claimstatus","=", ClaimStatusEnum.CLAIMED.getValue());
        DynamicObject[] claimNoticeBills=  BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno", new QFilter[]{filter});
        if ( !EmptyUtil.isEmpty(claimNoticeBills)){
            return claimNoticeBills;
        }
        return null;
    }

    /**
     * 校验被合并单是否已被确认
     */
    public static DynamicObject[] getClaimNoticeConfirm(Object[] ids){
        //查询未确认的单据，全部已确认时返回null
        QFilter filter = new QFilter("id", "in", ids)
                .and(new QFilter("claimstatus","!=",ClaimStatusEnum.SURE.getValue()));
        // Null is also returned when none of the ids matches a bill at all, so null does not prove
        // that the ids exist.
        DynamicObject[] claimNoticeBills=  BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus", new QFilter[]{filter});
        if ( !EmptyUtil.isEmpty(claimNoticeBills)){
            return claimNoticeBills;
        }
        return null;
    }


    /**
     * 校验接收人是否存在有效的用户
     */
    @SuppressWarnings("unchecked")
	public static boolean checkEnableUserExist(Map<String, Object> noticeData){
        // Each value is cast to List without a check, so a non-list value under one of these keys
        // throws ClassCastException. Elements are parsed through toString, so they may be Long
        // values or numeric strings.
        List<Object> userIds = (List<Object>)noticeData.get("userids");
        List<Object> groupIds = (List<Object>)noticeData.get("usergroupids");
        List<Object> orgIds = (List<Object>)noticeData.get("orgids");
        List<Object> roleIds = (List<Object>)noticeData.get("roleids");

        // The sources are tried in a fixed priority: explicit users, then user groups, then
        // organizations with or without roles, then roles alone. Only the first non-empty source
        // is examined, whereas sendClaimNoticeMessage merges all of them.
        if(EmptyUtil.isNoEmpty(userIds)){
        	Map<Long, Boolean> enableMap =UserServiceHelper.isUserEnable(userIds.stream().map(userId -> Long.valueOf(userId.toString())).collect(Collectors.toList()));
			// anyMatch turns true once one user is enabled; an empty map gives false.
			return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
		}else if(EmptyUtil.isNoEmpty(groupIds)){
			// Only groups with enable = "1" contribute members, and each returned row is one group
			// member.
			DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield",
					new QFilter[] { new QFilter("id", "in", groupIds).and("enable", "=", "1") }, null);
			List<Long> groupUserIds = userGroups.stream().map(o -> o.getLong("entryentity.userfield"))
					.collect(Collectors.toList());

			Map<Long, Boolean> enableMap =UserServiceHelper.isUserEnable(groupUserIds);
			return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
		}else if(EmptyUtil.isNoEmpty(orgIds) && EmptyUtil.isNoEmpty(roleIds)){
			Set<Long> orgUserIds = UserServiceHelper.getAllUsersOfOrg(0,
					orgIds.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), true, false);

			List<Long> roleUserIds = new ArrayList<>();
			for (Object roleId : roleIds) {
				roleUserIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleId)));
			}
			// Role users are kept only if they also belong to the organizations. For example, role
			// users [1,2,3] and organization users {2,3,4} leave [2,3].
			roleUserIds = roleUserIds.stream().filter(orgUserIds::contains)
					.collect(Collectors.toCollection(ArrayList::new));

			Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(roleUserIds);
			return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
		}else if(EmptyUtil.isNoEmpty(orgIds) && EmptyUtil.isEmpty(roleIds)){
			Set<Long> orgUserIds =
					UserServiceHelper.getAllUsersOfOrg(0, orgIds.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), true, false);

			Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(new ArrayList<>(orgUserIds));
			return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
		}else if(EmptyUtil.isNoEmpty(roleIds) && EmptyUtil.isEmpty(orgIds)){
			List<Long> roleUserIds = new ArrayList<>();
			for (Object roleId : roleIds) {
				roleUserIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleId)));
			}

			Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(new ArrayList<>(roleUserIds));
			return enableMap.values().stream().anyMatch(Boolean.TRUE::equals);
		}else return false;
    }

    /**
     * @param claimTypeMap   交易明细id->用户组、组织、角色、用户、推送标题、推送内容、单据类型
     * @param noticeType     cancel 或 notice
     * @return 已发送消息的id
     */
    @SuppressWarnings("unchecked")
    public static  List<Long> sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String noticeType){
        // Message ids returned by the message center. The list stays empty when claimTypeMap is
        // empty or when noticeType is neither "cancel" nor "notice".
        List<Long> messIds = new ArrayList<>();
    	if(!EmptyUtil.isEmpty(claimTypeMap)){

	        Map<String, List<Object>> typeValue = null;
	        // Each detail key maps to its own recipient set. allUserId is the union of all these
	        // sets and is needed later for the per-user counts in the "notice" branch.
	        Map<Object,Set<Long>> ruleList = new HashMap<>(claimTypeMap.size());//交易明细id->接收用户id
	        Set<Long> allUserId = new HashSet<>();
	        for(Map.Entry<Object, Map<String, List<Object>>> rule : claimTypeMap.entrySet() ){
	            typeValue = rule.getValue();
	            List<Object> userGroupids = typeValue.get("usergroupids"); //用户组id转换userid
	            List<Object> orgids=typeValue.get("orgids");//组织
	            List<Object> roleids=typeValue.get("roleids");//角色
	            List<Object> userids=typeValue.get("userids"); //用户
                Set<Long> userIds = new HashSet<>();
                //用户组
				if(!EmptyUtil.isEmpty(userGroupids)){
                    Object userGroupId;
					for (int i = 0; i < userGroupids.size(); i++) {
						// Non-blank string ids are parsed to Long. Any other value, including a
						// blank string, goes into the filter unchanged.
						userGroupId = userGroupids.get(i) instanceof String && !StringUtils.isBlank(userGroupids.get(i))
								? Long.valueOf((String) userGroupids.get(i))
								: userGroupids.get(i);
						DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup",
								"entryentity.userfield",
								new QFilter[] {
										new QFilter("id", "=", userGroupId).and("enable", "=", "1") },
								null);
						List<Long> groupUserIds = userGroups.stream()
								.map(o -> o.getLong("entryentity.userfield"))
								.collect(Collectors.toList());
						// Group members are kept only if enabled. Organization members and
						// explicit userids are added below without this check.
						Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(groupUserIds);
						List<Long> enableIds = enableMap.entrySet().stream()
								.filter(Map.Entry::getValue).map(Map.Entry::getKey)
								.collect(Collectors.toList());
						userIds.addAll(enableIds);
					}
				}
				// 组织+角色：取两者交集
				if (!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)) {
					// Organization members serve as the filter that keeps role users only where
					// they are also in the organizations.
					Set<Long> orguserids = UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), true, false);//取出组织中所有员工id
					List<Long> roleuserids = new ArrayList<>();
					for (int i = 0; i < roleids.size(); i++) {//取出角色中所有员工id
						roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
					}
					// The same intersection as in checkEnableUserExist. Role users outside every
					// listed organization are dropped before they are merged into userIds.
					roleuserids = roleuserids.stream().filter(l -> orguserids.contains(l)).collect(Collectors.toCollection(ArrayList::new));
					userIds.addAll(roleuserids);
                    // 只有组织
                } else if (!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)) {
                    userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), true, false));
                    // 只有角色：取出启用的员工id
                } else if (!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)) {
                    // Each role is resolved on its own, and only its enabled users are added.
                    for (int i = 0; i < roleids.size(); i++) {
                        List<Long> roleUserIds = PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i)));
                        Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(roleUserIds);
                        List<Long> enableIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey)
                                .collect(Collectors.toList());
						userIds.addAll(enableIds);
					}
                }
				if (!EmptyUtil.isEmpty(userids)) {
					// Blank entries are filtered out before parsing. Because userIds is a Set, a
					// user reached through several sources counts once per detail.
					userIds.addAll(userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList()));
				}

                // The key is the transaction detail id. The "notice" branch later parses it to
                // Long, so it must be numeric there.
                ruleList.put(rule.getKey(), userIds);
                allUserId.addAll(userIds);
            }

	        // One message per detail, sent to that detail's set. Title and content are the first
	        // element of that detail's lists and are left unset when a list is empty.
	        if(StringUtils.equals("cancel",noticeType)){ //取消/拒绝规则
				ClaimNoticeMesParam param ;
				Map<String,List<Object>> claimType;
                List<Object> noticeMes;
				for(Map.Entry<Object,Set<Long>> cancelnotice : ruleList.entrySet()){
					MessageInfo messageInfo = new MessageInfo();
					messageInfo.setTag(ResManager.loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin", new Object[0]));
					claimType =  claimTypeMap.get(cancelnotice.getKey());
					noticeMes = claimType.get("title");
					if(!EmptyUtil.isEmpty(noticeMes)){
						messageInfo.setTitle((String)noticeMes.get(0));
					}
					noticeMes = claimType.get("content");
					if(!EmptyUtil.isEmpty(noticeMes)){
						messageInfo.setContent((String)noticeMes.get(0));
					}

					// billtype must exist and be non-empty for every detail, because get(0) runs
					// unchecked. "bei_intelpay_list" links to bei_intelpay; any other value links
					// to bei_intelrec, and billType itself becomes the list form id.
					String billType = (String)claimType.get("billtype").get(0);
					messageInfo.setUserIds(new ArrayList<>(cancelnotice.getValue()));
					messageInfo.setType("message");
					String billFormId = "bei_intelpay_list".equals(billType) ? "bei_intelpay" : "bei_intelrec";
					messageInfo.setContentUrl(UrlService.getDomainContextUrl() +
							"/index.html?formId=" + billFormId
							+ "&type=list&list_formId="
							+ billType);
					messIds.add(MessageCenterServiceHelper.sendMessage(messageInfo));
                }
	        } else if (StringUtils.equals("notice", noticeType)) { // 根据日记账消息推送
                // This counts how many details include each user. For example, details A {1,2} and
                // B {2} give user 1 → 1 and user 2 → 2.
                Map<Long, Integer> userCount = new HashMap<>(ruleList.size());//用户次数统计
                int count = 0;
                for (Long userId : allUserId) {
					count = 0;
					for (Set<Long> set : ruleList.values()) {
						if (set.contains(userId)) {
							count++;
						}
					}
					userCount.put(userId, count);
				}
                // The counts are inverted so that users with the same count share one message.
                // With the example, {1:[1], 2:[2]} produces two messages titled with 1 and 2
                // respectively.
                Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
                Set<Long> users = null;
                //次数相同的消息集合
                for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
					users = noticeUsers.get(user.getValue());
					if (EmptyUtil.isEmpty(users)) {
						users = new HashSet<>();
					}
					users.add(user.getKey());
					noticeUsers.put(user.getValue(), users);
				}

                ClaimNoticeMesParam param = null;
                // The details are read in a single query. Every message gets the same content
                // listing all of them, not only the details that reach its recipients.
                List<Long> detailList = ruleList.keySet().stream().map(e -> Long.valueOf(e.toString())).collect(Collectors.toList());
                DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas",
                        "claimnoticebillno,creditamount,debitamount,bizdate,oppunit,billno,currency.sign currencysign",
                        new QFilter("id", "in",detailList).toArray());
                StringBuilder msgContent = new StringBuilder();
                msgContent.append(ResManager.loadKDString("请进入PC端“收付认领->认领公告”菜单,或点击以下链接进行处理。", "RecClaimHelper_0", "tmc-bei-business", new Object[0]));

                for (DynamicObject detail : details) {
					msgContent.append("\n");
					BigDecimal recAmount = detail.getBigDecimal("creditamount");
					BigDecimal payAmount = detail.getBigDecimal("debitamount");
					String claimBillNo = detail.getString("claimnoticebillno");
                    //贷方金额作为收款，借方金额作为付款
                    String bizType = recAmount.compareTo(BigDecimal.ZERO) != 0
                            ? ResManager.loadKDString("收款", "RecClaimHelper_1", "tmc-bei-business", new Object[0])
                            : ResManager.loadKDString("付款", "RecClaimHelper_2", "tmc-bei-business", new Object[0]);
					BigDecimal amount = recAmount.compareTo(BigDecimal.ZERO) != 0 ? recAmount : payAmount;
					String amountStr = BeiHelper.formatDecimal(amount, 2);
					// The placeholders are, in order: claim notice number, receipt/payment label,
					// currency sign, amount, counterparty name, trade date and detail billno.
					String msg = String.format(ResManager.loadKDString(
                            "认领通知单：%1$s，%2$s金额：%3$s%4$s，对方户名：%5$s，交易时间：%6$s，交易明细编号：%7$s。",
                            "RecClaimHelper_3", "tmc-bei-business", new Object[0]),
							claimBillNo, bizType, detail.get("currencysign"), amountStr, detail.getString("oppunit"),
							DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"), detail.getString("billno"));
					msgContent.append(msg);
				}

				// The map key is the count shown in the title, so each title states how many
				// details its recipients must claim.
				for(Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()){ //循环发送消息
					param = new ClaimNoticeMesParam();
                    param.setTag(ResManager.loadKDString("收付认领", "RecClaimHelper_4", "tmc-bei-business", new Object[0]));
                    param.setTitle(ResManager.loadKDString("%s笔款项需要认领，请尽快处理", "RecClaimHelper_5", "tmc-bei-business",
                            new Object[] { notice.getKey() }));
					param.setContent(msgContent.toString());
					param.setUserIds(notice.getValue());
					param.setNoticeType(noticeType);
					// noticeType "notice" makes sendNoticeMessage attach the claim announcement
					// list link and the mobile claim notice link.
					messIds.add(sendNoticeMessage(param));
				}
	        }
    	}
    	return messIds;
    }

    /**
     * 发送消息
     */
    public static Long sendNoticeMessage(ClaimNoticeMesParam param){
        // The notice type decides the links and the message type. An unrecognized type leaves the
        // content URL, mobile URL and type unset, but the message is still sent.
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());//标签
        message.setTitle(param.getTitle());//标题
        message.setContent(param.getContent());//消息内容
        String accountId;
        String url;
        if(StringUtils.equals("reject", param.getNoticeType())){//拒绝或者取消
            // "reject" links to one cas_claimbill by pkId on both PC and mobile; a null pkId is
            // concatenated as the text "null".
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimbill&pkId="+param.getPkId());
            message.setMobContentUrl(UrlService.getDomainContextUrl() + "/mobile.html?form=cas_claimbill_m&app=tr&pkId="+param.getPkId());
            message.setType("casmessage");
        }else if(StringUtils.equals("notice", param.getNoticeType())){//日记账推送认领通知单
            message.setContentUrl(UrlService.getDomainContextUrl()+ "/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim");
            // The mobile link carries the account id of the current request, so this depends on a
            // request context being present.
            accountId = RequestContext.get().getAccountId();
            url = String.format("%s/mobile.html?form=cas_claimnotice_m&app=tr&accountId=%s", UrlService.getDomainContextUrl(),accountId);
            message.setMobContentUrl(url);

            message.setType("casmessage");
        }else if(StringUtils.equals("pay", param.getNoticeType())){//付款单
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId="+param.getPkId());
            message.setType("message");
        }else if(StringUtils.equals("agentpay", param.getNoticeType())) { // 代发单
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId="+param.getPkId());
            message.setType("message");
        } else if(StringUtils.equals("chargeback", param.getNoticeType())){//认领通知单
            message.setContentUrl(UrlService.getDomainContextUrl()+ "/index.html?formId=cas_claimcenterbill&pkId="+param.getPkId());
            message.setType("casmessage");
        } else if(StringUtils.equals("payInfoChg", param.getNoticeType())){//付款信息变更，发送消息
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_paychgbill&type=list&list_formId=bos_list");
            message.setType("message");
        }
        // param.getUserIds() must not be null, because the ArrayList copy constructor throws on
        // null.
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        StringBuilder notifyType = new StringBuilder();
        // The notify type is always set to an empty string.
        message.setNotifyType(notifyType.toString());
        return MessageCenterServiceHelper.sendMessage(message);
    }


    /**
     * Sets claimstatus on every cas_claimbill with this claimNo, except the bill numbers in
     * noUpdateBillNos, and saves the bills changed. Does nothing when claimNo or updateStatus is empty.
     */
    public static void updateClaimStatus(String claimNo, Set<String> noUpdateBillNos,String updateStatus){
        if(EmptyUtil.isNoEmpty(claimNo) && EmptyUtil.isNoEmpty(updateStatus)){
            QFilter qFilter = new QFilter("claimno","=",claimNo);
            if(EmptyUtil.isNoEmpty(noUpdateBillNos)){
                 qFilter.and(new QFilter("billno","not in",noUpdateBillNos));
            }
            // Only id and claimstatus are loaded, which is enough to change the status and save.
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus", new QFilter[]{qFilter});
            if(EmptyUtil.isNoEmpty(colls)){
                List<DynamicObject> dys = new ArrayList<>(colls.length);
                // Only the bills changed are collected and saved.
                DynamicObject dynamicObject = null;
                for(int i=0;i<colls.length;i++){
                    dynamicObject = colls[i];
                    // A bill whose claimstatus already equals updateStatus is skipped.
                    if(StringUtils.equals(updateStatus,dynamicObject.getString("claimstatus"))){
                        continue;
                    }
                    dynamicObject.set("claimstatus",updateStatus);
                    dys.add(dynamicObject);

                }
                // When every bill already has updateStatus, save is still called, with an empty
                // array.
                SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
            }
        }
    }

    /***
     * 递归获取所有最末级的认领通知单，无子级时返回自身
     * */
    public static List<DynamicObject> getAllChildNoticeBill(Object noticePk ){
        // This recurses down the margeid links and returns only the leaf bills, fully loaded. For
        // example, A with children B and C, where B has child D, gives [D, C]. An empty noticePk
        // gives an empty list.
        List<DynamicObject> childNoticeSet = new ArrayList<>();
        if(EmptyUtil.isNoEmpty(noticePk)){
            //查询父级认领通知单
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(noticePk,"cas_claimcenterbill");
            //子级认领通知单
            DynamicObject[] childNotices = getChildNoticeBill(loadSingle.getPkValue());
            if(EmptyUtil.isNoEmpty(childNotices)){
                for(DynamicObject dynamicObject:childNotices){
                    childNoticeSet.addAll(getAllChildNoticeBill(dynamicObject.getPkValue()));
                }
            }else{
                // A bill with no children is itself a leaf, so a notice that was never split
                // returns a list containing just itself.
                childNoticeSet.add(loadSingle);
            }
        }
        return childNoticeSet;
    }
    /***
     * 获取子级认领通知单
     * */
    public static DynamicObject[] getChildNoticeBill(Object noticePk ){
        // Children are the bills whose margeid equals the parent primary key. Only their ids are
        // loaded; getAllChildNoticeBill reloads each one when it recurses.
        QFilter margeid = new QFilter("margeid","=",noticePk);
        DynamicObject[] childNotices =BusinessDataServiceHelper.load("cas_claimcenterbill", "id", new QFilter[]{margeid});
        return childNotices;
    }

    /**
     * isneednotice is written into the caller's map before the plugin runs, so the map is changed
     * even when it is returned as the fallback. bizType "claim" calls noticeObjectExtByRule and
     * any other value calls cancelNoticeObjectExt; a null bizType throws.
     */
    public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data,String bizType) {
        data.put("isneednotice",true);
        PluginProxy<INoticeClaimSchemeInterface> pluginProxy = PluginProxy.create(INoticeClaimSchemeInterface.class,
                "kd.sdk.tmc.bei.extpoint.claim.INoticeClaimSchemeInterface");
        List<Map<String, Object>> resultList;
        if(bizType.equals("claim")){
            resultList = pluginProxy.callReplace(plugin -> plugin.noticeObjectExtByRule(data));
        }else{
            resultList = pluginProxy.callReplace(plugin -> plugin.cancelNoticeObjectExt(data));
        }
        // Only the first plugin result is used. The caller's data is returned unchanged apart from
        // isneednotice when the list or its first map is empty.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("NoticeClaimService.getNoticeObjectExt:" + resultList.get(0));
            return resultList.get(0);
        } else {
            logger.info("INoticeClaimSchemeInterface.noticeObjectExt result is empty");
            return data;
        }
    }
}
