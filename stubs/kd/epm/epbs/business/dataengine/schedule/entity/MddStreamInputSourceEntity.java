// Stand-in for the EPBS data engine's multidimensional stream input source (params: modelId, bizModelId, cubeCatalog, cfg, totalPage).
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;
import java.util.Map;

public class MddStreamInputSourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String type = "MDD_STREAM";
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
