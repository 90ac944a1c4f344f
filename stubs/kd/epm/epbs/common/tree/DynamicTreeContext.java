// Stand-in for the EPBS base module's DynamicTreeContext: what a tree over an entity is built from (query and focus).
package kd.epm.epbs.common.tree;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

public class DynamicTreeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private String selectFields = "id,number,name,parent";
    private String orderby;
    private QFilter[] qFilters = new QFilter[0];
    private String focusTreeId;

    public DynamicTreeContext(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters == null ? new QFilter[0] : qFilters;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }
}
