/*
 * Select-field node settings whose table field list is never null: it starts empty, and the setter
 * replaces null with a new empty list.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择字段节点
 */
public class FieldSelectNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TableField> tableFields = new ArrayList<>(0);

    /**
     * Returns the live list, so adding to it changes this config.
     */
    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        this.tableFields = tableFields == null ? new ArrayList<>(0) : tableFields;
    }
}
