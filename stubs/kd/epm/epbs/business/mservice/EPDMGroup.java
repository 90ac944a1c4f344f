// Stand-in for the EPBS data request grouping: group fields, the aggregated fields (param), the action (SUM/MAX/MIN/COUNT) and field labels.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EPDMGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fields;
    private String param;
    private String action;
    private Map<String, String> fieldContentMap = new HashMap<>();

    public EPDMGroup() {
    }

    public EPDMGroup(String fields, String param, String action) {
        this.fields = fields;
        this.param = param;
        this.action = action;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getFieldContentMap() {
        return fieldContentMap;
    }

    public void setFieldContentMap(Map<String, String> fieldContentMap) {
        this.fieldContentMap = fieldContentMap == null ? new HashMap<>() : fieldContentMap;
    }
}
