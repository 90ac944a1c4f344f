/*
 * Serializable bean holding one indicator detail entry: a query field expression, its alias and
 * its previous alias, each read and written through plain getters and setters.
 */
package kd.epm.epdm.business.quota.model;

import java.io.Serializable;

/**
 * 指标明细项：查询字段表达式及其别名
 */
public class DmQuotaEntryDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    // 字段表达式
    private String field;
    // 别名
    private String alias;
    // 原别名
    private String oldalias;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOldalias() {
        return oldalias;
    }

    public void setOldalias(String oldalias) {
        this.oldalias = oldalias;
    }

}
