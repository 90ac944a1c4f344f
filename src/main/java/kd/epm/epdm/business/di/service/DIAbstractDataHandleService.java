/*
 * Base for integration data handling that prepares per-period check tables and resolves mapping
 * dimensions. createPlan collects distinct year and period members, or one default pair when no
 * app is given, and under a distributed lock per scheme calls doCreate for each year-period pair
 * whose table getLevelTable reports as not yet built. getMappingDim loads the scheme into shared
 * state and returns source and target dimensions. Once dataTypethMap and dataLengthMap hold the
 * source table's definitions, getSrcFieldLength turns a source field into a column type through
 * transformFileType.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIMappedBuilder;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 集成数据处理基类：按财年、期间预建校验(转换)表，并提供建表所需的源字段类型信息
 */
public abstract class DIAbstractDataHandleService implements IDIDataHandleService {

    protected static final Log log = LogFactory.getLog(DIAbstractDataHandleService.class);

    /**
     * app is set by createPlan; busModelId is set the same way.
     */
    protected String app;
    protected Long modelId;
    protected Long busModelId;
    // 集成方案
    protected DynamicObject scheme;
    // 源表字符字段长度：字段名 -> 长度
    protected Map<String, String> dataLengthMap = new HashMap<>(16);
    // 源表字段类型：字段名 -> {FieldType, FieldScale}
    protected Map<String, Map<String, String>> dataTypethMap = new HashMap<>(16);
    // 导入表主键类型
    protected String impTablePkType = "bigint";

