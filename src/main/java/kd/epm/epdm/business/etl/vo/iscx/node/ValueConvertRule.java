/*
 * Abstract base that holds a source field, a target field and a default value for concrete rule
 * nodes. Jackson writes them under the snake_case keys src_field, tar_field and default_value.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * The fields are protected, so subclasses read them directly as well as through the accessors.
 */
public abstract class ValueConvertRule extends DataBase {
    @JsonProperty("src_field")
    protected String srcField;
    @JsonProperty("tar_field")
    protected String tarField;
    @JsonProperty("default_value")
    protected String defValue;

    /**
     * The catalog goes to DataBase, so every subclass must supply one.
     */
    public ValueConvertRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public String getTarField() {
        return tarField;
    }

    public void setTarField(String tarField) {
        this.tarField = tarField;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
}
