/*
 * A parameter value paired with a type label kept as text; the value is untyped, neither field is
 * validated, and the class has a no-argument and a two-argument constructor.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 带类型的参数值
 */
public class TypeValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private Object value;

    public TypeValuePair() {
    }

    public TypeValuePair(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
