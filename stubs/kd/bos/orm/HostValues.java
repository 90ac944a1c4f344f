// Stand-in helper of the host (no platform counterpart): lenient value conversions and comparisons of the in-memory ORM.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class HostValues {
    private HostValues() {
    }

    /** A value as a plain scalar: references give their pk, multi-language texts their current text. */
    public static Object scalar(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Primary keys as map keys: numbers and numeric texts become Long. */
    public static Object key(Object pk) {
        pk = scalar(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.parseLong(s);
            }
            return s;
        }
        return pk;
    }

    public static boolean isEmptyPk(Object pk) {
        Object k = key(pk);
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k);
    }

    public static String toStr(Object v) {
        v = scalar(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Timestamp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = scalar(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static int toInt(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? 0 : d.intValue();
    }

    public static boolean toBoolean(Object v) {
        v = scalar(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = scalar(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"}) {
            if (s.length() < pattern.replace("'", "").length() - 2 && pattern.contains("HH")) {
                continue;
            }
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    /** Compares two values the way the database would: numbers as numbers, dates as dates, else as text. */
    public static int compare(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toBigDecimal(a);
            BigDecimal y = toBigDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality as the database sees it; a missing value equals the type's default (0, '', false). */
    public static boolean eq(Object stored, Object given) {
        stored = scalar(stored);
        given = scalar(given);
        if (stored == null && given == null) {
            return true;
        }
        if (stored == null) {
            return isDefault(given);
        }
        if (given == null) {
            return isDefault(stored);
        }
        if (stored instanceof String && given instanceof String) {
            return stored.equals(given) || ((String) stored).trim().equals(((String) given).trim());
        }
        return compare(stored, given) == 0;
    }

    private static boolean isDefault(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0;
        }
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    /**
     * The values a (dotted) property path reaches from an object: references are followed,
     * entry collections give one value per entry. A field of an entry may be named without its entry.
     */
    public static List<Object> values(DynamicObject obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        if (obj.getDynamicObjectType() != null && obj.getDynamicObjectType().getProperty(path) != null || obj.containsValue(path)) {
            return Collections.singletonList(obj.get(path));
        }
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (!obj.containsProperty(head) && !head.endsWith("_id")) {
            List<Object> inEntries = valuesInEntries(obj, path);
            if (inEntries != null) {
                return inEntries;
            }
        }
        Object v = obj.get(head);
        if (rest == null) {
            return Collections.singletonList(v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> out = new ArrayList<>();
            for (DynamicObject e : (DynamicObjectCollection) v) {
                out.addAll(values(e, rest));
            }
            if (out.isEmpty()) {
                out.add(null);
            }
            return out;
        }
        if (!(v instanceof DynamicObject) && ("id".equals(rest) || rest.isEmpty())) {
            return Collections.singletonList(v);
        }
        return values(HostStore.current(obj.getDynamicObject(head)), rest);
    }

    private static List<Object> valuesInEntries(DynamicObject obj, String path) {
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (obj.getDynamicObjectType() == null) {
            return null;
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicProperty inner = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() == null ? null
                        : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(head);
                if (inner != null) {
                    return values(obj, p.getName() + "." + path);
                }
            }
        }
        return null;
    }

    /** The name of the entry collection a path runs through, or null. */
    public static String entryOf(DynamicObject sample, String path) {
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (sample == null || sample.getDynamicObjectType() == null) {
            return null;
        }
        DynamicProperty p = sample.getDynamicObjectType().getProperty(head);
        if (p instanceof DynamicCollectionProperty) {
            return path.contains(".") ? head : null;
        }
        if (p != null || head.endsWith("_id")) {
            return null;
        }
        for (IDataEntityProperty cp : sample.getDynamicObjectType().getProperties()) {
            if (cp instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) cp).getDynamicCollectionItemPropertyType() != null
                    && ((DynamicCollectionProperty) cp).getDynamicCollectionItemPropertyType().getProperty(head) != null) {
                return cp.getName();
            }
        }
        return null;
    }
}
