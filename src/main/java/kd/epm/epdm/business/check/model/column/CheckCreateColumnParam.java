/*
 * Collects dynamically created list columns keyed by field key in insertion order, plus a creation
 * flag that is on by default. getColumn looks a column up by its field key first and, failing
 * that, by its property key.
 */
package kd.epm.epdm.business.check.model.column;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 列表动态创建列的参数：按字段标识保存的列定义
 */
public class CheckCreateColumnParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enableCreate = true;
    private final Map<String, Column> columns = new LinkedHashMap<>(16);

    public boolean isEnableCreate() {
        return enableCreate;
    }

    public void setEnableCreate(boolean enableCreate) {
        this.enableCreate = enableCreate;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        // A column whose field key already exists replaces the earlier column but keeps its
        // original position in the LinkedHashMap.
        columns.put(column.getFieldKey(), column);
    }

    /**
     * 按字段标识或取值属性查找列
     */
    public Column getColumn(String key) {
        if (key == null) {
            return null;
        }
        Column column = columns.get(key);
        if (column != null) {
            return column;
        }
        // Scans the columns in insertion order, and the first whose propertyKey equals the key
        // wins. For example, x.name finds a column with fieldKey x whose propertyKey was set to
        // x.name.
        for (Column col : columns.values()) {
            if (key.equals(col.getPropertyKey())) {
                return col;
            }
        }
        return null;
    }
}
