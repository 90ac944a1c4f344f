/*
 * Records one table referenced by an analysed query, its optional alias, and the fields that are
 * queried from it.
 */
package kd.epm.epdm.business.quota.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class TableInfo {
    public TableInfo(String tableName, String alias) {
        this.tableName = tableName;
        this.alias = alias;
    }

    /**
     * Fields go into a LinkedHashSet, so repeats are dropped and the order of first sight is kept.
     * getQueriedFields returns this same live set.
     */
    public void addQueriedField(String field) {
        queriedFields.add(field);
    }

    private String tableName;
    private String alias;
    private Set<String> queriedFields = new LinkedHashSet<>();

    public String getTableName() {
        return tableName;
    }

    public String getAlias() {
        return alias;
    }

    public Set<String> getQueriedFields() {
        return queriedFields;
    }
}
