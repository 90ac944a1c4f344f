// Stand-in for the Cosmic platform's BillListAp: the design of a list control on an entity.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class BillListAp extends ContainerAp {

    private String queryType;
    private String entityId;

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
