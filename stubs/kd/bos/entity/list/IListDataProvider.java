// Stand-in for the Cosmic platform's IListDataProvider: supplies the rows of a list page by page.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IListDataProvider {

    DynamicObjectCollection getData(int start, int limit);

    int getRealCount();

    /** The list hands its current filter conditions to the provider before asking for data. */
    default void setQFilters(List<QFilter> qFilters) {
    }

    /** The list's sort order, handed over like the filters. */
    default void setOrderByExpr(String orderBy) {
    }
}
