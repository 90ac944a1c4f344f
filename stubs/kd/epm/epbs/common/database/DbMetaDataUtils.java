// Stand-in for the EPBS base module's DbMetaDataUtils: table and column metadata of a data source (read from the H2 INFORMATION_SCHEMA of its route's database).
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.FieldInfo;

public final class DbMetaDataUtils {

    private static final String COLUMNS_SQL = "select COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,"
            + " NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS"
            + " where TABLE_SCHEMA = SCHEMA() and lower(TABLE_NAME) = lower(?) order by ORDINAL_POSITION";
    private static final String PK_SQL = "select k.COLUMN_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
            + " join INFORMATION_SCHEMA.KEY_COLUMN_USAGE k on k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA"
            + " and k.CONSTRAINT_NAME = c.CONSTRAINT_NAME where c.CONSTRAINT_TYPE = 'PRIMARY KEY'"
            + " and c.TABLE_SCHEMA = SCHEMA() and lower(c.TABLE_NAME) = lower(?) order by k.ORDINAL_POSITION";
    private static final String TABLE_SQL = "select count(*) from INFORMATION_SCHEMA.TABLES"
            + " where TABLE_SCHEMA = SCHEMA() and lower(TABLE_NAME) = lower(?)";

    private DbMetaDataUtils() {
    }

    /** The table name without a "@route" suffix or schema prefix. */
    static String plainTable(String table) {
        String t = table == null ? "" : table.trim();
        int at = t.indexOf('@');
        if (at > 0) {
            t = t.substring(0, at);
        }
        int dot = t.lastIndexOf('.');
        return dot >= 0 ? t.substring(dot + 1) : t;
    }

    public static boolean tableExists(AbsDataSource ds, String table) {
        return ds.query(TABLE_SQL, new Object[]{plainTable(table)}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** Column names (lower case) in table order; empty when the table does not exist. */
    public static List<String> columnList(AbsDataSource ds, String table) {
        List<String> names = new ArrayList<>();
        for (FieldInfo f : fieldInfoList(ds, table)) {
            names.add(f.getFieldName());
        }
        return names;
    }

    public static boolean columnExists(AbsDataSource ds, String table, String column) {
        return column != null && columnList(ds, table).contains(column.trim().toLowerCase(Locale.ROOT));
    }

    /** Columns with name (lower case), type (VARCHAR, BIGINT, INT, DECIMAL, DATETIME, ...), length, scale, nullability and default. */
    public static List<FieldInfo> fieldInfoList(AbsDataSource ds, String table) {
        return ds.query(COLUMNS_SQL, new Object[]{plainTable(table)}, rs -> {
            List<FieldInfo> list = new ArrayList<>();
            while (rs.next()) {
                String type = typeName(rs.getString(2));
                long length = rs.getLong(3);
                if (rs.wasNull() || length <= 0) {
                    length = rs.getLong(4);
                }
                FieldInfo info = new FieldInfo(rs.getString(1).toLowerCase(Locale.ROOT), type, length, rs.getInt(5));
                info.setNullable("YES".equalsIgnoreCase(rs.getString(6)));
                info.setDefaultValue(rs.getString(7));
                list.add(info);
            }
            return list;
        });
    }

    /** Primary key columns (lower case) in key order. */
    public static List<String> primaryKeys(AbsDataSource ds, String table) {
        return ds.query(PK_SQL, new Object[]{plainTable(table)}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1).toLowerCase(Locale.ROOT));
            }
            return list;
        });
    }

    /** The usual SQL name of an H2 column type. */
    static String typeName(String h2Type) {
        String t = h2Type == null ? "" : h2Type.trim().toUpperCase(Locale.ROOT);
        switch (t) {
            case "CHARACTER VARYING":
            case "VARCHAR_IGNORECASE":
                return "VARCHAR";
            case "CHARACTER":
                return "CHAR";
            case "CHARACTER LARGE OBJECT":
                return "TEXT";
            case "INTEGER":
                return "INT";
            case "NUMERIC":
            case "DECFLOAT":
                return "DECIMAL";
            case "DOUBLE PRECISION":
                return "DOUBLE";
            case "REAL":
                return "FLOAT";
            case "TIMESTAMP":
            case "TIMESTAMP WITH TIME ZONE":
                return "DATETIME";
            case "BINARY VARYING":
                return "VARBINARY";
            default:
                return t;
        }
    }
}
