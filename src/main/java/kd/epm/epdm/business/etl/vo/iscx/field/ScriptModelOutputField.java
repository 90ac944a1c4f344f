/*
 * One output column of a script query node. init copies the row columns result_field_name,
 * result_field_label and result_data_type into the fields and returns this. Jackson writes them as
 * field_name, field_label and data_type.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 脚本查询节点输出结果的字段
 */
public class ScriptModelOutputField implements IField {
    private String id;
    @JsonProperty("field_name")
    private String name;
    @JsonProperty("field_label")
    private String label;
    @JsonProperty("data_type")
    private String type;

    @Override
    public ScriptModelOutputField init(DynamicObject obj) {
        this.setId(obj.getString("id"));
        this.setName(obj.getString("result_field_name"));
        this.setLabel(obj.getString("result_field_label"));
        this.setType(obj.getString("result_data_type"));
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
