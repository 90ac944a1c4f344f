/*
 * Immutable value describing a variable used in a filter: the variable's number, the field it
 * filters and the table that field comes from. All three are set once in the constructor, and the
 * class has no setters.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 过滤条件里用到的变量：变量编码及过滤的字段
 */
public class FuncEnvExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String variableNumber;
    private final String fieldNumber;
    private final String fromTable;

    public FuncEnvExt(String variableNumber, String fieldNumber, String fromTable) {
        this.variableNumber = variableNumber;
        this.fieldNumber = fieldNumber;
        this.fromTable = fromTable;
    }

    public String getVariableNumber() {
        return variableNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFromTable() {
        return fromTable;
    }
}
