/*
 * One row of a filter, made of an optional opening bracket, a field with its data type, a
 * comparison condition, a value, a closing bracket and the logic word that links it to the next
 * row. Every part is kept as text except value, which is untyped so it can carry any literal.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 过滤条件的一行：(左括号 字段 比较符 值 右括号 逻辑)
 */
public class SolutionFilterProps implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldNumber;
    private String dataType;
    private String condition;
    /**
     * Any object can be stored here; its type is not checked against dataType.
     */
    private Object value;
    /**
     * Logic word joining this row to the next one, kept as plain text.
     */
    private String logic;
    private String bracesLeft;
    private String bracesRight;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getBracesLeft() {
        return bracesLeft;
    }

    public void setBracesLeft(String bracesLeft) {
        this.bracesLeft = bracesLeft;
    }

    public String getBracesRight() {
        return bracesRight;
    }

    public void setBracesRight(String bracesRight) {
        this.bracesRight = bracesRight;
    }
}
