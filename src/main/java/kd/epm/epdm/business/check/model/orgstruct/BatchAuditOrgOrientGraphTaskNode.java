/*
 * A task node that gathers head and row record ids into two sets, so duplicates collapse. Progress
 * is the count of distinct row ids, not head ids.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.HashSet;
import java.util.Set;

public class BatchAuditOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final Set<Long> headIdSet = new HashSet<>(16);
    private final Set<Long> rowIdSet = new HashSet<>(16);

    public void addRecordId(Long headId, Long rowId) {

        this.headIdSet.add(headId);
        this.rowIdSet.add(rowId);
    }

    public Set<Long> getHeadIdSet() {

        return headIdSet;
    }

    public Set<Long> getRowIdSet() {
        return rowIdSet;
    }

    @Override
    public int getProcess() {
        return this.rowIdSet.size();
    }
}
