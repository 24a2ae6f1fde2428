// Stand-in for the host platform: the current request's tenant, account and user (system properties privacy.*), per thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId = System.getProperty("privacy.tenant", "tenant1");
    private String accountId = System.getProperty("privacy.account", "account1");
    private long currUserId = Long.parseLong(System.getProperty("privacy.userid", "1"));
    private long orgId = Long.parseLong(System.getProperty("privacy.orgid", "100000"));
    private String client = System.getProperty("privacy.client", "web");
    private String loginIP = System.getProperty("privacy.loginip", "127.0.0.1");
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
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

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
