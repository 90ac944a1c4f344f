/*
 * Join node settings: which two nodes are joined, the join type, the list of equality conditions
 * and the output fields with their checked flags. Collections default to empty and the join type
 * defaults to Inner, so a new instance describes an inner join with no conditions.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 关联节点：左右节点、关联方式、关联条件及输出字段的选中状态
 */
public class JoinNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has no default, so it is null until set, unlike the other members.
     */
    private JoinNodeId joinNodeId;
    private JoinTypeEnum joinType = JoinTypeEnum.Inner;
    private List<JoinField> joinFields = new ArrayList<>(0);
    private List<TableField> tableFields = new ArrayList<>(0);

    public JoinNodeId getJoinNodeId() {
        return joinNodeId;
    }

    public void setJoinNodeId(JoinNodeId joinNodeId) {
        this.joinNodeId = joinNodeId;
    }

    public JoinTypeEnum getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinTypeEnum joinType) {
        // A null argument resets the type to Inner instead of leaving it unset.
        this.joinType = joinType == null ? JoinTypeEnum.Inner : joinType;
    }

    public List<JoinField> getJoinFields() {
        return joinFields;
    }

    public void setJoinFields(List<JoinField> joinFields) {
        this.joinFields = joinFields == null ? new ArrayList<>(0) : joinFields;
    }

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        this.tableFields = tableFields == null ? new ArrayList<>(0) : tableFields;
    }
}
