/*
 * Shared base for model list query and export: it holds the entity number, an optional
 * data-permission filter and the field-permission settings, and answers two questions for
 * subclasses. withPerm appends the permission filter to a caller's conditions. hasPermField
 * decides whether a list column may be shown: it maps the column to its property, then to its
 * database field name, and matches that name against the permitted field keys without regard to
 * case. The property-to-alias map is read from metadata on first use and kept until the entity
 * number changes, so setEntityNumber can be called between uses.
 */
package kd.epm.epdm.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 模型列表查询与导出的公共部分：数据权限过滤与字段权限
 */
public abstract class EPDMBillListService {

    /**
     * Form number read by getAliasToPropertyName and by the alias cache behind hasPermField.
     */
    protected String entityNumber;
    /** 数据权限过滤，为空时不限 */
    protected QFilter permQfilter;
    /** 有权限的模型字段（字段名），为空时不限 */
    protected Map<String, Object> permFields;
    /** 不做字段权限控制的属性 */
    protected Set<String> ignorePermFields = new HashSet<>(8);
    /** 模型的全部预置字段：属性名 -> 标签 */
    protected Map<String, String> allPresetFields = new HashMap<>(16);
    /**
     * Entity number that propertyToAlias was last loaded for; it is compared with entityNumber to
     * decide whether to reload.
     */
    private String aliasEntity;
    /**
     * Cached property name -> field name map for aliasEntity; it stays empty until the first load
     * and while entityNumber is null.
     */
    private Map<String, String> propertyToAlias = Collections.emptyMap();

    protected EPDMBillListService() {
    }

    protected EPDMBillListService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setPermQfilter(QFilter permQfilter) {
        this.permQfilter = permQfilter;
    }

    public void setPermFields(Map<String, Object> permFields) {
        this.permFields = permFields;
    }

    public void setIgnorePermFields(Set<String> ignorePermFields) {
        // A null set is replaced by an empty one so hasPermField can call contains without a null
        // check.
        this.ignorePermFields = ignorePermFields == null ? new HashSet<>(0) : ignorePermFields;
    }

    public void setAllPresetFields(Map<String, String> allPresetFields) {
        // Same null guard as ignorePermFields: hasPermField calls containsKey on this map
        // unconditionally.
        this.allPresetFields = allPresetFields == null ? new HashMap<>(0) : allPresetFields;
    }

    /**
     * 表单的字段名 -> 属性名（查找不区分大小写）
     */
    public Map<String, String> getAliasToPropertyName() {
        String entity = getEntityNumber();
        // With no entity number there is no form to read, so an empty map is returned without
        // calling the metadata lookup.
        return entity == null ? Collections.emptyMap() : MetadataUtil.getAliasToPropertyName(entity);
    }

    /**
     * 列表字段对应的权限属性：引用字段（如 account.name）按引用属性
     */
    protected String permFieldMapping(String selectField) {
        if (selectField == null) {
            return null;
        }
        // Only a dot after the first character splits the key: "account.name" gives "account",
        // while "name" and ".name" (dot at index 0) come back unchanged.
        int dot = selectField.indexOf('.');
        return dot > 0 ? selectField.substring(0, dot) : selectField;
    }

    /**
     * 字段是否有权限：非预置字段、忽略的字段不控制
     */
    protected boolean hasPermField(String selectField) {
        // No permission map means field permission is not controlled, so every field passes.
        if (permFields == null) {
            return true;
        }
        String property = permFieldMapping(selectField);
        // Null mappings, ignored properties and properties outside the preset set are not
        // permission-controlled and always pass.
        if (property == null || ignorePermFields.contains(property) || !allPresetFields.containsKey(property)) {
            return true;
        }
        // Permission keys are field names, so the property is swapped for its alias when it has
        // one; e.g. property "account" with alias "FAccount" is compared as "faccount" against
        // each key lowercased.
        String alias = propertyToAlias().get(property);
        String field = (alias == null ? property : alias).toLowerCase(Locale.ROOT);
        return permFields.keySet().stream().anyMatch(k -> k != null && k.toLowerCase(Locale.ROOT).equals(field));
    }

    private Map<String, String> propertyToAlias() {
        String entity = getEntityNumber();
        // Reload only when the entity differs from the last load; a null entity keeps whatever map
        // was cached before.
        if (entity != null && !entity.equals(aliasEntity)) {
            propertyToAlias = MetadataUtil.getPropertyToAlias(entity);
            aliasEntity = entity;
        }
        return propertyToAlias;
    }

    /**
     * 查询条件加上数据权限
     */
    protected QFilter[] withPerm(Iterable<QFilter> filters) {
        // Null filters and null entries are dropped so the returned array holds no nulls; the
        // permission filter is always appended last.
        List<QFilter> all = new ArrayList<>(8);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    all.add(filter);
                }
            }
        }
        if (permQfilter != null) {
            all.add(permQfilter);
        }
        return all.toArray(new QFilter[0]);
    }

    /**
     * 表单数据所在库的服务
     */
    protected EPDMDBCommonService getDBService(String entity) {
        // The service is built on the route key from the form's own metadata, not on a data
        // model's database link.
        return new EPDMDBService(MetadataUtil.getDBRouteByMeta(entity).getRouteKey());
    }
}
