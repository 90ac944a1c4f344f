// Stand-in for the EPM base module's DataModelFieldDataTypeEnum: data types of data model fields, their mapping to and from integration-cloud (iscx) / JDBC type names, and to the data engine's types.
package kd.epm.epbs.common.enums.epdm;

import java.math.BigDecimal;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.epm.epbs.common.util.D;

public enum DataModelFieldDataTypeEnum {
    VARCHAR, STRING, TEXT,
    LONG, BIGINT, INTEGER, INT, TINYINT, SMALLINT,
    DECIMAL, BIGDECIMAL, NUMERIC, FLOAT, DOUBLE,
    DATETIME, DATE, TIME, TIMESTAMP, TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE,
    BOOLEAN;

    /** The type of a name (any case); null when unknown. */
    public static DataModelFieldDataTypeEnum get(String type) {
        if (type == null || type.trim().isEmpty()) {
            return null;
        }
        String key = type.trim().toUpperCase(Locale.ROOT);
        for (DataModelFieldDataTypeEnum e : values()) {
            if (e.name().equals(key)) {
                return e;
            }
        }
        return null;
    }

    /** Like {@link #get(String)}, also understanding iscx / JDBC type names. */
    public static DataModelFieldDataTypeEnum getBy(String type) {
        DataModelFieldDataTypeEnum e = get(type);
        return e != null ? e : get(iscxToEpdmType(type));
    }

    /** An iscx or JDBC type name as the EPDM field type (varchar, text, integer, long, decimal, datetime, boolean). */
    public static String iscxToEpdmType(String type) {
        if (type == null) {
            return null;
        }
        String t = type.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "string": case "nvarchar": case "char": case "nchar": case "varchar": case "varchar2": case "nvarchar2":
                return "varchar";
            case "clob": case "nclob": case "longtext": case "text":
                return "text";
            case "int": case "integer": case "smallint": case "tinyint": case "int4": case "int2":
                return "integer";
            case "long": case "bigint": case "int8":
                return "long";
            case "bigdecimal": case "decimal": case "numeric": case "number": case "money": case "float": case "double": case "real":
                return "decimal";
            case "date": case "datetime": case "timestamp": case "time": case "datetime2":
                return "datetime";
            case "boolean": case "bool": case "bit":
                return "boolean";
            default:
                return t;
        }
    }

    /** An EPDM field type as the iscx type name (the inverse of {@link #iscxToEpdmType(String)}). */
    public static String epdmToIscxType(String type) {
        String t = iscxToEpdmType(type);
        if (t == null) {
            return null;
        }
        switch (t) {
            case "varchar":
                return "string";
            case "decimal":
                return "bigdecimal";
            default:
                return t;
        }
    }

    public static boolean isNumberType(String type) {
        DataModelFieldDataTypeEnum e = getBy(type);
        return e != null && e.toAlgoDataType().isNumber();
    }

    /** Whether a value can be read as the given type (empty values and unknown types pass). */
    public static boolean validity(String type, Object value) {
        DataModelFieldDataTypeEnum e = getBy(type);
        String s = D.s(value).trim();
        if (e == null || s.isEmpty()) {
            return true;
        }
        try {
            DataType dt = e.toAlgoDataType();
            if (dt == DataType.IntegerType || dt == DataType.LongType) {
                Long.parseLong(s);
            } else if (dt == DataType.BigDecimalType || dt == DataType.DoubleType) {
                new BigDecimal(s);
            } else if (dt == DataType.TimestampType) {
                return D.toDate(s) != null;
            } else if (dt == DataType.BooleanType) {
                return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "1".equals(s) || "0".equals(s);
            }
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** The data engine's type for values of this field type. */
    public DataType toAlgoDataType() {
        switch (this) {
            case LONG: case BIGINT:
                return DataType.LongType;
            case INTEGER: case INT: case TINYINT: case SMALLINT:
                return DataType.IntegerType;
            case DECIMAL: case BIGDECIMAL: case NUMERIC:
                return DataType.BigDecimalType;
            case FLOAT: case DOUBLE:
                return DataType.DoubleType;
            case DATETIME: case DATE: case TIME: case TIMESTAMP: case TIME_WITH_TIMEZONE: case TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }
}
