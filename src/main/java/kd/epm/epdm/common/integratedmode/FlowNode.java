/*
 * Serializable model-table node sent to the design page, holding identity fields, the model type,
 * the source model id, a free-form memo map and an untyped config object. Because config is
 * declared as Object, the caller chooses its concrete type and must cast it when reading. The memo
 * map is stored by reference, not copied.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.Map;

/**
 * 发给设计页的模型表节点：模型信息及节点配置
 */
public class FlowNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String alias;
    private String modelType;
    private String fromModelId;
    private Map<String, Object> memo;
    /**
     * Untyped, so a reader must know the actual configuration type before casting.
     */
    private Object config;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    /**
     * Keeps the caller's map itself, so later changes made to it show here.
     */
    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }
}
