/*
 * Reads data from a data model's table for remote callers. target resolves the model record to its
 * table and a data source, the select and group clauses are assembled from the request,
 * DbQueryUtils builds the SQL, and EtlDataViewHelper.buildSQLByView rewrites it for the model.
 * queryCount wraps the built query in an outer count. getQueryStatus pages, orders and lower-cases
 * column names, or delegates to QueryDesignerJobHelper when the request needs a compute job. Only
 * getQueryStatus turns failures into a 500 response; queryCount lets exceptions propagate.
 */
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.analytics.QueryDesignerJobHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;

/**
 * 数据模型查询服务：按请求在模型的数据表（或视图）上计数、分页查询，支持分组汇总
 */
public class DataModelService {

    private static final Log log = LogFactory.getLog(DataModelService.class);

    public Integer queryCount(EPDMDataRequest request) {
        // target throws KDBizException when the model does not exist or has no table name.
        Target target = target(request);
        EpdmWhere where = request.where();
        // With no order and paging arguments 0, 0, the inner query is built without an order
        // clause or a page size, so the count covers the matching rows, or the groups when the
        // request is grouped.
        String inner = DbQueryUtils.buildSelectSQl(target.ds, target.table, selectClause(request), where.getCondition(),
                groupClause(request), null, 0, 0, null);
        // The count runs over the view-adjusted query as a derived table aliased t_count, so a
        // grouped request counts groups rather than raw rows.
        String sql = "SELECT count(1) FROM (" + EtlDataViewHelper.buildSQLByView(target.model, inner, target.table) + ") t_count";
        return DbQueryUtils.count(target.ds, sql, where.getVars());
    }

