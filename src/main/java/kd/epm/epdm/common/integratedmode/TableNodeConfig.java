/*
 * Table node settings: its fields and the filter rows applied when reading the table, with both
 * lists empty by default.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模型表节点：表的字段及取数过滤
 */
public class TableNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TableField> tableFields = new ArrayList<>(0);
    private List<SolutionFilterProps> filters = new ArrayList<>(0);

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        // Null becomes a new empty list; a non-null list is kept by reference, so outside changes
        // to it show here.
        this.tableFields = tableFields == null ? new ArrayList<>(0) : tableFields;
    }

    public List<SolutionFilterProps> getFilters() {
        return filters;
    }

    public void setFilters(List<SolutionFilterProps> filters) {
        this.filters = filters == null ? new ArrayList<>(0) : filters;
    }
}
