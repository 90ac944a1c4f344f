/*
 * A table field plus the list of summary methods applied to it.
 */
package kd.epm.epdm.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * 汇总节点的汇总字段及其汇总方式
 */
public class GroupBySummaryField extends TableField {

    private static final long serialVersionUID = 1L;

    private List<GroupBySummaryTypeEnum> summaryType = new ArrayList<>(2);

    public List<GroupBySummaryTypeEnum> getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(List<GroupBySummaryTypeEnum> summaryType) {
        // Copies the given list, so later changes to the caller's list do not reach this field;
        // null becomes an empty list.
        this.summaryType = summaryType == null ? new ArrayList<>(2) : new ArrayList<>(summaryType);
    }
}
