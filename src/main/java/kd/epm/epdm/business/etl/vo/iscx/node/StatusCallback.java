/*
 * Bean describing which remote service and method should receive status callbacks. Every field
 * starts with a default, so a new instance is complete without calling any setter. Jackson writes
 * most fields under renamed keys.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StatusCallback {
    /**
     * The JSON keys differ from the field names. Renaming an annotation value changes the
     * serialized output, not the Java API.
     */
    @JsonProperty("service")
    private String remoteService = "EtlCallbackService";
    /**
     * This field has no annotation, so Jackson writes it under the bean property name "method".
     */
    private String method = "iscxRunningStatus";
    @JsonProperty("package")
    private String packageName = "kd.epm.epdm.mservice";
    @JsonProperty("cloud_id")
    private String cloudId = "epm";
    @JsonProperty("app_id")
    private String appId = "epdm";

    public String getRemoteService() {
        return remoteService;
    }

    public void setRemoteService(String remoteService) {
        this.remoteService = remoteService;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
