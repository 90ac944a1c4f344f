/*
 * A task node that carries a list of org pairs and one check template pair, both fixed at
 * construction. Its progress count is the number of org pairs.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.util.List;

import kd.epm.epbs.common.util.Pair;

public class BalanceOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final Pair<Long, String> checkTpml;
    private final List<Pair<Long, String>> orgPairList;

    public BalanceOrgOrientGraphTaskNode(List<Pair<Long, String>> orgPairList, Pair<Long, String> checkTpml) {
        this.orgPairList = orgPairList;
        this.checkTpml = checkTpml;
    }

    public List<Pair<Long, String>> getOrgPairList() {
        return orgPairList;
    }

    public Pair<Long, String> getCheckTpml() {
        return checkTpml;
    }

    @Override
    public int getProcess() {
        // This throws if the constructor was given a null list.
        return this.getOrgPairList().size();
    }
}
