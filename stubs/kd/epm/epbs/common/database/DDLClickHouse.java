// Stand-in for the EPBS base module's DDLClickHouse: the ClickHouse DDL dialect. On the stand-in host the ClickHouse data source is an H2 database, so ClickHouse DDL scripts are turned into plain SQL tables.
package kd.epm.epbs.common.database;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.FieldInfo;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

public class DDLClickHouse extends DDLWrapper {

    private static final String[][] TYPES = {
            {"LowCardinality\\(\\s*([^()]*(?:\\([^()]*\\))?)\\s*\\)", "$1"},
            {"Nullable\\(\\s*([^()]*(?:\\([^()]*\\))?)\\s*\\)", "$1"},
            {"\\bFixedString\\((\\d+)\\)", "CHAR($1)"},
            {"\\bString\\b", "VARCHAR"},
            {"\\bU?Int(8|16)\\b", "SMALLINT"},
            {"\\bU?Int32\\b", "INT"},
            {"\\bU?Int(64|128|256)\\b", "BIGINT"},
            {"\\bFloat32\\b", "REAL"},
            {"\\bFloat64\\b", "DOUBLE PRECISION"},
            {"\\bDecimal32\\((\\d+)\\)", "DECIMAL(9,$1)"},
            {"\\bDecimal64\\((\\d+)\\)", "DECIMAL(18,$1)"},
            {"\\bDecimal128\\((\\d+)\\)", "DECIMAL(38,$1)"},
            {"\\bDateTime64(\\(\\s*\\d+\\s*(,[^)]*)?\\))?", "TIMESTAMP"},
            {"\\bDateTime(\\([^)]*\\))?", "TIMESTAMP"},
            {"\\bDate32\\b", "DATE"},
            {"\\bBool\\b", "BOOLEAN"},
    };
    private static final Pattern TABLE_CLAUSES = Pattern.compile(
            "\\)\\s*(ENGINE|ORDER\\s+BY|PARTITION\\s+BY|PRIMARY\\s+KEY|SETTINGS|TTL|SAMPLE\\s+BY)\\b.*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected DDLClickHouse() {
    }

    /** Columns as model fields: field, label, data_type (EPDM type), is_primary_key, is_required. */
    public JSONArray getColumns(AbsDataSource ds, String table) {
        List<String> keys = getPrimaryKeys(ds, table);
        JSONArray fields = new JSONArray();
        for (FieldInfo info : getFieldInfo(ds, table)) {
            JSONObject f = new JSONObject(true);
            f.put("field", info.getFieldName());
            f.put("label", info.getFieldName());
            f.put("data_type", DataModelFieldDataTypeEnum.iscxToEpdmType(info.getDataType()));
            f.put("is_primary_key", keys.contains(info.getFieldName()));
            f.put("is_required", !info.isNullable());
            fields.add(f);
        }
        return fields;
    }

    /** Runs a ClickHouse DDL script: engine and key clauses are dropped and column types mapped to SQL types. */
    @Override
    public void executeCreateNoPre(AbsDataSource ds, String sql) {
        for (String statement : splitStatements(sql)) {
            ds.execute(toSql(statement));
        }
    }

    static String toSql(String statement) {
        String s = statement.replaceAll("(?i)\\s+ON\\s+CLUSTER\\s+\\S+", "");
        if (!s.trim().toUpperCase(Locale.ROOT).startsWith("CREATE TABLE")) {
            return s;
        }
        Matcher m = TABLE_CLAUSES.matcher(s);
        if (m.find()) {
            s = s.substring(0, m.start()) + ")";
        }
        for (String[] t : TYPES) {
            s = s.replaceAll(t[0], t[1]);
        }
        return s.replaceAll("(?i)\\s+CODEC\\([^)]*\\)", "");
    }
}
