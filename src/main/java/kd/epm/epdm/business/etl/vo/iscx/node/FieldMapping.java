/*
 * Field-mapping node whose MappingEntry rows are written as mapping_entries; the list is null
 * until set.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 字段映射节点：源字段到目标字段的映射行
 */
public class FieldMapping extends DataBase {

    private static final long serialVersionUID = 1L;

    @JsonProperty("mapping_entries")
    private List<MappingEntry> mappingEntries;

    public FieldMapping(CatalogEnum catalog) {
        super(catalog);
    }

    public List<MappingEntry> getMappingEntries() {
        return mappingEntries;
    }

    public void setMappingEntries(List<MappingEntry> mappingEntries) {
        this.mappingEntries = mappingEntries;
    }

}