    /** 查询当前页数据，页码与每页行数取自请求 */
    public EPDMDataResponse<List<Map<String, Object>>> getQueryStatus(EPDMDataRequest request) {
        EPDMDataResponse<List<Map<String, Object>>> response;
        try {
            Target target = target(request);
            // Job requests skip SQL building entirely and return whatever the job helper produces
            // for the model's table.
            if (request.isNeedComputeJob()) {
                response = new EPDMDataResponse<>(200, "OK");
                response.setData(QueryDesignerJobHelper.executeJob(request, target.table));
                return response;
            }
            EpdmWhere where = request.where();
            // Null orders and orders without a field are skipped, e.g. fields a with "desc" and b
            // with no direction give "a DESC,b ASC". A null list passes null, while a list with no
            // usable entries joins to an empty string.
            String order = request.getOrds() == null ? null : request.getOrds().stream()
                    .filter(o -> o != null && StringUtils.isNotEmpty(o.getField()))
                    .map(DataModelService::orderItem).collect(Collectors.joining(","));
            String sql = DbQueryUtils.buildSelectSQl(target.ds, target.table, selectClause(request), where.getCondition(),
                    groupClause(request), order, Math.max(request.getSize(), 0), Math.max(request.getPage(), 1), null);
            sql = EtlDataViewHelper.buildSQLByView(target.model, sql, target.table);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : DbQueryUtils.select(target.ds, sql, where.getVars())) {
                // Keys are lower-cased with Locale.ROOT, so "AMOUNT" becomes "amount" whatever the
                // server locale is. LinkedHashMap keeps the column order, and two columns that
                // differ only by case collapse into one key, with the later value kept.
                Map<String, Object> lower = new LinkedHashMap<>(row.size() * 2);
                row.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
                rows.add(lower);
            }
            response = new EPDMDataResponse<>(200, "OK");
            response.setData(rows);
        } catch (RuntimeException e) {
            log.error("DataModelService getQueryStatus error", e);
            response = new EPDMDataResponse<>(500, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return response;
    }

    private static String orderItem(EPDMOrder order) {
        // Only "DESC" in any case sorts descending; null or any other value gives ASC.
        String by = order.getOrdby();
        return order.getField() + ("DESC".equalsIgnoreCase(by) ? " DESC" : " ASC");
    }

    /**
     * A group counts as present when it has fields or an action, even if the other one is empty.
     */
    private static boolean grouped(EPDMDataRequest request) {
        EPDMGroup group = request.getGroup();
        return group != null && (StringUtils.isNotEmpty(group.getFields()) || StringUtils.isNotEmpty(group.getAction()));
    }

    private static String groupClause(EPDMDataRequest request) {
        return grouped(request) ? request.getGroup().getFields() : null;
    }

    /** 不分组时为所选字段；分组时为分组字段（沿用所选的别名）和各汇总字段 */
    private static String selectClause(EPDMDataRequest request) {
        // Without grouping, an empty selection means "*"; otherwise the selected items are joined
        // with commas.
        List<String> selects = request.getSelectFields() == null ? new ArrayList<>() : request.getSelectFields();
        if (!grouped(request)) {
            return selects.isEmpty() ? "*" : String.join(",", selects);
        }
        EPDMGroup group = request.getGroup();
        Set<String> items = new LinkedHashSet<>();
        // Each group field is emitted as written unless a selected item has the form "field AS
        // alias" for it, e.g. group fields "org,year" with selection "org as o" give "org as
        // o,year".
        for (String groupField : split(group.getFields())) {
            String item = groupField;
            for (String select : selects) {
                // The split is case-insensitive and absorbs the surrounding whitespace; only
                // exactly two parts qualify, so a plain field or "a AS b AS c" never replaces the
                // group field.
                String[] parts = select.split("(?i)\\s+AS\\s+");
                if (parts.length == 2 && parts[0].trim().equalsIgnoreCase(groupField)) {
                    item = select;
                    break;
                }
            }
            // LinkedHashSet keeps first-seen order and drops a repeated group field or an
            // identical aggregate item.
            items.add(item);
        }
        DataQueryGroupActionEnum action = DataQueryGroupActionEnum.get(group.getAction());
        // An unknown or empty action yields null, and then no aggregate items are added.
        if (action != null) {
            for (String param : split(group.getParam())) {
                // Each comma-separated param becomes "ACTION(param) AS alias", with the alias
                // supplied by the request.
                items.add(action.name() + "(" + param + ") AS " + request.getGroupFieldAlias(action, param, false));
            }
        }
        // Reached when the request is grouped but has neither group fields nor aggregates, e.g. an
        // unknown action with no fields.
        if (items.isEmpty()) {
            throw new KDBizException("分组查询未设置分组字段或汇总字段。");
        }
        return String.join(",", items);
    }

    /**
     * Splits on commas, trims each part and drops blanks, so " a, ,b " gives [a, b]; null gives an
     * empty list.
     */
    private static List<String> split(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }

    private static Target target(EPDMDataRequest request) {
        // Only these columns of the model record are loaded; the request's model value is
        // converted with D.l.
        DynamicObject model = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,type,table,databaselink",
                new QFilter[]{new QFilter("id", "=", D.l(request.getModel()))});
        if (model == null) {
            throw new KDBizException(String.format("不存在ID为%s的数据模型。", request.getModel()));
        }
        String table = model.getString("table");
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException("模型对应的表名为空，请检查该模型是否成功建表。");
        }
        // A non-empty link or route in the request overrides the model's database link and the
        // default route key.
        String link = StringUtils.isNotEmpty(request.getLink()) ? request.getLink() : model.getString("databaselink");
        String route = StringUtils.isNotEmpty(request.getDbRoute()) ? request.getDbRoute() : EPDMConstant.getDBRoute().getRouteKey();
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(link, route, true);
        // A data source returned without a route gets the default route object assigned.
        if (ds.dbRoute() == null) {
            ds.setDbRoute(EPDMConstant.getDBRoute());
        }
        return new Target(model, table, ds);
    }

    /**
     * Immutable holder for the model record, table name and data source that both query paths take
     * from target.
     */
    private static final class Target {
        private final DynamicObject model;
        private final String table;
        private final AbsDataSource ds;

        private Target(DynamicObject model, String table, AbsDataSource ds) {
            this.model = model;
            this.table = table;
            this.ds = ds;
        }
    }
}
