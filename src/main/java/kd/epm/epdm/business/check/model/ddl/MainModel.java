/*
 * Abstract serializable description of a data model that turns itself into a creation map; it
 * holds the model's number, name, backing table, resource type, catalog, business module and
 * application. genCreateMap copies these header properties and asks the subclass, through
 * buildFieldList, for the field detail maps it places under details. Subclasses also supply
 * getField, which looks up one field by its id.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

public abstract class MainModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private long dataModelId;//id

    private long iscDataModelId;//id
    private String number;//模型编码
    private String link;//集成编码
    private String name;//模型名称

    private String table;//关联表
    /**
     * Defaults to a database table; genCreateMap calls getNumber on it, so setting it to null
     * makes map building throw NullPointerException.
     */
    private ResourceTypeEnum type = ResourceTypeEnum.DataTable;//类型 数据库表/视图
    private Long catalog;//所属目录
    private String biz;//所属业务模块

    private String remark;//备注
    private String appId;//应用
    private boolean isPreset;//isPreset

    private String status;//数据状态

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        // Lower-cases with Locale.ENGLISH so the result does not depend on the default locale; for
        // example, T_ABC becomes t_abc, and a null table stays null.
        return table == null ? null : table.toLowerCase(Locale.ENGLISH);
    }

    public void setTable(String table) {
        this.table = table;
    }

    public ResourceTypeEnum getType() {
        return type;
    }

    public void setType(ResourceTypeEnum type) {
        this.type = type;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public String getBiz() {
        return biz;
    }

    public void setBiz(String biz) {
        this.biz = biz;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean preset) {
        isPreset = preset;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDataModelId() {
        return dataModelId;
    }


    public void setDataModelId(Long dataModelId) {
        // Takes a boxed Long and converts it through IDUtils.toLong2 into the primitive field.
        this.dataModelId = IDUtils.toLong2(dataModelId);
    }

    public Map<String, Object> genCreateMap() {
        Map<String, Object> createMap = new HashMap<>();
        createMap.put("number", this.getNumber());
        createMap.put("name", this.getName());
        createMap.put("type", this.getType().getNumber());
        createMap.put("table", this.getTable());
        createMap.put("link", this.getLink());
        createMap.put("catalog", this.getCatalog());
        createMap.put("biz", this.getBiz());
        createMap.put("appid", this.getAppId());
        // ispreset and isextended are written as N whatever isPreset holds; status, remark and the
        // model ids are not part of the map.
        createMap.put("ispreset", "N");
        createMap.put("isextended", "N");

        // buildFieldList runs again on each genCreateMap call, so the details list reflects the
        // subclass's fields at that moment.
        createMap.put("details", buildFieldList());
        return createMap;
    }

    protected abstract List<Map<String, Object>> buildFieldList();

    public abstract Field getField(String fid);
}
