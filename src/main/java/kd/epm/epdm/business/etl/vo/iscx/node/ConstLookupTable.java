/*
 * Value-convert rule node that names a lookup table through two string properties: tlbTag is
 * serialized under the JSON key tlb_tag and tlb under its own name.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class ConstLookupTable extends ValueConvertRule {
    @JsonProperty("tlb_tag")
    private String tlbTag;
    private String tlb;

    public ConstLookupTable(CatalogEnum catalog) {
        super(catalog);
    }

    public String getTlbTag() {
        return tlbTag;
    }

    public void setTlbTag(String tlbTag) {
        this.tlbTag = tlbTag;
    }

    public String getTlb() {
        return tlb;
    }

    public void setTlb(String tlb) {
        this.tlb = tlb;
    }
}
