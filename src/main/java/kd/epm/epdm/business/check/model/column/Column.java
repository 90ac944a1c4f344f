/*
 * Describes one dynamically created list column. It holds the field key, caption and group, the
 * balance-model field it relates to, the property read for its value, and an optional base-data
 * entity. It also carries flags for detail, base data, filtering, sorting, hyperlink and
 * visibility. Filtering, sorting and visibility default to on, and the other flags default to off.
 */
package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 列表动态列定义
 */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    // 列表字段标识
    private String fieldKey;
    private ILocaleString caption;
    // 所属列分组
    private String groupKey;
    // 关联的余额模型字段
    private String relationFieldKey;
    // 取值属性（如 xxx.name）
    private String propertyKey;
    // 基础资料实体
    private String entityName;
    private boolean detail;
    private boolean baseData;
    private boolean filter = true;
    private boolean order = true;
    private boolean hyperlink;
    private boolean visible = true;

    /**
     * Leaves every key null. CheckCreateColumnParam.addColumn would then store the column under a
     * null key, and a lookup by property key cannot match it until the keys are set.
     */
    public Column() {
    }

    public Column(String fieldKey, ILocaleString caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
        // Points propertyKey and relationFieldKey at the field key, so a plain column reads and
        // relates to its own field until a setter overrides them. It also lets
        // CheckCreateColumnParam.getColumn find the column by either key.
        this.propertyKey = fieldKey;
        this.relationFieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public ILocaleString getCaption() {
        return caption;
    }

    public void setCaption(ILocaleString caption) {
        this.caption = caption;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getRelationFieldKey() {
        return relationFieldKey;
    }

    public void setRelationFieldKey(String relationFieldKey) {
        this.relationFieldKey = relationFieldKey;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public boolean isBaseData() {
        return baseData;
    }

    public void setBaseData(boolean baseData) {
        this.baseData = baseData;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
