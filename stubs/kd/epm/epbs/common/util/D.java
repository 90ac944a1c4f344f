// Stand-in for the EPBS base module's D: short null-tolerant value conversions (s=string, l=long, i=int, x=boolean, n=decimal, t=date).
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public final class D {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM-dd'T'HH:mm:ss"};

    private D() {
    }

    public static String s(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        return o.toString();
    }

    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        BigDecimal n = parse(o);
        return n == null ? 0L : n.longValue();
    }

    public static int i(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        BigDecimal n = parse(o);
        return n == null ? 0 : n.intValue();
    }

    public static BigDecimal n(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        BigDecimal n = parse(o);
        return n == null ? BigDecimal.ZERO : n;
    }

    public static boolean x(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String v = o.toString().trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "是".equals(v);
    }

    /** Value to a date: dates pass, numbers are epoch millis, strings are parsed in the usual formats. */
    public static Date t(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        return toDate(o.toString());
    }

    public static Date toDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim();
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(v, pos);
            if (d != null && pos.getIndex() == v.length()) {
                return d;
            }
        }
        if (v.matches("-?\\d{10,}")) {
            return new Date(Long.parseLong(v));
        }
        throw new IllegalArgumentException("Unparseable date: " + value);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(date);
    }

    /** "?,?,?" with the given number of placeholders. */
    public static String joinAsk(int count) {
        return String.join(",", Collections.nCopies(Math.max(count, 0), "?"));
    }

    public static String upperFirst(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static BigDecimal parse(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String v = o.toString().trim().replace(",", "");
        if (v.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
