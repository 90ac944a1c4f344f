/*
 * Serializable description of one end of a mapping: model type (form identifier), model id, the
 * fields taking part in the mapping, base type, name, an optional MDModel and a lookup from field
 * number to FieldInfo. It is a plain bean; fields, fieldMap and mdModel stay null until set, and
 * the list and map are stored as passed, not copied.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 映射两端的模型：模型类型、模型id、参与映射的字段及字段信息
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 模型类型（表单标识）
    private String modeltype;
    /**
     * A primitive long, so an unset id reads as 0; SrcRange.getSrcmodelId likewise returns 0 when
     * there is no source model.
     */
    private long modelid;
    // 参与映射的字段
    private List<String> fields;
    // 工业模型或表内数据集
    private String modelbasetype;
    private String modelname;
    // 多维模型信息
    private MDModel mdModel;
    // 字段编码 -> 字段信息
    private Map<String, FieldInfo> fieldMap;

    public ModelInfo() {
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show through getFields.
     */
    public ModelInfo(String modeltype, long modelid, List<String> fields) {
        this.modeltype = modeltype;
        this.modelid = modelid;
        this.fields = fields;
    }

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }

    public long getModelid() {
        return modelid;
    }

    public void setModelid(long modelid) {
        this.modelid = modelid;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getModelbasetype() {
        return modelbasetype;
    }

    public void setModelbasetype(String modelbasetype) {
        this.modelbasetype = modelbasetype;
    }

    public String getModelname() {
        return modelname;
    }

    public void setModelname(String modelname) {
        this.modelname = modelname;
    }

    public MDModel getMdModel() {
        return mdModel;
    }

    public void setMdModel(MDModel mdModel) {
        this.mdModel = mdModel;
    }

    public Map<String, FieldInfo> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, FieldInfo> fieldMap) {
        this.fieldMap = fieldMap;
    }

}
