/*
 * Reads an entity's cached metadata to map property names to database field names (aliases) and to
 * find the entity's table and data route. Properties with a null or blank alias are left out of
 * every alias-based map, while getAllProperties keeps them with an empty string. The alias-keyed
 * maps ignore case and keep the first property for each field name; the property-keyed maps keep
 * the metadata's property order.
 */
package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 表单元数据：属性名与数据库字段名（别名）的对应、表单的数据路由
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * 字段名（大写，查找不区分大小写） -> 属性名
     */
    public static Map<String, String> getAliasToPropertyName(String formId) {
        // Keys are upper-cased and the map also compares ignoring case, so "fname" and "FNAME"
        // find the same property; putIfAbsent keeps the first property when two share a field
        // name.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDataEntityProperty property : getType(formId).getProperties()) {
            if (hasAlias(property)) {
                result.putIfAbsent(property.getAlias().toUpperCase(Locale.ROOT), property.getName());
            }
        }
        return result;
    }

    /**
     * 字段名（大写，查找不区分大小写） -> 属性
     */
    public static Map<String, IDataEntityProperty> getAliasToProperty(String formId) {
        Map<String, IDataEntityProperty> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDataEntityProperty property : getType(formId).getProperties()) {
            if (hasAlias(property)) {
                result.putIfAbsent(property.getAlias().toUpperCase(Locale.ROOT), property);
            }
        }
        return result;
    }

    /**
     * 属性名 -> 字段名，只含有字段名的属性
     */
    public static Map<String, String> getPropertyToAlias(String formId) {
        // Insertion order follows the metadata's property order, which ExportBillListService uses
        // for its default export columns.
        Map<String, String> result = new LinkedHashMap<>(32);
        for (IDataEntityProperty property : getType(formId).getProperties()) {
            if (hasAlias(property)) {
                result.put(property.getName(), property.getAlias());
            }
        }
        return result;
    }

    /**
     * 全部属性：属性名 -> 字段名（没有字段名时为空串）
     */
    public static Map<String, String> getAllProperties(String formId) {
        Map<String, String> result = new LinkedHashMap<>(32);
        for (IDataEntityProperty property : getType(formId).getProperties()) {
            result.put(property.getName(), property.getAlias() == null ? "" : property.getAlias());
        }
        return result;
    }

    /**
     * 表单数据所在的路由
     */
    public static DBRoute getDBRouteByMeta(String formId) {
        return DBRoute.of(getType(formId).getDBRouteKey());
    }

    /**
     * 表单的数据表
     */
    public static String getTableName(String formId) {
        // The entity type's alias is its table name, which ExportBillListService passes to
        // getColumnNames to read the table's columns.
        return getType(formId).getAlias();
    }

    private static MainEntityType getType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    private static boolean hasAlias(IDataEntityProperty property) {
        return property.getAlias() != null && !property.getAlias().trim().isEmpty();
    }
}
