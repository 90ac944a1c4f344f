// Stand-in for the EPBS data request filter: field, compare operator and value, with and/or sub-filters; prints itself as SQL.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.QFilter;

public class EPDMFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String compare;
    private Object value;
    private List<EPDMFilter> and;
    private List<EPDMFilter> or;

    public EPDMFilter() {
    }

    public EPDMFilter(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    public EPDMFilter and(EPDMFilter filter) {
        if (and == null) {
            and = new ArrayList<>();
        }
        and.add(filter);
        return this;
    }

    public EPDMFilter or(EPDMFilter filter) {
        if (or == null) {
            or = new ArrayList<>();
        }
        or.add(filter);
        return this;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<EPDMFilter> getAnd() {
        return and;
    }

    public void setAnd(List<EPDMFilter> and) {
        this.and = and;
    }

    public List<EPDMFilter> getOr() {
        return or;
    }

    public void setOr(List<EPDMFilter> or) {
        this.or = or;
    }

    /** The filter as a QFilter (and-ed and or-ed sub-filters included); oraLike is kept for the Oracle-style like of the platform. */
    public QFilter toQFilter(boolean oraLike) {
        String cp = compare == null ? "=" : compare.trim();
        QFilter qf = "is null".equalsIgnoreCase(cp) ? QFilter.isNull(field)
                : "is not null".equalsIgnoreCase(cp) ? QFilter.isNotNull(field) : new QFilter(field, cp, value);
        if (and != null) {
            for (EPDMFilter f : and) {
                qf = qf.and(f.toQFilter(oraLike));
            }
        }
        if (or != null) {
            for (EPDMFilter f : or) {
                qf = qf.or(f.toQFilter(oraLike));
            }
        }
        return qf;
    }

    /** The condition with '?' placeholders; the values are added to vars in order. */
    public String toSql(List<Object> vars) {
        StringBuilder sb = new StringBuilder(leaf(vars));
        if (and != null) {
            for (EPDMFilter f : and) {
                sb.append(" AND ").append(f.toSql(vars));
            }
        }
        if (or != null && !or.isEmpty()) {
            sb.insert(0, '(');
            for (EPDMFilter f : or) {
                sb.append(" OR ").append(f.toSql(vars));
            }
            sb.append(')');
        }
        return and == null && or == null ? sb.toString() : "(" + sb + ")";
    }

    private String leaf(List<Object> vars) {
        String cp = compare == null ? "=" : compare.trim().toLowerCase(Locale.ROOT);
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return field + " " + cp.toUpperCase(Locale.ROOT);
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> items = items(value);
            if (items.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            StringBuilder sb = new StringBuilder(field).append("in".equals(cp) ? " IN (" : " NOT IN (");
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                vars.add(items.get(i));
            }
            return sb.append(')').toString();
        }
        vars.add(value);
        return field + " " + ("==".equals(cp) ? "=" : cp) + " ?";
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            for (String s : ((String) v).split(",")) {
                list.add(s.trim());
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }
}
