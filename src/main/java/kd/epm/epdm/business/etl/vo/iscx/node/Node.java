/*
 * Abstract root of the flow nodes; it hands the catalog to Base unchanged.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public abstract class Node extends Base {
    public Node(CatalogEnum catalog) {
        super(catalog);
    }
}
