// Stand-in for the EPBS base module's QFBuilder: collects QFilters that are and-ed together.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    /** All filters and-ed into one (a copy; the builder's filters stay unchanged), or null when there are none. */
    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f.copy() : result.and(f.copy());
        }
        return result;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /** Visits the filter and every filter nested in it (and/or children), depth first. */
    public static void iterator(QFilter filter, Consumer<QFilter> visitor) {
        if (filter == null) {
            return;
        }
        visitor.accept(filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            iterator(nest.getFilter(), visitor);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append('(').append(f).append(')');
        }
        return sb.toString();
    }
}
