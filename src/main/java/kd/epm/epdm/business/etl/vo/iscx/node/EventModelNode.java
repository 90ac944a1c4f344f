/*
 * Abstract base for trigger nodes; it passes the catalog straight up to Node.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public abstract class  EventModelNode extends Node {

    public EventModelNode(CatalogEnum catalog) {
        super(catalog);
    }
}
