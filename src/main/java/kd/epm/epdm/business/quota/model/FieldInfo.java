/*
 * Describes one column from an analysed SELECT list: its raw expression, the alias it appears
 * under, whether an alias was required, and the table and field it came from. No setters exist, so
 * the values are fixed at construction, and SqlAnalysisResult keeps these objects in select order.
 */
package kd.epm.epdm.business.quota.model;

public class FieldInfo {
    public FieldInfo(String rawExpression, String alias, boolean requiresAlias, String sourceTable, String sourceField) {
        this.rawExpression = rawExpression;
        // The alias falls back to the raw expression only when none is given and none is required.
        // For example, ("a.id", null, false) gives alias "a.id", while ("sum(x)", null, true)
        // leaves the alias null.
        if (alias != null) {
            this.alias = alias;
        } else if (alias == null && !requiresAlias) {
            this.alias = rawExpression;
        }
        this.requiresAlias = requiresAlias;
        this.sourceTable = sourceTable;
        this.sourceField = sourceField;
    }

    public String getRawExpression() {
        return rawExpression;
    }

    private String rawExpression;                   // 原始表达式
    private String alias;                           // 别名
    private boolean requiresAlias;                  // 是否需要别名
    private String sourceTable;                     // 来源表名
    private String sourceField;                     // 来源字段名

    public String getAlias() {
        return alias;
    }

    public boolean isRequiresAlias() {
        return requiresAlias;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public String getSourceField() {
        return sourceField;
    }
}
