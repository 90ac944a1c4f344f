/*
 * A task node seeded with a list of group ids as head ids, to which more head ids can be added.
 * Duplicates collapse, and progress is the number of distinct head ids.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 组织结构导向异步任务
 */
public class UserDefineOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final Set<Long> headIdSet = new HashSet<>(16);

    public UserDefineOrgOrientGraphTaskNode(List<Long> groupIds) {
        this.getHeadIdSet().addAll(groupIds);
    }

    public void addRecordId(Long headId) {
        this.headIdSet.add(headId);
    }

    public Set<Long> getHeadIdSet() {

        return headIdSet;
    }

    @Override
    public int getProcess() {
        return this.getHeadIdSet().size();
    }
}
