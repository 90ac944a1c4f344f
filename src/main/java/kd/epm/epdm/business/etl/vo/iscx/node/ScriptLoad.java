/*
 * Script node for loading; it reuses every ScriptMapping field unchanged.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class ScriptLoad extends ScriptMapping {
    public ScriptLoad(CatalogEnum catalog) {
        super(catalog);
    }
}
