/*
 * Manual trigger node that can carry a data query, a script query, both or neither.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class Manual extends EventModelNode {

    /**
     * NON_NULL drops an unset query from the JSON output. The dotted keys are written as literal
     * property names, not as nested objects.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("DataExtract.DataQuery")
    private DataQuery dataQuery;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("DataExtract.ScriptQuery")
    private ScriptQuery scriptQuery;

    public Manual(CatalogEnum catalog) {
        super(catalog);
    }

    public DataQuery getDataQuery() {
        return dataQuery;
    }

    public void setDataQuery(DataQuery dataQuery) {
        this.dataQuery = dataQuery;
    }

    public ScriptQuery getScriptQuery() {
        return scriptQuery;
    }

    public void setScriptQuery(ScriptQuery scriptQuery) {
        this.scriptQuery = scriptQuery;
    }
}
