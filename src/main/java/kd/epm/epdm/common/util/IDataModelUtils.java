/*
 * Static helpers that read values from data packets (DynamicObject), form data models (IDataModel)
 * and plain maps, and that copy row data into entry collections. The getters share one lookup
 * path: getObjectValue picks the access method by the source's runtime type, and subValue then
 * reads a sub-property of a reference value. subValue treats a bare value as the primary key when
 * "id" is asked for. The entry helpers append or insert rows; setEntry clears the target entry
 * before copying every property of each source row.
 */
package kd.epm.epdm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 读写表单数据模型、数据包及其分录的取值
 */
public class IDataModelUtils {

    private IDataModelUtils() {
    }

    /**
     * 表单（实体）是否存在
     */
    public static boolean entryExists(String entityName) {
        // Blank names are rejected before the metadata lookup, so only a non-blank number reaches
        // MetadataDao.checkNumber.
        return entityName != null && !entityName.trim().isEmpty() && MetadataDao.checkNumber(entityName);
    }

    /**
     * 取值：数据包、数据模型或 Map 中的 key
     */
    @SuppressWarnings("unchecked")
    public static Object getObjectValue(Object obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).get(key);
        }
        if (obj instanceof IDataModel) {
            return ((IDataModel) obj).getValue(key);
        }
        if (obj instanceof Map) {
            return ((Map<String, Object>) obj).get(key);
        }
        // Any other source type yields null rather than an error.
        return null;
    }

    /**
     * 取引用字段的属性，如 (task, "datamodel", "id")；引用只存了主键时按主键
     */
    public static Object getEntityValue(Object obj, String key, String subKey) {
        return subValue(getObjectValue(obj, key), subKey);
    }

    /**
     * 取数据模型上引用字段的属性
     */
    public static Object getModelValue(String key, IDataModel model, String subKey) {
        return model == null ? null : subValue(model.getValue(key), subKey);
    }

    /**
     * 数据模型上引用字段的主键，没有时为 0
     */
    public static long getDynamicObjectId(String key, IDataModel model) {
        // A missing reference gives null, which LongUtil.toLong turns into 0.
        return LongUtil.toLong(getModelValue(key, model, "id"));
    }

    /**
     * 分录某列的值（非空），按行顺序
     */
    public static List<String> getEntryColValueList(IDataModel model, String entryName, String col) {
        List<String> result = new ArrayList<>(16);
        // A missing entry gives an empty list; null and empty values are left out, so list
        // positions need not match row indexes.
        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        if (entries == null) {
            return result;
        }
        for (DynamicObject entry : entries) {
            String value = entry.getString(col);
            if (value != null && !value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * 分录中某字段已有的值
     */
    public static Set<String> getExistedFieldSet(DynamicObjectCollection entries, String fieldKey) {
        // Filters values like getEntryColValueList, but duplicates collapse into one and row order
        // is not kept.
        Set<String> result = new HashSet<>(16);
        if (entries == null) {
            return result;
        }
        for (DynamicObject entry : entries) {
            String value = entry.getString(fieldKey);
            if (value != null && !value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * 在分录的 index 处插入一行新行
     */
    public static DynamicObject insertEntries(int index, DynamicObjectCollection entries) {
        DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
        // The index is clamped into [0, size]; e.g. with 3 rows, -1 inserts at the top and 10
        // appends at the end.
        int at = Math.max(0, Math.min(index, entries.size()));
        entries.add(at, row);
        return row;
    }

    /**
     * 把一行数据写入分录行：mapping 为 数据键 -> 分录字段，未配置的键按同名字段；id 为分录行主键
     */
    public static void mapToEntry(Map<String, Object> rowMap, DynamicObject entry, long id, Map<String, String> mapping) {
        if (rowMap == null || entry == null) {
            return;
        }
        // The primary key is set only from id, and every later "id" target in the data is skipped,
        // so the data cannot overwrite it.
        entry.set("id", id);
        for (Map.Entry<String, Object> item : rowMap.entrySet()) {
            // A mapping entry whose value is null or empty drops that key instead of falling back
            // to the same-named field.
            String field = mapping != null && mapping.containsKey(item.getKey()) ? mapping.get(item.getKey()) : item.getKey();
            if (field == null || field.isEmpty() || "id".equals(field)) {
                continue;
            }
            Object value = item.getValue();
            // Nested maps and lists are not written to the row.
            if (value instanceof Map || value instanceof List) {
                continue;
            }
            entry.set(field, value);
        }
    }

    /**
     * 把多行数据写入分录（追加）
     */
    public static DynamicObjectCollection buildEntities(DynamicObjectCollection entries, List<Map<String, Object>> rows) {
        if (rows == null) {
            return entries;
        }
        for (Map<String, Object> row : rows) {
            // Unlike mapToEntry, every key is written as it is, with no mapping, no id handling
            // and no skipping of nested values.
            DynamicObject entry = entries.addNew();
            for (Map.Entry<String, Object> item : row.entrySet()) {
                entry.set(item.getKey(), item.getValue());
            }
        }
        return entries;
    }

    /**
     * 用数据模型里的分录替换数据包中同名分录的行
     */
    public static void setEntry(IDataModel model, String entryName, DynamicObject target) {
        DynamicObjectCollection source = model.getEntryEntity(entryName);
        DynamicObjectCollection entries = target.getDynamicObjectCollection(entryName);
        // The target is cleared even when the model has no such entry, so a missing source leaves
        // the target entry empty.
        entries.clear();
        if (source == null) {
            return;
        }
        for (DynamicObject row : source) {
            DynamicObject copy = entries.addNew();
            // Each property of the source row's type is copied by name into the new row.
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                copy.set(property.getName(), row.get(property.getName()));
            }
        }
    }

    private static Object subValue(Object value, String subKey) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(subKey);
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(subKey);
        }
        // A value that is neither an object nor a map is taken as a stored primary key: asking for
        // "id" returns it and any other sub-key returns null, e.g. subValue(1001L, "id") is 1001L.
        return "id".equals(subKey) ? value : null;
    }
}
