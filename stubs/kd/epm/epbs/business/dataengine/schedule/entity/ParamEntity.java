// Stand-in for the EPBS data engine's SQL parameter of a database input: data type name and value.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class ParamEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private Object value;

    public String getType() {
        return type;
    }

    public void setByDataType(DataType dataType) {
        this.type = ScheduleUtils.typeName(dataType);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
