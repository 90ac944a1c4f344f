/*
 * A task node over a list of org pair strings fixed at construction. Progress is the list size,
 * and duplicates count because it is a list.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.List;

public class VoucherCollectOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final List<String> orgPairList;

    public VoucherCollectOrgOrientGraphTaskNode(List<String> orgPairList) {
        this.orgPairList = orgPairList;
    }

    public List<String> getOrgPairList() {
        return orgPairList;
    }


    @Override
    public int getProcess() {
        return this.getOrgPairList().size();
    }
}
