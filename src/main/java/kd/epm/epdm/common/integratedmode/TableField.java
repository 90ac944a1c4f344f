/*
 * Field on a design-graph node, holding identity, a display name, data type text, the owning node
 * or table, a description, checked and required flags and a memo map. The flags are boxed, so they
 * can be unset, but both getters report an unset flag as false.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.Map;

/**
 * 节点上的字段：编码、名称、类型、所属节点（表）及是否选中
 */
public class TableField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * Mapped to a dataset type by NodeConvertBase.toDataType, which matches keywords such as
     * "decimal" or "bigint".
     */
    private String dataType;
    /**
     * Used with number to build column aliases of the form fromTable_number.
     */
    private String fromTable;
    private String description;
    private Boolean checked;
    private Boolean required;
    private Map<String, Object> memo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 是否选中，未设置时为否
     */
    public boolean getChecked() {
        return Boolean.TRUE.equals(checked);
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public boolean getRequired() {
        // Same rule as getChecked: both null and false read as false.
        return Boolean.TRUE.equals(required);
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }
}
