// Stand-in for the EPBS base module's DDLWrapper: DDL and metadata of data model tables on a data source. Field definitions are the model's field rows (epdm preset): field, datatype, datalen, isprimary, required.
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.FieldInfo;
import kd.epm.epbs.common.util.D;

public class DDLWrapper {

    protected DDLWrapper() {
    }

    /** The DDL dialect of the data source (ClickHouse or the common one). */
    public static DDLWrapper factory(AbsDataSource ds) {
        return ds != null && ds.isClickhouse() ? new DDLClickHouse() : new DDLWrapper();
    }

    public boolean tableExists(AbsDataSource ds, String table) {
        return DbMetaDataUtils.tableExists(ds, table);
    }

    public List<FieldInfo> getFieldInfo(AbsDataSource ds, String table) {
        return DbMetaDataUtils.fieldInfoList(ds, table);
    }

    public List<String> getColumnNames(AbsDataSource ds, String table) {
        return DbMetaDataUtils.columnList(ds, table);
    }

    public List<String> getPrimaryKeys(AbsDataSource ds, String table) {
        return DbMetaDataUtils.primaryKeys(ds, table);
    }

    /** Creates the table with a column per field (primary key columns NOT NULL); returns the SQL. */
    public String createTable(AbsDataSource ds, String table, Collection<DynamicObject> fields, Map<String, String> defValMap) {
        Map<String, DynamicObject> byName = new LinkedHashMap<>();
        for (DynamicObject f : fields) {
            String name = fieldName(f);
            if (!name.isEmpty()) {
                byName.putIfAbsent(name.toLowerCase(Locale.ROOT), f);
            }
        }
        List<String> columns = new ArrayList<>(byName.size());
        for (DynamicObject f : byName.values()) {
            String def = defValMap == null ? null : defValMap.get(fieldName(f));
            columns.add(columnDefinition(f, def, ds.isDefaultNull(), D.x(f.get("isprimary"))));
        }
        String sql = "CREATE TABLE " + DbMetaDataUtils.plainTable(table) + " (" + String.join(", ", columns) + ")";
        ds.execute(sql);
        return sql;
    }

    /** Adds a column for the field; returns the SQL. */
    public String addField(AbsDataSource ds, String table, DynamicObject field, String defVal) {
        String sql = "ALTER TABLE " + DbMetaDataUtils.plainTable(table) + " ADD COLUMN "
                + columnDefinition(field, defVal, ds.isDefaultNull(), false);
        ds.execute(sql);
        return sql;
    }

    public void dropTable(AbsDataSource ds, String table) {
        ds.execute("DROP TABLE IF EXISTS " + DbMetaDataUtils.plainTable(table));
    }

    /** Runs DDL script text as given (statements separated by ';'). */
    public void executeCreateNoPre(AbsDataSource ds, String sql) {
        for (String statement : splitStatements(sql)) {
            ds.execute(statement);
        }
    }

    /** Makes the column the table's primary key, unless the table already has one. */
    public void createPk(AbsDataSource ds, String table, String field) {
        String t = DbMetaDataUtils.plainTable(table);
        if (!getPrimaryKeys(ds, t).isEmpty()) {
            return;
        }
        ds.execute("ALTER TABLE " + t + " ALTER COLUMN " + field + " SET NOT NULL");
        ds.execute("ALTER TABLE " + t + " ADD CONSTRAINT " + objectName("pk", t, null) + " PRIMARY KEY (" + field + ")");
    }

    /**
     * Creates an index on the fields' columns, unique unless {@code normal}; returns the SQL.
     * The index is named after the table and the given name.
     */
    public String createIndex(AbsDataSource ds, String table, List<DynamicObject> fields, String name, boolean normal) {
        String t = DbMetaDataUtils.plainTable(table);
        List<String> columns = new ArrayList<>(fields.size());
        for (DynamicObject f : fields) {
            columns.add(fieldName(f));
        }
        String sql = "CREATE " + (normal ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + objectName("idx", t, name)
                + " ON " + t + " (" + String.join(", ", columns) + ")";
        ds.execute(sql);
        return sql;
    }

    protected static String fieldName(DynamicObject field) {
        String name = D.s(field.get("field"));
        return name == null ? "" : name.trim();
    }

    /** "name TYPE [DEFAULT v] [NOT NULL]" of a field row. */
    protected String columnDefinition(DynamicObject field, String defVal, boolean defaultNull, boolean primary) {
        String type = sqlType(D.s(field.get("datatype")), D.i(field.get("datalen")));
        StringBuilder sb = new StringBuilder(fieldName(field)).append(' ').append(type);
        boolean numeric = isNumeric(type);
        if (defVal != null) {
            sb.append(" DEFAULT ").append(numeric && defVal.trim().matches("-?\\d+(\\.\\d+)?") ? defVal.trim()
                    : "'" + defVal.replace("'", "''") + "'");
        } else if (!defaultNull && !primary) {
            if (numeric) {
                sb.append(" DEFAULT 0");
            } else if ("CHAR(1)".equals(type) && isBoolean(field)) {
                sb.append(" DEFAULT '0'");
            } else if (type.startsWith("VARCHAR") || type.startsWith("CHAR")) {
                sb.append(" DEFAULT ''");
            }
        }
        if (primary) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /** SQL type of an EPDM field type (varchar, text, long, integer, decimal, datetime, boolean, ...). */
    protected String sqlType(String dataType, int length) {
        String t = dataType == null ? "varchar" : dataType.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "long":
            case "bigint":
                return "BIGINT";
            case "integer":
            case "int":
                return "INT";
            case "tinyint":
            case "smallint":
                return "SMALLINT";
            case "decimal":
            case "bigdecimal":
            case "numeric":
            case "number":
            case "currency":
                return "DECIMAL(23,10)";
            case "float":
            case "double":
                return "DOUBLE PRECISION";
            case "date":
                return "DATE";
            case "datetime":
            case "timestamp":
            case "time":
            case "time_with_timezone":
            case "timestamp_with_timezone":
                return "TIMESTAMP";
            case "boolean":
            case "bool":
                return "CHAR(1)";
            case "text":
            case "longtext":
            case "clob":
                return "VARCHAR";
            case "char":
                return "CHAR(" + (length > 0 ? length : 1) + ")";
            default:
                return "VARCHAR(" + (length > 0 ? length : 255) + ")";
        }
    }

    private static boolean isBoolean(DynamicObject field) {
        String t = D.s(field.get("datatype"));
        return "boolean".equalsIgnoreCase(t) || "bool".equalsIgnoreCase(t);
    }

    private static boolean isNumeric(String sqlType) {
        return sqlType.startsWith("BIGINT") || sqlType.startsWith("INT") || sqlType.startsWith("SMALLINT")
                || sqlType.startsWith("DECIMAL") || sqlType.startsWith("DOUBLE");
    }

    private static String objectName(String prefix, String table, String name) {
        String n = prefix + "_" + table + (name == null || name.isEmpty() ? "" : "_" + name);
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /** Splits script text on ';' outside quotes, dropping empty statements and "--" comment lines. */
    protected static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        if (sql == null) {
            return statements;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (String line : sql.split("\r?\n")) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (char c : line.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == ';' && !quoted) {
                    addStatement(statements, current);
                } else {
                    current.append(c);
                }
            }
            current.append('\n');
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String s = current.toString().trim();
        if (!s.isEmpty()) {
            statements.add(s);
        }
        current.setLength(0);
    }
}
