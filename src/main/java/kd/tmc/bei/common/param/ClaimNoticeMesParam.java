/*
 * Holds the parts of one claim notice message: tag, title, content, the ids of the receiving
 * users, the notice type and the id of the record the message opens. There are no checks or
 * defaults, and each field is null until set. setUserIds keeps the very set passed in, so later
 * changes to that set show through getUserIds.
 */
package kd.tmc.bei.common.param;

import java.util.Set;

/**
 * 认领通知消息参数：标签、标题、内容、接收用户与通知类型
 */
public class ClaimNoticeMesParam {
    private String tag;
    private String title;
    private String content;
    private Set<Long> userIds;
    /** notice、reject、pay、agentpay、chargeback、payInfoChg */
    private String noticeType;
    /** 消息链接打开的单据id */
    private Object pkId;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
