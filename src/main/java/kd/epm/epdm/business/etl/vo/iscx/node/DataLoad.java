/*
 * Abstract base for load nodes; it adds nothing beyond the constructor that takes a catalog.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public abstract class DataLoad  extends DataBase {
    public DataLoad(CatalogEnum catalog) {
        super(catalog);
    }
}
