// Stand-in for the EPBS data engine's function parameter: a row field (ROWX) or a constant (CONST) of a data type.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class FuncParamEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String field;
    private Object value;
    private String ref;

    public FuncParamEntity() {
    }

    /** A ROWX parameter names the row field; a CONST parameter carries its value. */
    public FuncParamEntity(DataType type, Object fieldOrValue, String ref) {
        this.type = ScheduleUtils.typeName(type);
        this.ref = ref;
        this.value = fieldOrValue;
        if (FuncParamRefEnum.ROWX.name().equals(ref) && fieldOrValue != null) {
            this.field = fieldOrValue.toString();
        }
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }
}
