/*
 * Collects the results of one SQL analysis: the selected fields in order, the referenced tables
 * keyed by alias or by name in insertion order, and a validity flag that stays false until
 * setValid is called.
 */
package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlAnalysisResult {
    /**
     * The key is the alias when there is one, otherwise the table name. Adding a second table with
     * the same key replaces the first but keeps its original LinkedHashMap position, so two tables
     * aliased "t" leave only the later one.
     */
    public void addTable(TableInfo table) {
        String key = table.getAlias() != null ? table.getAlias() : table.getTableName();
        tables.put(key, table);
    }

    private List<FieldInfo> selectFields = new ArrayList<>(); // 查询字段集合（有序）
    private Map<String, TableInfo> tables = new LinkedHashMap<>(); // 表集合（Key: 表名/别名）
    private boolean isValid;                          // 语句是否安全有效

    public List<FieldInfo> getSelectFields() {
        return selectFields;
    }

    public Map<String, TableInfo> getTables() {
        return tables;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }
}
