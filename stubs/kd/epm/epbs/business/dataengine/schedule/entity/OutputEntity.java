// Stand-in for the EPBS data engine's output of a job spec: the step it reads, its kind and row meta.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;

public class OutputEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String parent;
    private OutputTypeEnum type;
    private RowMetaEntity[] rowMeta;
    private Map<String, Object> params = new HashMap<>(4);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public OutputTypeEnum getType() {
        return type;
    }

    public void setType(OutputTypeEnum type) {
        this.type = type;
    }

    public RowMetaEntity[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaEntity[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
