/*
 * Value-convert rule node carrying SQL text and its title; the title serializes as sql_title and
 * the text under the name sql. The SQL is stored as given, not parsed or run here.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class SqlRule extends ValueConvertRule {
    @JsonProperty("sql_title")
    private String sqlTitle;
    private String sql;

    public SqlRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getSqlTitle() {
        return sqlTitle;
    }

    public void setSqlTitle(String sqlTitle) {
        this.sqlTitle = sqlTitle;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
