// Stand-in for the Cosmic platform's AbstractMetadata: common header of a form or entity design (id, number, name, app).
package kd.bos.metadata;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {

    private String id;
    private String key;
    private LocaleString name;
    private String bizappId;
    private String bizunitId;
    private String parentId;
    private String modelType;
    private Date modifyDate = new Date();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The metadata's number. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getBizunitId() {
        return bizunitId;
    }

    public void setBizunitId(String bizunitId) {
        this.bizunitId = bizunitId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
