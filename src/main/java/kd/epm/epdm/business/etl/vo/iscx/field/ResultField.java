/*
 * Describes one output column, filled from a row's target-side columns and serialized under
 * field_*, data_type and is_candidate_key keys.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

public class ResultField implements IField {
    /**
     * Has no annotation, so it is written under its own name, id.
     */
    private String id;

    @JsonProperty("field_label")
    private String fieldLabel;

    @JsonProperty("data_type")
    private String dataType;

    /**
     * Serialized as is_candidate_key; the boolean getter isCandidateKey lets Jackson link it to
     * this field.
     */
    @JsonProperty("is_candidate_key")
    private boolean candidateKey;

    @JsonProperty("field_name")
    private String fieldName;

    /**
     * Reads field_name_tar, data_type_tar and field_label_tar into properties without the suffix,
     * so the JSON keys drop _tar. Only id and is_candidate_key keep their column names.
     */
    @Override
    public ResultField init(DynamicObject obj) {
        this.setId(obj.getString("id"));
        this.setFieldName(obj.getString("field_name_tar"));
        this.setDataType(obj.getString("data_type_tar"));
        this.setFieldLabel(obj.getString("field_label_tar"));
        this.setCandidateKey(obj.getBoolean("is_candidate_key"));
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isCandidateKey() {
        return candidateKey;
    }

    public void setCandidateKey(boolean candidateKey) {
        this.candidateKey = candidateKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
