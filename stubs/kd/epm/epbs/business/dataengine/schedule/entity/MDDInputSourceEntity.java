// Stand-in for the EPBS data engine's multidimensional input source (params.params.mddRequest: a serialized MDDRequest).
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.id.ID;

public class MDDInputSourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number = ID.genStringId();
    private String type = "MDD";
    private Map<String, Object> params;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
