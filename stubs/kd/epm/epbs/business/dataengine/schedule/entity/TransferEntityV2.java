// Stand-in for the EPBS data engine's transfer (step) with several parents, as the integrated-mode specs use.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;

public class TransferEntityV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private TransferTypeEnum type;
    private String number;
    private String longnumber;
    private Set<String> parent;
    private String func;
    private RowMetaEntity[] rowMeta;
    private Map<String, Object> express;

    public TransferTypeEnum getType() {
        return type;
    }

    public void setType(TransferTypeEnum type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public Set<String> getParent() {
        return parent;
    }

    public void setParent(Set<String> parent) {
        this.parent = parent;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public RowMetaEntity[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaEntity[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Map<String, Object> getExpress() {
        return express;
    }

    public void setExpress(Map<String, Object> express) {
        this.express = express;
    }
}
