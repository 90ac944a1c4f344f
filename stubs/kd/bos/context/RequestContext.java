// Stand-in for the Cosmic platform's RequestContext: the one tenant, account, user and org of the host.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static volatile RequestContext current = new RequestContext();

    private String tenantId = "tenant";
    private String accountId = "1";
    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String traceId = "trace";
    private String client = "web";
    private String loginIP = "127.0.0.1";

    /**
     * In this stub, one static context is shared by every thread until set replaces it, whereas
     * the platform keeps the request context per thread.
     */
    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Makes this the current context (the host sets it). */
    public static void set(RequestContext context) {
        current = context == null ? new RequestContext() : context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setUserId(long userId) {
        this.currUserId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
