// Stand-in for the EPBS base module's DatabaselinkInfo: connection data of an API-type database link.
package kd.epm.epbs.common.util.epdm;

public class DatabaselinkInfo {

    private String contextUrl;
    private String accountId;
    private String user;
    private String appId;
    private String appSecret;

    public String getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
