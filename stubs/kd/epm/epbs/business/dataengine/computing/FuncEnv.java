// Stand-in for the EPBS data engine's function environment value: a variable's number, its value (one or a list) and data type.
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class FuncEnv implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private Object value;
    private String type;

    public FuncEnv() {
    }

    public FuncEnv(String number, Object value, DataType dataType) {
        this.number = number;
        this.value = value;
        this.type = ScheduleUtils.typeName(dataType);
    }

    public String getNumber() {
        return number;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
