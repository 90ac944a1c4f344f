// Stand-in for the EPBS data request ordering: a field and its direction.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String ordby;

    public EPDMOrder() {
    }

    public EPDMOrder(String field, String ordby) {
        this.field = field;
        this.ordby = ordby;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOrdby() {
        return ordby;
    }

    public void setOrdby(String ordby) {
        this.ordby = ordby;
    }

    @Override
    public String toString() {
        return field + " " + ("DESC".equalsIgnoreCase(ordby) ? "DESC" : "ASC");
    }
}
