/*
 * Input parameter of a data flow. init copies the row's id and param_* columns into the fields and
 * returns this. Jackson writes the fields under param_* keys, except that multiple is written
 * under is_multiple.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据流的输入参数
 */
public class Param implements IField {
    private String id;
    @JsonProperty("param_number")
    private String number;
    @JsonProperty("param_name")
    private String name;
    @JsonProperty("param_type")
    private String type;
    @JsonProperty("param_value")
    private String value;
    @JsonProperty("param_desc")
    private String desc;
    @JsonProperty("param_field_name")
    private String fieldName;
    /**
     * A primitive boolean, so it is false until set.
     */
    @JsonProperty("is_multiple")
    private boolean multiple;

    /**
     * Each field is overwritten on every call, so an object reused for another row keeps nothing
     * from the earlier row.
     */
    @Override
    public Param init(DynamicObject obj) {
        this.setId(obj.getString("id"));
        this.setNumber(obj.getString("param_number"));
        this.setName(obj.getString("param_name"));
        this.setType(obj.getString("param_type"));
        this.setValue(obj.getString("param_value"));
        this.setDesc(obj.getString("param_desc"));
        this.setFieldName(obj.getString("param_field_name"));
        // The row column is param_is_multiple, while the JSON key is is_multiple.
        this.setMultiple(obj.getBoolean("param_is_multiple"));
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

}