    /**
     * 按财年、期间成员预建校验表，已建的跳过
     */
    @Override
    public void createPlan(String app, long busModelId, long schemeId,
                           Map<String, List<String>> fy, Map<String, List<String>> period) {
        this.app = app;
        this.busModelId = busModelId;
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_discheme");
        List<String> years = members(fy);
        List<String> periods = members(period);
        // With no app, the given members are replaced by one default year and period from
        // DIIntegrationUtil, so exactly one table is considered.
        if (StringUtils.isEmpty(app)) {
            years = new ArrayList<>(1);
            years.add(DIIntegrationUtil.getDefaultYearString());
            periods = new ArrayList<>(1);
            periods.add(DIIntegrationUtil.getDefaultPeriodString());
        }
        // Nothing to create when either list is empty, e.g. periods given but no years; this
        // returns before the lock is taken.
        if (years.isEmpty() || periods.isEmpty()) {
            return;
        }
        // The lock key carries the scheme id, so concurrent createPlan calls for one scheme are
        // serialized and the exists-check and create happen together; other schemes are not
        // blocked.
        try (DLock lock = DLock.create("createPlan." + schemeId)) {
            lock.lock();
            try {
                for (String year : years) {
                    for (String per : periods) {
                        // Creates only when the first element is false, passing the second element
                        // to doCreate with the scheme and the year and period; other pairs are
                        // skipped.
                        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, year, per);
                        if (!levelTable.p1) {
                            doCreate(levelTable.p2, schemeDyn, year, per, busModelId, app);
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Flattens every member list into one ordered, de-duplicated list, skipping null lists and
     * empty members; e.g. {a: [y1, y2], b: [y2]} gives [y1, y2]. A null map gives an empty list.
     */
    private static List<String> members(Map<String, List<String>> dimMembers) {
        Set<String> result = new LinkedHashSet<>(16);
        if (dimMembers != null) {
            dimMembers.values().forEach(list -> {
                if (list != null) {
                    list.stream().filter(StringUtils::isNotEmpty).forEach(result::add);
                }
            });
        }
        return new ArrayList<>(result);
    }

    /**
     * 方案映射中的源字段(小写)与目标维度：目标维度含模型的全部维度
     *
     * @return p1 源字段，p2 目标维度
     */
    @SuppressWarnings("unchecked")
    @Override
    public Pair<Set<String>, Collection<String>> getMappingDim(long schemeId, String app, long modelId, Long busModelId) {
        // Stores the loaded scheme in the shared scheme field, replacing whatever an earlier call
        // left there.
        this.scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_discheme");
        Map<String, Object> mapping = new DIMappedBuilder().getAllMapping(Pair.onePair(modelId, ""),
                Pair.onePair(busModelId, ""), Pair.onePair(schemeId, scheme.getString("number")), app);
        // Copies the mapping's sets into new LinkedHashSets so the result keeps their order and
        // can be changed without touching the mapping.
        Set<String> srcDims = new LinkedHashSet<>((Set<String>) mapping.get("allSrcDim"));
        Set<String> tarDims = new LinkedHashSet<>(16);
        // With an app, all model dimensions come first and mapped target dimensions follow;
        // duplicates collapse in the set.
        if (StringUtils.isNotEmpty(app)) {
            tarDims.addAll(DIIntegrationUtil.getAllDim(app, modelId, busModelId));
        }
        tarDims.addAll((Set<String>) mapping.get("allTarDim"));
        return Pair.onePair(srcDims, tarDims);
    }

    protected void dropTable(DBRoute dbRoute, String table) {
        DIIntegrationUtil.dropTable(dbRoute, table);
    }

    /**
     * 源字段在校验表中的类型，取自源表字段定义
     */
    protected String getSrcFieldLength(String srcDim) {
        // Finds the field in both maps by case-insensitive scan; if several length keys differ
        // only in case, the last one seen wins. A field absent from dataTypethMap falls through to
        // varchar(200).
        for (Map.Entry<String, Map<String, String>> entry : dataTypethMap.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(srcDim)) {
                Map<String, String> type = entry.getValue();
                String len = null;
                for (Map.Entry<String, String> lenEntry : dataLengthMap.entrySet()) {
                    if (lenEntry.getKey().equalsIgnoreCase(srcDim)) {
                        len = lenEntry.getValue();
                    }
                }
                // A missing length counts as 0, and a missing scale or the text null counts as 0,
                // leaving transformFileType to pick defaults; a non-numeric value throws
                // NumberFormatException.
                long length = StringUtils.isEmpty(len) ? 0L : Long.parseLong(len);
                String scale = type.get("FieldScale");
                return transformFileType(type.get("FieldType"), length,
                        StringUtils.isEmpty(scale) || "null".equals(scale) ? 0L : Long.parseLong(scale));
            }
        }
        return "varchar(200)";
    }

    /**
     * 数据库字段类型转为建表类型，如 varchar(100)、decimal(34,15)、bigint、datetime
     */
    protected String transformFileType(String dataType, Long length, long scale) {
        // Matching is by substring on the lowercased type, tested in this order, so text types win
        // before numeric ones and int is tried only after decimal, number and float; null becomes
        // an empty string and falls through to varchar(200).
        String type = dataType == null ? "" : dataType.toLowerCase();
        long len = length == null ? 0L : length;
        if (type.contains("char") || type.contains("text") || type.contains("string")) {
            // A length of 0 or less falls back to 200, e.g. nvarchar with length 50 gives
            // varchar(50).
            return "varchar(" + (len > 0 ? len : 200) + ")";
        }
        if (type.contains("decimal") || type.contains("numeric") || type.contains("number")) {
            // Length 10, scale 0 gives decimal(10,0); length 0, scale 0 gives decimal(34,15);
            // length 0, scale 4 gives decimal(34,4).
            return "decimal(" + (len > 0 ? len : 34) + "," + (scale > 0 ? scale : (len > 0 ? 0 : 15)) + ")";
        }
        if (type.contains("double") || type.contains("float") || type.contains("real")) {
            return "decimal(34,15)";
        }
        // Any integer type, such as int, smallint or bigint, is widened to bigint.
        if (type.contains("int")) {
            return "bigint";
        }
        if (type.contains("date") || type.contains("time")) {
            return "datetime";
        }
        // Unrecognized types become varchar(200).
        return "varchar(200)";
    }
}
