// Stand-in for the Cosmic platform's algo DataType: the column types of an in-memory DataSet, with value conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DataType {

    public static final DataType StringType = new StringType();
    public static final DataType LongType = new LongType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType DoubleType = new DoubleType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType AnyType = new AnyType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public boolean isNumber() {
        return Number.class.isAssignableFrom(javaType);
    }

    /** Converts a value (often a string) to this type's java value. */
    public Object convert(Object value) {
        return value;
    }

    public static Object convertValue(DataType type, Object value) {
        return type == null ? value : type.convert(value);
    }

    /** Host-internal: the type holding values of the given java class. */
    public static DataType of(Class<?> javaClass) {
        if (javaClass == null) {
            return AnyType;
        }
        if (String.class == javaClass || Character.class == javaClass || char.class == javaClass) {
            return StringType;
        }
        if (Long.class == javaClass || long.class == javaClass || java.math.BigInteger.class == javaClass) {
            return LongType;
        }
        if (Integer.class == javaClass || int.class == javaClass || Short.class == javaClass || short.class == javaClass
                || Byte.class == javaClass || byte.class == javaClass) {
            return IntegerType;
        }
        if (BigDecimal.class == javaClass) {
            return BigDecimalType;
        }
        if (Double.class == javaClass || double.class == javaClass || Float.class == javaClass || float.class == javaClass) {
            return DoubleType;
        }
        if (Boolean.class == javaClass || boolean.class == javaClass) {
            return BooleanType;
        }
        if (Timestamp.class == javaClass || java.time.LocalDateTime.class == javaClass) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(javaClass) || java.time.LocalDate.class == javaClass) {
            return DateType;
        }
        return AnyType;
    }

    /** Host-internal: the type of a JDBC column type (java.sql.Types). */
    public static DataType ofSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return TimestampType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return StringType;
            default:
                return AnyType;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float
                    ? BigDecimal.valueOf(((Number) v).doubleValue()) : new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    static final class StringType extends DataType {
        StringType() {
            super("String", String.class);
        }

        @Override
        public Object convert(Object v) {
            return v == null ? null : v.toString();
        }
    }

    static final class LongType extends DataType {
        LongType() {
            super("Long", Long.class);
        }

        @Override
        public Object convert(Object v) {
            if (v instanceof Long) {
                return v;
            }
            BigDecimal d = toBigDecimal(v);
            return d == null ? null : d.longValue();
        }
    }

    static final class IntegerType extends DataType {
        IntegerType() {
            super("Integer", Integer.class);
        }

        @Override
        public Object convert(Object v) {
            if (v instanceof Integer) {
                return v;
            }
            BigDecimal d = toBigDecimal(v);
            return d == null ? null : d.intValue();
        }
    }

    static final class BigDecimalType extends DataType {
        BigDecimalType() {
            super("BigDecimal", BigDecimal.class);
        }

        @Override
        public Object convert(Object v) {
            return toBigDecimal(v);
        }
    }

    static final class DoubleType extends DataType {
        DoubleType() {
            super("Double", Double.class);
        }

        @Override
        public Object convert(Object v) {
            BigDecimal d = toBigDecimal(v);
            return d == null ? null : d.doubleValue();
        }
    }

    static final class BooleanType extends DataType {
        BooleanType() {
            super("Boolean", Boolean.class);
        }

        @Override
        public Object convert(Object v) {
            if (v == null || v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
    }

    static final class DateType extends DataType {
        DateType() {
            super("Date", Date.class);
        }

        @Override
        public Object convert(Object v) {
            return toDate(v);
        }
    }

    static final class TimestampType extends DataType {
        TimestampType() {
            super("Timestamp", Timestamp.class);
        }

        @Override
        public Object convert(Object v) {
            Date d = toDate(v);
            return d == null || d instanceof Timestamp ? d : new Timestamp(d.getTime());
        }
    }

    static final class AnyType extends DataType {
        AnyType() {
            super("Any", Object.class);
        }
    }
}
