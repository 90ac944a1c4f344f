/*
 * Builds and runs data-preview queries against a database link for a data model, and turns sort
 * and filter entry rows into SQL order-by and where text. select loads the link and the model,
 * gets a data source, turns an optional QFilter-style where string into a parameterized condition,
 * then either wraps a view's SQL in a subquery or selects from the model's table. getDataModelSql
 * gets a view's SQL and strips an "@route" suffix, applying that route to the data source when one
 * is given. buildSQLByView swaps a table name in existing SQL for that view SQL, caching per
 * thread. getWhereFromFilterEntity checks each value with isSafeFromSqlInjection and likeNumber
 * before writing it into the clause as literal text.
 */
package kd.epm.epdm.business.etl.helper;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlDataViewHelper {
    private static final Log log = LogFactory.getLog(EtlDataViewHelper.class);

    /**
     * 根据数据链接查询并返回数据
     */
    public static List<Map<String, Object>> select(long dblink, long model, Map<String, Integer> fieldMap, String where, String order) {
        // A null result means no database link record exists for this id, which is reported before
        // the model is loaded.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
        if (null == cfg) {
            throw new KDBizException(ResManager.loadKDString("数据链接无效。", "EtlDataViewHelper_1", "epm-epml-business"));
        }

        EPDMConstant.checkLink(cfg);

        DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(model, "epdm_dm");
        if (null == modelObject) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "EtlDataViewHelper_3", "epm-epml-business"));
        }
        // type stays null when the model has no type reference; the DataView test further down
        // then fails, so such a model takes the table branch.
        String type = null;
        DynamicObject typeObject = modelObject.getDynamicObject("type");
        if (null != typeObject) {
            type = typeObject.getString("number");
        }
        String databaseType = cfg.getString("database_type");

        // Only database types known to DBTypeEnum can be previewed; the message shows the raw
        // database_type and the link number.
        if (!DBTypeEnum.exists(databaseType)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("数据源“%1$s”（%2$s）不支持数据预览。", "EtlDataViewHelper_5",
                            "epm-epml-business"), cfg.get("database_type"), cfg.get("number")));
        }

        // dbRoute starts as null, so this test always passes and the route key from
        // EPDMConstant.getDBRoute() is the one used to get the data source.
        String dbRoute = null;
        if (StringUtils.isEmpty(dbRoute)) {
            dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        }
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "EtlDataViewHelper_6",
                            "epm-epml-business"), cfg.get("name"), cfg.get("number")));
        }
        // The model number is only checked for being non-empty here; the table branch replaces it
        // with the table name from ModelUtils.getTableFormModel.
        String table = modelObject.getString("number");
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException(ResManager.loadKDString("数据模型无效。", "EtlDataViewHelper_7", "epm-epml-business"));
        }
        // Set before the view query runs so the catch block can tell a view failure from a table
        // failure and swap in the view message.
        boolean isDataView = false;
        try {
            String condition;
            Object[] vars;
            // An empty filter becomes the always-true parameterized condition "WHERE 1 = ?" with
            // the single bound value 1, so both branches build a condition with placeholders plus
            // a vars array.
            if (StringUtils.isEmpty(where)) {
                condition = "WHERE 1 = ?";
                vars = new Object[]{1};
            } else {
                // A leading WHERE in any case is stripped, so " where a = 1" becomes "a = 1"
                // before QFilter.of parses it; substring(5) runs on the trimmed original, which
                // has the same length as the upper-cased copy that was tested.
                if (where.trim().toUpperCase(Locale.ROOT).startsWith("WHERE")) {
                    where = where.trim().substring(5).trim();
                }
                QFilter filter = QFilter.of(where);
                // toString receives this empty list and getVars reads it afterwards, so the two
                // calls must stay in this order.
                LinkedList list = new LinkedList();
                condition = "WHERE " + QFilterUtil.toString(true, filter, list);
                vars = QFilterUtil.getVars(list);
            }
            if (ResourceTypeEnum.DataView.getNumber().equalsIgnoreCase(type)) {
                //视图
                isDataView = true;
                // Besides returning the view SQL, this may change the route of ds when the SQL
                // carries an "@route" suffix.
                String sql = getDataModelSql(modelObject, ds);
                String fields = String.join(",", fieldMap.keySet());
                // Only the keys of fieldMap are used as column names. Example: keys a,b, view SQL
                // S, condition "WHERE 1 = ?" and order " order by a ASC" give "SELECT a,b FROM (S)
                // TV WHERE 1 = ? order by a ASC".
                sql = "SELECT " + fields + " FROM (" + sql + ") TV " + condition + " " + order;

                return DbQueryUtils.select(ds, sql, vars, null);
            } else {
                // The physical table name is resolved for this data source and must exist before
                // the select is built.
                table = ModelUtils.getTableFormModel(modelObject, ds);
                if (!ds.tableExists(table, null)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("”%s”表/视图在当前连接配置中不存在。", "EtlDataViewHelper_8",
                            "epm-epml-business"), table));
                }
                String sql = DbQueryUtils.buildSelectSQl(ds, table,
                        ModelUtils.getSelectFields(modelObject, null, fieldMap, null, ds.isNotSelfClickhouse()),
                        condition, null, order, 100, 1, "");

                return DbQueryUtils.select(ds, sql, vars);
            }
        } catch (Exception e) {
            // Every failure in the try block, including the missing-table error thrown above, is
            // logged and rewrapped as a preview failure; for views the detail is replaced by a
            // message naming the model number.
            log.error(e.getMessage(), e);
            String msg = e.getMessage();
            if (isDataView) {
                msg = String.format(ResManager.loadKDString("视图%s在当前数据中心不被兼容，无法预览。", "EtlDataViewHelper_9",
                        "epm-epml-business"), modelObject.getString("number"));
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("数据预览失败：%s", "EtlDataViewHelper_10", "epm-epml-business"), msg));
        }
    }

    private static String getString(String sql, int pos) {
        String sqlEnd = sql.substring(pos + 1);
        int len = sqlEnd.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char c = sqlEnd.charAt(i);
            CharSequence charSequence = String.valueOf(c);
            if (" ".contentEquals(charSequence) || "\n".contentEquals(charSequence)) {
                break;
            }
            builder.append(charSequence);
        }
        return builder.toString();
    }

    /**
     * 从排序分录中获取 order by 子句
     */
    static public String getOrderFromFilterEntity(DynamicObjectCollection orderEntity) {
        // Null or empty input yields "" so callers can append the result unconditionally.
        if (null == orderEntity || orderEntity.isEmpty()) {
            return "";
        }
        StringBuilder orderBy = new StringBuilder();
        for (DynamicObject dy : orderEntity) {
            String sortField = dy.getString("sort_field");
            if (StringUtils.isEmpty(sortField)) {
                continue;
            }
            String sortMode = dy.getString("sort_mode");
            if (StringUtils.isEmpty(sortMode)) {
                sortMode = "ASC";
            }
            // Every entry that is written has length above 1, so only the first kept row gets "
            // order by "; later rows get a comma. Example: rows (a, DESC), (b, empty mode), (empty
            // field) give " order by a DESC,b ASC".
            if (orderBy.length() > 1) {
                orderBy.append(",").append(sortField).append(" ").append(sortMode);
            } else {
                orderBy.append(" order by ").append(sortField).append(" ").append(sortMode);
            }
        }
        return orderBy.toString();
    }

    /**
     * 从 filterEntity 子句中获取 where
     */
    static public String getWhereFromFilterEntity(DynamicObjectCollection filterEntity, FilterEntityKey entityKey) {
        // With no key mapping given, the standard filter_* column names of the filter entry are
        // read.
        if (null == entityKey) {
            entityKey = new FilterEntityKey("filter_column", "filter_compare", "filter_left_bracket", "filter_value_fixed",
                    "filter_type", "filter_right_bracket", "filter_link", "isvar");
        }
        if (null == filterEntity || filterEntity.isEmpty()) {
            return "";
        }
        StringBuilder where = new StringBuilder();
        String link = "";

        // size holds the last index, so the loop visits every row including the last.
        int size = filterEntity.size() - 1;
        for (int idx = 0; idx <= size; idx++) {
            DynamicObject dy = (DynamicObject) filterEntity.get(idx);
            String field = dy.getString(entityKey.getField());
            String value = dy.getString(entityKey.getValue());
            // "_blank()" is turned into one space, so it passes the empty-value skip and compares
            // against a blank string.
            if ("_blank()".equalsIgnoreCase(value)) {
                value = " ";
            }

            // Values are checked before the field and placeholder skips below, so a row that would
            // be skipped can still raise the error.
            if (!isSafeFromSqlInjection(value)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("非法字符串：%s。", "EtlDataViewHelper_11", "epm-epml-business"), value));
            }
            // Single quotes are doubled so the value can sit inside a quoted SQL literal, e.g.
            // O'Neil becomes O''Neil.
            value = value.replace("'", "''");
            String valueType = dy.getString(entityKey.getValueType());
            String compare = dy.getString(entityKey.getCompare());
            CompareTypeEnum cType = CompareTypeEnum.get(compare);

            if (StringUtils.isEmpty(field)) {
                continue;
            }

            //是否变量
            if (D.x(IDataModelUtils.getObjectValue(dy, entityKey.getIsVar()))) {
                continue;
            }
            // Values that start with "<%" or end with "%>" are left out of the clause.
            if (value.startsWith("<%") || value.endsWith("%>")) {
                continue;
            }
            // A row with an empty value is skipped unless the test is IS_NULL or IS_NOT_NULL,
            // which need no value.
            switch (cType) {

                case IS_NULL:
                case IS_NOT_NULL:
                    break;
                default:
                    if (value.isEmpty()) {
                        continue;
                    }
            }

            if (StringUtils.isEmpty(valueType) || StringUtils.isEmpty(compare)) {
                continue;
            }
            // " where (" is written once, on the first row that is kept; the matching ")" is added
            // after the loop.
            if (where.length() < 1) {
                where.append(" where (");
            }
            // link holds the connector read from the previous kept row; only "and" or "or" in any
            // case is written. Example: row A with link OR followed by row B gives " where (A OR
            // B)".
            if (link.equalsIgnoreCase("and") || link.equalsIgnoreCase("or")) {
                where.append(" ").append(link).append(" ");
                link = "";
            }

            // Brackets are copied verbatim from the row so users can group conditions across rows.
            String leftBracket = dy.getString(entityKey.getLeftBracket());
            if (StringUtils.isEmpty(leftBracket)) {
                leftBracket = "";
            }
            where.append(leftBracket);
            switch (cType) {
                case IS_NULL:
                    where.append(field).append(" is null ");
                    break;
                case IS_NOT_NULL:
                    where.append(field).append(" is not null ");
                    // For varchar fields "is not null" also excludes single-space values, the form
                    // that "_blank()" is stored as.
                    if (isTextValue(valueType)) {
                        where.append(" and ").append(field).append(" != ' ' ");
                    }
                    break;
                case EQ:
                    // likeNumber throws for a numeric type with a non-numeric value; numeric
                    // values are written bare and all others quoted, e.g. f=5 against f='5'.
                    if (likeNumber(valueType, value)) {
                        where.append(field).append("=").append(value);
                    } else {
                        where.append(field).append("='").append(value).append("'");
                    }
                    break;
                case GT:
                    if (likeNumber(valueType, value)) {
                        where.append(field).append(">").append(value);
                    } else {
                        where.append(field).append(">'").append(value).append("'");
                    }
                    break;
                case GTE:
                    if (likeNumber(valueType, value)) {
                        where.append(field).append(">=").append(value);
                    } else {
                        where.append(field).append(">='").append(value).append("'");
                    }
                    break;
                case LE:
                    if (likeNumber(valueType, value)) {
                        where.append(field).append("<").append(value);
                    } else {
                        where.append(field).append("<'").append(value).append("'");
                    }
                    break;
                case LTE:
                    if (likeNumber(valueType, value)) {
                        where.append(field).append("<=").append(value);
                    } else {
                        where.append(field).append("<='").append(value).append("'");
                    }
                    break;
                case NEQ:
                    if (likeNumber(valueType, value)) {
                        where.append(field).append("<>").append(value);
                    } else {
                        where.append(field).append("<>'").append(value).append("'");
                    }
                    break;
                case CONTAINS:
                    // The pattern operators append a condition only when the value type is not
                    // numeric; likeNumber still runs and may throw.
                    if (!likeNumber(valueType, value)) {
                        where.append(field).append(" like '%").append(value).append("%'");
                    }
                    break;
                case ENDS_WITH:
                    if (!likeNumber(valueType, value)) {
                        where.append(field).append(" like '%").append(value).append("'");
                    }
                    break;
                case STARTS_WITH:
                    if (!likeNumber(valueType, value)) {
                        where.append(field).append(" like '").append(value).append("%'");
                    }
                    break;
                case NOT_CONTAINS:
                    if (!likeNumber(valueType, value)) {
                        where.append(field).append(" not like '%").append(value).append("%'");
                    }
                    break;
                case NOT_ENDS_WITH:
                    if (!likeNumber(valueType, value)) {
                        where.append(field).append(" not like '%").append(value).append("'");
                    }
                    break;
                case NOT_STARTS_WITH:
                    if (!likeNumber(valueType, value)) {
                        where.append(field).append(" not like '").append(value).append("%'");
                    }
                    break;
                case IN: {
                    // A numeric list is written as given, "1,2,3" giving "f in (1,2,3)"; a text
                    // list is split on commas and each item quoted without trimming, "a,b" giving
                    // "f in ('a','b')".
                    if (likeNumber(valueType, value)) {
                        where.append(field).append(" in (").append(value).append(")");
                    } else {
                        String[] array = value.split(",");
                        for (int i = 0; i < array.length; i++) {
                            if (0 == i) {
                                where.append(field).append(" in ('").append(array[i]).append("'");
                            } else {
                                where.append(",'").append(array[i]).append("'");
                            }
                        }
                        where.append(")");
                    }
                }
                break;
                case NOT_IN: {
                    // Same construction as IN, with "not in" as the operator.
                    if (likeNumber(valueType, value)) {
                        where.append(field).append(" not in (").append(value).append(")");
                    } else {
                        String[] array = value.split(",");
                        for (int i = 0; i < array.length; i++) {
                            if (0 == i) {
                                where.append(field).append(" not in ('").append(array[i]).append("'");
                            } else {
                                where.append(",'").append(array[i]).append("'");
                            }
                        }
                        where.append(")");
                    }
                }
                break;
            }
            String rightBracket = dy.getString(entityKey.getRightBracket());
            if (StringUtils.isEmpty(rightBracket)) {
                rightBracket = "";
            }
            where.append(rightBracket);
            // The link of this row joins it to the next kept row; an empty link defaults to AND.
            link = dy.getString(entityKey.getLink());
            if (StringUtils.isEmpty(link)) {
                link = "AND";
            }
        }
        // Closes the bracket opened on the first kept row; when no row was kept the result stays
        // "".
        if (where.length() > 0) {
            where.append(")");
        }
        return where.toString();
    }

    /**
     * 检查输入是否为安全字符串，防止SQL注入
     */
    static public boolean isSafeFromSqlInjection(String input) {
        if (input == null) {
            return true; // 认为 null 是安全的输入
        }

        // 定义可能的SQL注入模式
        String sqlInjectionPattern = "(--)|(/\\*.*\\*/)|(\\b(SELECT|UPDATE|DELETE|INSERT|DROP|GRANT|ALTER|UNION|CREATE|EXEC|EXECUTE)\\b)|(\\b(OR|AND)\\b.*?\\b(\\W*?(=|<|>|LIKE|IN|IS)\\W*?)+)|(;)";

        // 编译正则表达式
        Pattern pattern = Pattern.compile(sqlInjectionPattern, Pattern.CASE_INSENSITIVE);

        // 检查输入
        return !pattern.matcher(input).find();
    }

    /**
     * 数字类型
     *
     * @param valueType 比较值类型字符串
     * @return 是否为数字
     */
    static public boolean likeNumber(final String valueType, final String value) {
        // The value type name is matched case-insensitively against the numeric type names listed
        // here.
        boolean flag = valueType.equalsIgnoreCase("long") || valueType.equalsIgnoreCase("int") ||
                valueType.equalsIgnoreCase("integer") || valueType.equalsIgnoreCase("double") ||
                valueType.equalsIgnoreCase("float") || valueType.equalsIgnoreCase("number") ||
                valueType.equalsIgnoreCase("bigint") || valueType.equalsIgnoreCase("bigdecimal")
                || valueType.equalsIgnoreCase("decimal");
        // A null value throws whatever the type; for non-numeric types any other value is accepted
        // and false is returned.
        if (null == value) {
            throw new KDBizException(ResManager.loadKDString("比较值不能为空。", "EtlDataViewHelper_12", "epm-epml-business"));
        }
        if (flag) {
            if (StringUtils.isEmpty(value)) {
                throw new KDBizException(ResManager.loadKDString("比较值不能为空。", "EtlDataViewHelper_12", "epm-epml-business"));
            }
            // With no comma, or a comma only at index 0, the whole value must be numeric; after
            // that each comma-separated part must be numeric too.
            int pos = value.indexOf(",");
            if (pos < 1) {
                if (!StringUtils.isNumeric(value)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("比较值必须是数字类型的，无效值为：%s。", "EtlDataViewHelper_13", "epm-epml-business"),
                            value));
                }
            }
            for (String s : value.split(",")) {
                // An empty part such as the middle of "1,,2" becomes "NULL", which then fails the
                // numeric test; trailing empty parts like the end of "1,2," are dropped by
                // String.split and never checked.
                if (StringUtils.isEmpty(s)) {
                    s = "NULL";
                }
                if (StringUtils.isEmpty(s) || !StringUtils.isNumeric(s)) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "比较值必须是数字类型的，传入值：%1$s， 无效值为：%2$s。", "EtlDataViewHelper_14", "epm-epml-business"), value, s));
                }
            }
        }
        return flag;
    }

    /**
     * 文本
     */
    static private boolean isTextValue(String valueType) {
        // Only "varchar", in any case, counts as text.
        boolean flag = valueType.equalsIgnoreCase("varchar");
        return flag;
    }


    public static DynamicObject getResModelObject(DynamicObject modelObject) {
        DynamicObject resModelObject = modelObject;
        // An object that is not an epdm_dm record is mapped through its id to its resource model
        // id, and that model is loaded; when none loads, an error is thrown.
        if (!"epdm_dm".equals(modelObject.getDynamicObjectType().getName())) {
            Long dmMainId = modelObject.getLong("id");
            Long resModelId = DataModelHelper.getDataModelResMainIdMap(Lists.newArrayList(dmMainId)).get(dmMainId);
            resModelObject = BusinessDataServiceHelper.loadSingle(resModelId, "epdm_dm");
            if (null == resModelObject) {
                throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "EtlDataViewHelper_3", "epm-epml-business"));
            }
        }
        return resModelObject;
    }

    public static boolean isView(DynamicObject modelObject) {
        // type may be a reference object or a plain string; a null type compares unequal to
        // DataView and gives false.
        Object typeObject = modelObject.get("type");
        String type;
        if (typeObject instanceof DynamicObject) {
            type = ((DynamicObject) typeObject).getString("number");
        } else {
            type = (String) typeObject;
        }
        return ResourceTypeEnum.DataView.getNumber().equalsIgnoreCase(type);
    }

    public static String getDataModelSql(DynamicObject modelObject, final AbsDataSource ds) {
        DynamicObject resModelObject = getResModelObject(modelObject);
        // The SQL comes from the resource model, so callers may pass either an epdm_dm record or
        // an object that maps to one.
        String sql = ModelUtils.getDataModelSql(resModelObject);
        int pos = sql.indexOf("@");
        // An '@' at index 0 or 1 is ignored. Example: "select * from t@rk" gives the route "rk",
        // which is applied to ds when it is not null, and the SQL becomes "select * from t"; every
        // occurrence of "@rk" is removed.
        if (pos > 1) {
            String dbRout = getString(sql, pos);
            if (!StringUtils.isEmpty(dbRout)) {
                if (null != ds) {
                    ds.setDbRoute(new DBRoute(dbRout));
                }
            }
            sql = sql.replace("@" + dbRout, "");
        }
        return sql;
    }

    public static String buildSQLByView(DynamicObject modelObject, String sql, String table) {
        Long modelId = modelObject.getLong("id");
        // The view check and the view SQL are cached in ThreadCache under keys built from the
        // model id, so repeated calls in one thread reuse the first results.
        boolean isView = ThreadCache.get("buildSQLByView_isView_" + modelId, () -> isView(modelObject));
        if (isView) {
            String oldTableKeyL = table.toLowerCase(Locale.ROOT);
            String oldTableKeyU = table.toUpperCase(Locale.ROOT);

            String oldTableKey;
            // The all-lowercase form of the table name is tried first, then the all-uppercase
            // form; a mixed-case occurrence matches neither and the SQL is returned unchanged.
            if (sql.contains(oldTableKeyL)) {
                oldTableKey = oldTableKeyL;
            } else if (sql.contains(oldTableKeyU)) {
                oldTableKey = oldTableKeyU;
            } else {
                oldTableKey = null;
            }
            // Example: table t_a, view SQL V and sql "select t_a.x from t_a" give "select t_a.x
            // from (V) AS t_a", because the qualified t_a.x is excluded by the lookahead.
            if (StringUtils.isNotEmpty(oldTableKey)) {
                // The view SQL is fetched with a null data source, so any "@route" suffix is only
                // stripped and no route is applied.
                String newTableSql = ThreadCache.get("buildSQLByView_getDataModelSql_" + modelId, () -> EtlDataViewHelper.getDataModelSql(modelObject, null));
                // 只替换表名本身，不替换更长的名称及“表名.字段”中的限定名
                sql = sql.replaceAll("(?<!\\w)" + Pattern.quote(oldTableKey) + "(?![\\w.])", Matcher.quoteReplacement("(" + newTableSql + ") AS " + oldTableKey));
            }
        }
        return sql;
    }

    public static boolean isEntity(DynamicObject modelObject) {
        // A null model gives false; otherwise type is read as in isView and compared with the
        // DataEntity number.
        if (null == modelObject) {
            return false;
        }
        Object typeObject = modelObject.get("type");
        String type;
        if (typeObject instanceof DynamicObject) {
            type = ((DynamicObject) typeObject).getString("number");
        } else {
            type = (String) typeObject;
        }
        return ResourceTypeEnum.DataEntity.getNumber().equalsIgnoreCase(type);
    }

}
