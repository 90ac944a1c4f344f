/*
 * Answers whether basedata records are still referenced by other entities, and builds numeric keys
 * for periods. isReferenced reads the reference metadata for the entity from t_meta_objecttyperef.
 * It drops references from the entity to itself and, when a filter set is given, references from
 * entities outside that set, then groups the referencing columns by table. For each table it runs
 * one select whose where clause ORs an IN list of the quoted ids over every referencing column,
 * and returns the display name of the first table that has a row, or an empty string. The
 * isReferencedByTx variants run the same check with the caller's transaction suspended, and
 * getPkId stands apart from the reference check.
 */
package kd.epm.epdm.business.period;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class PeriodUtilNew {
    private static final Log LOG = LogFactory.getLog(PeriodUtilNew.class);

    /**
     * 树型主实体
     */
    public static final String ENTITY_OUTLINE = "bd_periodoutline_tree";

    public static final String GENERATETYPE_CUS = "4";


    /**
     * 分录标识
     */
    public static final String PERIOD_ENTRY = "period_entry";
    /**
     * 类型
     */
    public static final String PERIODTYPE = "group";
    /**
     * 生成类型
     */
    public static final String GENERATETYPE = "generatetype";
    /**
     * 调整类型
     */
    public static final String ADJUST_TYPE = "adjusttype";
    /**
     * 参照年度
     */
    public static final String PERIOD_YEAR = "periodyear";

    /**
     * 修正参照年度
     */
    public static final String PERIOD_YEAR1 = "periodyear1";

    /**
     * 参照期间开始
     */
    public static final String OUTLINE_BEGIN = "outlinebegindate";

    /**
     * 修正参考期间开始
     */
    public static final String OUTLINE_BEGIN1 = "outlinebegindate1";

    /**
     * 参照期间结束
     */
    public static final String OUTLINE_END = "outlineenddate";
    /**
     * 期间间隔
     */
    public static final String PERIOD_NUMBER = "periodnumber";

    public static final String PERIOD_NUMBER2 = "periodnumber2";

    /**
     * 开始日期
     */
    public static final String PERIOD_BEGINDATE = "begindate";
    /**
     * 结束日期
     */
    public static final String PERIOD_ENDDATE ="enddate";
    /**
     * 名称
     */
    public static final String PERIOD_NAME = "periodname";

    public static final String PERIOD_QUARTER = "periodquarter";

    public static final String PERIOD_ISADJUSTPERIOD = "isadjustperiod";

    /**
     * 新增调整期
     */
    public static final String PERIOD = "period";

    public static final String PERIOD_OUTLINE_QUARTER = "periodoutlinequarter";

    /**
     * 追加期间数
     */
    public static final String TIMES = "times";
    /**
     * 尾部调整期
     */
    public static final String INSERTADJUST = "insertadjust";
    public static final String DELETEADJUST = "deleteadjust";
    public static final String GENPERIOD = "generateperiod_btn";

    //判断是否有被数据引用
    private static final String SQL_ReadObjectTypeRef = "select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ";
    private static final String SQL_EXISTED_BILL = "select %s from %s where ";
    private static final String SQL_FILTER = "%s in (%s)";

    public static final Long MAX_PERIOD = 99999999999L;

    public static final Long TYPE_PERIOD_L = 100000000L;

    public static final Long YEAR_PERIOD_L =10000L;

    public static final Long NUM_PERIOD_L =10L;

    /**
     * 是否被数据引用 - 挂起当前事务执行
     * @param ids
     * @param entitykey
     * @return
     */
    public static String isReferencedByTx(List<Object> ids, String entitykey) {
        return isReferencedByTx(ids, entitykey, null);
    }

    /**
     * 是否被数据引用 - 挂起当前事务执行
     * @param ids
     * @param entitykey
     * @param refEntitykeys
     * @return
     */
    public static String isReferencedByTx(List<Object> ids, String entitykey, Set<String> refEntitykeys) {
        String result = "";
        // TX.notSupported suspends any surrounding transaction, so the reference queries run
        // outside it; the handle is committed before try-with-resources closes it.
        try (TXHandle h = TX.notSupported()) {
            result = isReferenced(ids, entitykey, refEntitykeys);
            h.commit();
        }
        return result;
    }

    /**
     * 是否被数据引用(元数据中配置的被引用数据不包含自己)
     * @param ids 输入id集合
     * @param entitykey 当前实体 "bd_dimension"
     * @return 返回引用来源的名字
     */
    public static String isReferenced(List<Object> ids, String entitykey) {
        return isReferenced(ids, entitykey, null);
    }

    /**
     * 是否被数据引用(元数据中配置的被引用数据不包含自己)
     * @param ids 输入id集合
     * @param entitykey 当前实体 "bd_dimension"
     * @param refEntitykeys 只检查这些引用实体, 为空时不过滤
     * @return 返回引用来源的名字
     */
    public static String isReferenced(List<Object> ids, String entitykey, Set<String> refEntitykeys) {
        // An empty id list or blank key yields the same empty string as "not referenced", so
        // callers cannot tell the two cases apart.
        if (CollectionUtils.isEmpty(ids) || StringUtils.isEmpty(entitykey)) {
            return "";
        }
        // The entity must be a basedata type, otherwise this cast throws ClassCastException before
        // any query runs.
        BasedataEntityType baseEntityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entitykey);
        List<BaseDataRefenceKey> reflist = new ArrayList<>();
        List<String> bdEntityNumbers = new ArrayList<>();
        bdEntityNumbers.add(entitykey);
        // Only the entity itself is passed, so the IN list in loadObjectTypeRefs has a single
        // placeholder.
        reflist.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
        // 过滤掉自己
        reflist.removeIf((e1)->entitykey.equals(e1.getRefEntityKey()));
        // 选择的, 按照引用实体过滤
        if (CollectionUtils.isNotEmpty(refEntitykeys)) {
            reflist.removeIf((e1)->!refEntitykeys.contains(e1.getRefEntityKey()));
        }
        // 表名-属性名
        Map<String, Set<String>> tableFieldMap = new HashMap(reflist.size());
        // Both maps are keyed by table name; if two referencing entities share a table, their
        // columns merge and the entity key stored last wins, so only that entity's metadata drives
        // the query and the returned name.
        Map<String,String> tableKeyMap = new HashMap(reflist.size());
        for (Iterator refIterator = reflist.iterator(); refIterator.hasNext();) {
            BaseDataRefenceKey refencekey = (BaseDataRefenceKey)refIterator.next();
            // References through flex properties are skipped and never queried.
            if (refencekey.isRefFlexProperty()) {
                continue;
            }
            String reftable = refencekey.getRefTable();
            String refCol = refencekey.getRefCol();
            String tableNum = refencekey.getRefEntityKey();
            Set<String> set = (Set)tableFieldMap.get(reftable);
            if (set == null) set = new HashSet();
            set.add(refCol);
            tableFieldMap.put(reftable, set);
            tableKeyMap.put(reftable, tableNum);
        }
        // Duplicate ids are collapsed before the IN list is built, and every id is rendered as a
        // quoted string literal.
        Set<Object> idSets = new HashSet<>();
        idSets.addAll(ids);
        String idString = getSqlBySet(idSets);
        for (Iterator iterator = tableKeyMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            // Any failure for one table, such as missing metadata or a failing query, is swallowed
            // and the loop moves on, so that table counts as not referencing.
            try {
                String tableNum = entry.getKey();
                String entityNum = entry.getValue();
                MainEntityType dt = null;
                dt = MetadataServiceHelper.getDataEntityType(entityNum);
                String dbRouteKey = dt.getDBRouteKey();
                String pkfield = dt.getPrimaryKey().getAlias();
                Set<String> fieldSet = (Set)tableFieldMap.get(tableNum);
                String sql = String.format("select %s from %s where ", new Object[] { pkfield, tableNum });
                // For example, pkfield fid, table t_a, columns fx and fy and ids 1 and 2 give
                // "select fid from t_a where fx in ('1','2') or fy in ('1','2')", with column
                // order following the set.
                sql = rebuildSql(sql, idString, fieldSet);
                String name = getRefName(dbRouteKey, sql, dt);
                // The first hit ends the search; because tables come from a HashMap, which
                // entity's name is returned when several reference the ids is not fixed.
                if (name != null)
                    return name;
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * DB
     * @param dbRouteKey
     * @param sql
     * @param dt
     * @return
     */
    private static String getRefName(String dbRouteKey, String sql, MainEntityType dt) {
        // Only whether a first row exists matters, and the data set is closed by
        // try-with-resources on both paths.
        try (DataSet dataset = DB.queryDataSet(PeriodUtilNew.class.getName(), DBRoute.of(dbRouteKey), sql)) {
            if (dataset.hasNext())
                return dt.getDisplayName().getLocaleValue();
        }
        return null;
    }

    /**
     * 构造
     * @param sqlHead
     * @param ids
     * @param fieldSet
     * @return
     */
    private static String rebuildSql(String sqlHead, String ids, Set<String> fieldSet) {
        // Every table that reaches here has at least one column, because isReferenced adds a
        // column whenever it records a table, so the where clause is never left empty.
        StringBuilder sb = new StringBuilder(sqlHead);
        StringBuilder sb1 = new StringBuilder();
        for (Iterator<String> fieldIterator = fieldSet.iterator(); fieldIterator.hasNext(); ) {
            String field = fieldIterator.next();
            if (sb1.length() != 0)
                sb1.append(" or ");
            sb1.append(String.format("%s in (%s)", field, ids));
        }
        return sb.append(sb1).toString();
    }

    /**
     * 构造
     * @param set
     * @return
     */
    public static String getSqlBySet(Set<Object> set) {
        // Example: a set holding 1 and a'b gives '1','a''b' in set iteration order, and an empty
        // set gives an empty string.
        StringBuilder s = new StringBuilder();
        for (Iterator<Object> idIterator = set.iterator(); idIterator.hasNext(); ) {
            Object id = idIterator.next();
            if (s.length() != 0)
                s.append(',');
            s.append('\'');
            // 转义单引号, 防止拼接SQL被注入
            s.append(String.valueOf(id).replace("'", "''"));
            s.append('\'');
        }
        return s.toString();
    }

    /**
     * 查询
     * @param baseEntityType
     * @param refBDTypeNames
     * @return
     */
    private static List<BaseDataRefenceKey> loadObjectTypeRefs(final BasedataEntityType baseEntityType, List<String> refBDTypeNames) {
        // One ? placeholder is built per entity key, and SQL type 12 is java.sql.Types.VARCHAR, so
        // the keys bind as strings.
        List<String> strParams = new ArrayList<>(refBDTypeNames.size());
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i), 12, refBDTypeNames.get(i));
            strParams.add("?");
        }
        String sql = String.format("select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ", new Object[] { StringUtils.join(strParams.toArray(), ",") });
        try {
            return (List)DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
                public List<BaseDataRefenceKey> handle(ResultSet rs) throws Exception {
                    List<BaseDataRefenceKey> refs = new ArrayList<>(50);
                    while (rs.next()) {
                        // Each metadata row becomes a reference key bound to the checked entity
                        // type, carrying the referencing entity, table and column.
                        BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                        ref.setRefEntityKey(rs.getString("FObjectTypeId"));
                        ref.setRefTable(rs.getString("FTableName"));
                        ref.setRefCol(rs.getString("FFieldName"));
                        refs.add(ref);
                    }
                    return refs;
                }
            });
        } catch (Exception e) {
            // Any query failure returns an empty list, which isReferenced then reports as not
            // referenced.
            return new ArrayList<>(0);
        }
    }

    /**
     * 生序不重复
     * @param typeId
     * @param year
     * @param periodNum
     * @param isAdjust
     * @return
     */
    public static long getPkId(long typeId , int year , int periodNum , boolean isAdjust ) {
        // Type id, year and period are added at fixed decimal places: typeId 100000000, year 2023
        // and period 5 give 100000000 + 20230000 + 50 = 120230050, and an adjustment period adds 1
        // to give 120230051. The parts stay apart only while periodNum is below 1000; period 1000
        // would already carry into the year digits.
        long pk = typeId + year * YEAR_PERIOD_L + periodNum * NUM_PERIOD_L;
        if (isAdjust){
            pk += 1;
        }
        return pk;
    }


}
