// Stand-in for the SDK's extension point on claim notices: a plug-in may replace whom a notice or its cancel goes to.
package kd.sdk.tmc.bei.extpoint.claim;

import java.util.Map;

public interface INoticeClaimSchemeInterface {
    /** The notice setting of a detail matched by a rule (billid, ruleentryid, isneednotice, the receivers). */
    default Map<String, Object> noticeObjectExtByRule(Map<String, Object> data) {
        return data;
    }

    /** The receivers of a cancelled notice (billid, isneednotice, the receivers). */
    default Map<String, Object> cancelNoticeObjectExt(Map<String, Object> data) {
        return data;
    }
}
