/*
 * ScriptMapping variant that adds a batch size, serialized as batch_size; an unset size stays 0.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class ScriptMappingX extends ScriptMapping{
    @JsonProperty("batch_size")
    private int batchSize;

    public ScriptMappingX(CatalogEnum catalog) {
        super(catalog);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
