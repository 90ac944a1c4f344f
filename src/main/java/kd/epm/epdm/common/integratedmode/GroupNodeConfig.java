/*
 * Configuration of a group node: the fields to group by and the fields to summarize, each list
 * empty by default.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇总节点：分组字段与汇总字段
 */
public class GroupNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TableField> groupByFields = new ArrayList<>(0);
    private List<GroupBySummaryField> summaryFields = new ArrayList<>(0);

    public List<TableField> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(List<TableField> groupByFields) {
        // Both setters replace null with an empty list but keep a non-null list by reference,
        // unlike GroupBySummaryField, which copies.
        this.groupByFields = groupByFields == null ? new ArrayList<>(0) : groupByFields;
    }

    public List<GroupBySummaryField> getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(List<GroupBySummaryField> summaryFields) {
        this.summaryFields = summaryFields == null ? new ArrayList<>(0) : summaryFields;
    }
}
