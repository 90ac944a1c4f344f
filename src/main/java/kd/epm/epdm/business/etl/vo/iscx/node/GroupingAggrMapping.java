/*
 * Field mapping node with grouping-aggregation settings, serialized under snake_case JSON keys.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class GroupingAggrMapping extends FieldMapping {
    /**
     * All three settings are held as strings, so a numeric or boolean setting passes through as
     * text and is neither parsed nor checked here.
     */
    @JsonProperty("empty_aggr_supported")
    private String emptyAggrSupported;
    @JsonProperty("max_entries_size")
    private String maxEntriesSize;
    @JsonProperty("is_global")
    private String isGlobal;

    public GroupingAggrMapping(CatalogEnum catalog) {
        super(catalog);
    }

    public String getEmptyAggrSupported() {
        return emptyAggrSupported;
    }

    public void setEmptyAggrSupported(String emptyAggrSupported) {
        this.emptyAggrSupported = emptyAggrSupported;
    }

    public String getMaxEntriesSize() {
        return maxEntriesSize;
    }

    public void setMaxEntriesSize(String maxEntriesSize) {
        this.maxEntriesSize = maxEntriesSize;
    }

    public String getIsGlobal() {
        return isGlobal;
    }

    public void setIsGlobal(String isGlobal) {
        this.isGlobal = isGlobal;
    }
}
