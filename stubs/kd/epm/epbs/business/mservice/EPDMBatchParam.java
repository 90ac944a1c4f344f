// Stand-in for the EPBS batch data change parameter: action (U/D/C), type, values to set and the filter expression (SQL).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.Map;

public class EPDMBatchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String act;
    private int type;
    private Map<String, Object> sets;
    private String express;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Object> getSets() {
        return sets;
    }

    public void setSets(Map<String, Object> sets) {
        this.sets = sets;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }
}
