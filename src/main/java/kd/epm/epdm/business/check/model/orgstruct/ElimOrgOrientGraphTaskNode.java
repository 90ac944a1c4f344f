/*
 * A task node that holds a check template id and an elimination template id. It always reports a
 * progress of 1, whatever those ids are.
 */
package kd.epm.epdm.business.check.model.orgstruct;

public class ElimOrgOrientGraphTaskNode extends OrgOrientGraphTaskNode {

    private final Long checkTpmlId;//核查模板ID
    private final Long elimTpmlId;//抵销模板ID

    public ElimOrgOrientGraphTaskNode(Long checkTpmlId, Long elimTpmlId) {
        this.elimTpmlId = elimTpmlId;
        this.checkTpmlId = checkTpmlId;
    }

    public Long getCheckTpmlId() {
        return checkTpmlId;
    }

    public Long getElimTpmlId() {
        return elimTpmlId;
    }

    @Override
    public int getProcess() {
        return 1;
    }
}
