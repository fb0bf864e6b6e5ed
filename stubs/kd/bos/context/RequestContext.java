// Stand-in for the platform's request context: the user, org and tenant of the call, set by the start.
package kd.bos.context;

public class RequestContext {
    /**
     * This stub keeps one context in a static field, shared by all threads, while the platform
     * holds the request context per thread; a set here changes it for every thread.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "admin";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.userName = userName;
        c.tenantId = tenantId;
        c.accountId = accountId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
