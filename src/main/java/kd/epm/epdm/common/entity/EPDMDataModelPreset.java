/*
 * A serializable bean for one preset field row of a data model. It carries the field name and
 * description, the data type, how the field references other data, which fields to show, and
 * whether the field is preset. Callers fill it through setters and read it through getters, with
 * no checks or defaults.
 */
package kd.epm.epdm.common.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据模型的预置字段（epdm_dm_preset 的一行）
 */
public class EPDMDataModelPreset implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String content;
    private String datatype;
    private String refType;
    private String ref;
    private String refField;
    private String showFields;
    private String refSymbol;
    /**
     * A primitive, so it stays false until it is set.
     */
    private boolean preSet;
    private Map<String, Object> refExt;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public String getShowFields() {
        return showFields;
    }

    public void setShowFields(String showFields) {
        this.showFields = showFields;
    }

    public String getRefSymbol() {
        return refSymbol;
    }

    public void setRefSymbol(String refSymbol) {
        this.refSymbol = refSymbol;
    }

    public boolean isPreSet() {
        return preSet;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public Map<String, Object> getRefExt() {
        return refExt;
    }

    /**
     * The map is stored as given, and the getter returns that same map, so changes made through it
     * are seen by the bean.
     */
    public void setRefExt(Map<String, Object> refExt) {
        this.refExt = refExt;
    }
}
