// Stand-in for the EPBS data model micro-service caller: runs DDL of data models through the app's MainModelDDLService by dispatch.
package kd.epm.epbs.business.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class DataModelMsErHelper {

    public static final String SERVICE = "MainModelDDLService";

    private String appNum = "epdm";
    private String formId;

    public void init(String appNum, String formId) {
        this.appNum = appNum;
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /** Creates the table of a data model: params number (model number), link, DDLCkByTable. */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        return invoke("create", params);
    }

    public Map<String, Object> getIscReverseParam(Long dmMainId, String linkNumber) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("id", dmMainId);
        params.put("link", linkNumber);
        return params;
    }

    /** Re-reads the data model's table into the integration platform's model. */
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
        return invoke("iscReverse", params);
    }

    @SuppressWarnings("unchecked")
    private EPDMDataResponse<Map<String, Object>> invoke(String method, Map<String, Object> params) {
        Object r = DispatchServiceHelper.invokeBizService("epm", appNum, SERVICE, method, new Object[]{params});
        return r instanceof EPDMDataResponse ? (EPDMDataResponse<Map<String, Object>>) r : new EPDMDataResponse<>(200, "OK");
    }
}
