// Stand-in for the EPBS base module's ModelUtils: table, fields, details and view SQL of data model resources. A resource keeps its details as JSON text in "details_tag", written as "(json)".
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;

public final class ModelUtils {

    private ModelUtils() {
    }

    /** The resource's details (details_tag) as JSON; empty when it has none. */
    public static JSONObject getDataModelDetails(DynamicObject model) {
        String text = model == null ? null : D.s(model.get("details_tag"));
        if (StringUtils.isBlank(text)) {
            return new JSONObject(true);
        }
        text = text.trim();
        if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1);
        }
        JSONObject details = JSON.parseObject(text);
        return details == null ? new JSONObject(true) : details;
    }

    /**
     * The physical table of a data model: its "table" (property or details), else its number. A "@route" suffix is
     * removed and, with a data source given, becomes the data source's route.
     */
    public static String getTableFormModel(DynamicObject model, AbsDataSource ds) {
        String table = D.s(model.get("table"));
        if (StringUtils.isBlank(table)) {
            table = getDataModelDetails(model).getString("table");
        }
        if (StringUtils.isBlank(table)) {
            table = D.s(model.get("number"));
        }
        if (table == null) {
            return null;
        }
        int at = table.indexOf('@');
        if (at > 0) {
            String route = table.substring(at + 1).trim();
            table = table.substring(0, at);
            if (ds != null && !route.isEmpty()) {
                ds.setDbRoute(DBRoute.of(route));
            }
        }
        return table.trim();
    }

    /** The SQL of a data view resource (details "sql"), or the empty string. */
    public static String getDataModelSql(DynamicObject model) {
        JSONObject details = getDataModelDetails(model);
        String sql = details.getString("sql");
        if (StringUtils.isBlank(sql)) {
            sql = D.s(model.get("sql"));
        }
        return sql == null ? "" : sql.trim();
    }

    /**
     * The select list of a model: the names of fieldMap (else the model's detail fields, else "*"), without the
     * excluded ones, prefixed with the table alias; names are double-quoted when not {@code plainNames}.
     */
    public static String getSelectFields(DynamicObject model, String tableAlias, Map<String, Integer> fieldMap,
                                         Collection<String> excludes, boolean plainNames) {
        List<String> names = new ArrayList<>();
        if (fieldMap != null && !fieldMap.isEmpty()) {
            names.addAll(fieldMap.keySet());
        } else {
            JSONArray fields = getDataModelDetails(model).getJSONArray("fields");
            if (fields != null) {
                for (Object f : fields) {
                    if (f instanceof Map && ((Map<?, ?>) f).get("field") != null) {
                        names.add(((Map<?, ?>) f).get("field").toString());
                    }
                }
            }
        }
        List<String> select = new ArrayList<>(names.size());
        for (String n : names) {
            if (excludes != null && QFilterUtil.contains(excludes, n)) {
                continue;
            }
            String col = plainNames ? n : "\"" + n + "\"";
            select.add(StringUtils.isBlank(tableAlias) ? col : tableAlias + "." + col);
        }
        return select.isEmpty() ? "*" : String.join(",", select);
    }

    /**
     * A column label usable after AS: characters other than letters, digits, '_' and CJK ideographs are dropped,
     * and a leading digit gets a '_' in front.
     */
    public static String validityASLabel(String label) {
        if (label == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(label.length());
        label.trim().codePoints().filter(c -> Character.isLetterOrDigit(c) || c == '_'
                || Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN).forEach(sb::appendCodePoint);
        if (sb.length() > 0 && Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
