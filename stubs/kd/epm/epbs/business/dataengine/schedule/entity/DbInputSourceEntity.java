// Stand-in for the EPBS data engine's database input source of a job spec.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

import kd.bos.id.ID;

public class DbInputSourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number = ID.genStringId();
    private String type = "DB";
    private InputSourceDbParamEntity params;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public InputSourceDbParamEntity getParams() {
        return params;
    }

    public void setParams(InputSourceDbParamEntity params) {
        this.params = params;
    }
}
