// Stand-in for the platform's application parameter key: the application (and org) whose parameters are read.
package kd.bos.entity.param;

/**
 * Keeps the app, org and view type; the four-argument constructor drops the account book id.
 */
public class AppParam {
    private String appId;
    private Long orgId;
    private String viewType;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
