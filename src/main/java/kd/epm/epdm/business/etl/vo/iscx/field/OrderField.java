/*
 * Sort field of a data query node, built from a DynamicObject row and written to JSON under
 * order_field and order_mode.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据查询节点的排序字段
 */
public class OrderField implements IField {
    private String id;
    @JsonProperty("order_field")
    private String field;
    @JsonProperty("order_mode")
    private String mode;

    @Override
    public OrderField init(DynamicObject obj) {
        this.setId(obj.getString("id"));
        this.setField(obj.getString("sort_field"));
        String sortMode = obj.getString("sort_mode");
        // A null or empty sort_mode defaults to "ASC"; any other value is kept exactly as given,
        // without case change or check.
        this.setMode(sortMode == null || sortMode.isEmpty() ? "ASC" : sortMode);
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

}
