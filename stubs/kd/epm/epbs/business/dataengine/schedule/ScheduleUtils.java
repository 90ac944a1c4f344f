// Stand-in for the EPBS data engine's schedule utilities: data type names of job specs and value conversion.
package kd.epm.epbs.business.dataengine.schedule;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import kd.bos.algo.DataType;

public class ScheduleUtils {

    public static DataType getObjectDataType(Object o) {
        if (o instanceof Long) {
            return DataType.LongType;
        }
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return DataType.IntegerType;
        }
        if (o instanceof BigDecimal || o instanceof Double || o instanceof Float) {
            return DataType.BigDecimalType;
        }
        if (o instanceof Timestamp) {
            return DataType.TimestampType;
        }
        if (o instanceof Date) {
            return DataType.DateType;
        }
        if (o instanceof Boolean) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }

    /** The name a job spec uses for a data type, e.g. "StringType". */
    public static String typeName(DataType type) {
        if (type == null) {
            return null;
        }
        if (type == DataType.StringType) {
            return "StringType";
        }
        if (type == DataType.LongType) {
            return "LongType";
        }
        if (type == DataType.IntegerType) {
            return "IntegerType";
        }
        if (type == DataType.BigDecimalType) {
            return "BigDecimalType";
        }
        if (type == DataType.TimestampType) {
            return "TimestampType";
        }
        if (type == DataType.DateType) {
            return "DateType";
        }
        if (type == DataType.BooleanType) {
            return "BooleanType";
        }
        return type.getName();
    }

    /** The data type of a spec type name or a database/field type name; null when unknown. */
    public static DataType toDataType(String name) {
        if (name == null) {
            return null;
        }
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("bool")) {
            return DataType.BooleanType;
        }
        if (n.contains("timestamp") || n.contains("datetime")) {
            return DataType.TimestampType;
        }
        if (n.contains("date") || n.equals("time")) {
            return DataType.DateType;
        }
        if (n.contains("decimal") || n.contains("numeric") || n.contains("double") || n.contains("float")
                || n.contains("number") || n.contains("money")) {
            return DataType.BigDecimalType;
        }
        if (n.contains("long") || n.contains("bigint")) {
            return DataType.LongType;
        }
        if (n.contains("int")) {
            return DataType.IntegerType;
        }
        if (n.contains("string") || n.contains("char") || n.contains("text")) {
            return DataType.StringType;
        }
        return null;
    }

    /** Converts a value to the Java type of a spec type name; unknown types keep the value. */
    public static Object convert(Object v, String typeName) {
        DataType t = toDataType(typeName);
        if (v == null || t == null) {
            return v;
        }
        try {
            if (t == DataType.StringType) {
                return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
            }
            if (t == DataType.BigDecimalType) {
                return toDecimal(v);
            }
            if (t == DataType.LongType) {
                return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
            }
            if (t == DataType.IntegerType) {
                return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
            }
            if (t == DataType.BooleanType) {
                return v instanceof Boolean ? v : ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            }
            if (t == DataType.TimestampType && v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
