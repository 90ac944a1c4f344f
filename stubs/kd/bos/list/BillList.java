// Stand-in for the Cosmic platform's BillList: a list control on an entity (its type, order and shown columns).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {

    private EntityType entityType;
    private String orderBy;
    private List<IListColumn> showListColumns = new ArrayList<>();
    private ListFilterParameter filterParameter = new ListFilterParameter();

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The columns the list shows; a copy, callers may trim it. */
    public List<IListColumn> getShowListColumns() {
        return new ArrayList<>(showListColumns);
    }

    public void setShowListColumns(List<IListColumn> showListColumns) {
        this.showListColumns = showListColumns == null ? new ArrayList<>() : showListColumns;
    }

    /** The list's current filter (its conditions as the user set them). */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }
}
