/*
 * Supports the epdm_balance list. It rewrites filters set on pseudo base-data filter fields into
 * filters on the number columns stored in balance rows, and points those filter fields at the
 * base-data entities configured for the balance model. It also gives period and currency filters
 * defaults, fills account names and currency objects into page rows, and exports the list. The
 * name and currency lookups share one pattern: each row queues its key and a deferred setter, then
 * one helper call resolves all queued keys and runs the setters. A deprecated background job
 * backfills fcurrencyid from the currency number in batches, and every method is static.
 */
package kd.epm.epdm.business.balance;

import com.google.common.collect.Sets;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.service.ExportBillListService;

public class EPMDBalanceServiceHelper {
    protected static final Log log = LogFactory.getLog(EPMDBalanceServiceHelper.class);
    /**
     * 会计科目基础资料属性的过滤属性
     */
    public static final String ACCOUNT_FILTER = "accountbasefilter";
    /**
     * 单位基础资料属性的过滤属性
     */
    public static final String ENTITY_FILTER = "entitybasefilter";
    /**
     * 时间 基础资料属性的过滤属性
     */
    public static final String PERIOD_FILTER_START = "periodbasefilterstart";
    /**
     * 时间 基础资料属性的过滤属性
     */
    public static final String PERIOD_EFILTER_END = "periodbasefilterend";
    /**
     * 币别 基础资料属性的过滤属性
     */
    public static final String CURRENCY_FILTER = "currency";

    /**
     * Pattern for the current period number used as the default of the period filters: four-digit
     * year followed by two-digit month.
     */
    private static final String YYYY_MM = "yyyyMM";

    /**
     * Marker inside the pseudo filter property names; the text before it is the real balance
     * property, so "accountbasefilter.id" becomes "account".
     */
    private static final String BASE_FILTER_FLAG = "basefilter";

    /**
     * Route of the epdm_balance entity, used by the raw SQL in the currency backfill.
     */
    private static final DBRoute dbRoute;

    static {
        // Resolved once at class load; if this metadata lookup throws, class initialisation fails
        // and every later use of the class fails with it.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_balance");
        dbRoute = new DBRoute(dataEntityType.getDBRouteKey());
    }

    /**
     * 按币别编码回填余额表的币别 fcurrencyid
     */
    @Deprecated
    public static void fillCurrencyId() {
        // Runs on a shared pool, so the caller returns before any row is updated.
        EpbsThreadPools.commonExecute(() -> {
            // Selects rows whose fcurrencyid equals the bound value 0, the rows still waiting for
            // a currency id.
            String querySql = "SELECT fcurrency, fid FROM t_epm_balance WHERE fcurrencyid=?";
            Set<String> currencyNumbers = new HashSet<>(16);
            Map<String, Long> currencyNumberIdMap = new HashMap<>(16);
            List<Runnable> currencyActions = new LinkedList<>();
            // Each entry is {currencyId, fid}, matching the two placeholders of the UPDATE in
            // doUpdate; the id slot may be filled later by a deferred action.
            List<Object[]> updateParam = new LinkedList<>();
            DB.query(dbRoute, querySql, new SqlParameter[]{
                    new SqlParameter(":fcurrencyid", Types.BIGINT, 0)
            }, rs -> {
                while (rs.next()) {
                    Object id = rs.getObject("fid");
                    String currency = rs.getString("fcurrency");
                    Object[] param = {null, id};
                    updateParam.add(param);
                    // The number-to-id map persists across batches and acts as a cache, so only
                    // numbers not yet resolved are queued for lookup.
                    Long currencyId = currencyNumberIdMap.get(currency);
                    if (currencyId == null) {
                        // Deferred until the batch lookup has run; a number the lookup does not
                        // resolve is written as -1.
                        currencyActions.add(() -> param[0] = currencyNumberIdMap.getOrDefault(currency, -1L));
                        currencyNumbers.add(currency);
                    } else {
                        param[0] = currencyId;
                    }
                    // Flushes inside the row loop once more than 1000 rows are pending, so each
                    // batch holds 1001 rows and memory stays bounded.
                    doUpdate(updateParam.size() > 1000, updateParam, currencyNumbers, currencyNumberIdMap, currencyActions);
                }
                return null;
            });
            // Flushes the rows left after the last full batch; skipped when nothing is pending.
            doUpdate(!updateParam.isEmpty(), updateParam, currencyNumbers, currencyNumberIdMap, currencyActions);
        });
    }

    /**
     * Does nothing unless isUpdate is true; otherwise it resolves pending currency numbers, runs
     * the batch update and resets the per-batch lists.
     */
    private static void doUpdate(boolean isUpdate,
                                 List<Object[]> updateParam, Set<String> currencyNumbers,
                                 Map<String, Long> currencyNumberIdMap, List<Runnable> currencyActions) {
        if (isUpdate) {
            // Must come before executeBatch, because the deferred actions are what fill the id
            // slot of rows whose currency was not yet cached.
            EPMDVoucherHelper.queryCurrencyAccNumberIdMapThenDoAction(currencyNumberIdMap, currencyNumbers, currencyActions);
            String updateSql = "UPDATE t_epm_balance SET fcurrencyid=? WHERE fid=?";
            DB.executeBatch(dbRoute, updateSql, updateParam);
            // The id map is not cleared, so resolved numbers are reused by later batches; only the
            // rows, pending numbers and actions are reset.
            updateParam.clear();
            currencyNumbers.clear();
            currencyActions.clear();
        }
    }

    /**
     * 添加余额表用户预置列
     *
     * @param listColumns 列表列
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_BALANCE, 3);
    }

    /**
     * Walks each top-level filter with QFBuilder.iterator and rewrites every filter it yields in
     * place.
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        for (QFilter e : filters) {
            QFBuilder.iterator(e, filter -> dealCommonBaseDataFilter(filter));
        }
    }

    /**
     * Rewrites a filter on a pseudo base-data field in place into a filter on the balance row's
     * stored number column; filters whose property matches no known prefix are left untouched.
     */
    public static void dealCommonBaseDataFilter(QFilter filter) {
        String property = filter.getProperty();
        // Read before the entity lookup below, which forces ">=" or "<=" onto period filters. The
        // base-data query therefore uses the comparison the user chose, while the rewritten filter
        // gets the forced one.
        String filterCP = filter.getCP();
        String entityName = getBaseDataFilterEntityName(property, filter);
        if (StringUtils.isNotEmpty(entityName)) {
            Object value = filter.getValue();
            // The configured entity must be a bill entity type, otherwise this cast throws; its
            // bill number field is what the balance row stores.
            BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String billNo = dataEntityType.getBillNo();
            DynamicObjectCollection query;
            // A property ending in ".id" carries primary keys, so matching rows are found by key;
            // otherwise the value is already compared to the bill number.
            if (property.endsWith(".id")) {
                query = QueryServiceHelper.query(entityName, billNo,
                        new QFilter[]{new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value)});
            } else {
                query = QueryServiceHelper.query(entityName, billNo,
                        new QFilter[]{new QFilter(billNo, filterCP, value)});
            }
            if (query.isEmpty()) {
                // 查不到，那就直接搞个不成立过滤
                filter.__setProperty("1");
                filter.__setCP("=");
                filter.__setValue(0);
            } else {
                List<Object> list = query.stream().map(dy -> dy.get(billNo)).collect(Collectors.toList());
                // 转成基本属性字段
                if (property.startsWith(CURRENCY_FILTER)) {
                    // Currency numbers are stored in "currencystr", so the prefix rule below does
                    // not apply.
                    filter.__setProperty("currencystr");
                } else {
                    int base = property.indexOf(BASE_FILTER_FLAG);
                    // For example "periodbasefilterstart" becomes "period" and
                    // "entitybasefilter.id" becomes "entity".
                    filter.__setProperty(property.substring(0, base));
                }
                // An "in" filter keeps every matched number; any other comparison uses only the
                // first, e.g. a period start filter becomes period >= that period's number.
                Object v = "in".equalsIgnoreCase(filter.getCP()) ? list : list.get(0);
                filter.__setValue(v);
            }
        }
    }

    /**
     * Returns the configured base-data entity for the filter's prefix, falling back to the given
     * default entity, or "" when no prefix matches. For period filters it also overwrites the
     * filter's comparison.
     */
    public static String getBaseDataFilterEntityName(String property, QFilter filter) {
        String entityName = "";
        if (property.startsWith(ACCOUNT_FILTER)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "faccount", "bd_accountview");
        } else if (property.startsWith(ENTITY_FILTER)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fentity", "bos_org");
        } else if (property.startsWith(PERIOD_FILTER_START)) {
            // 期间起始按范围过滤，强制 ">="
            filter.__setCP(">=");
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fperiod", "bd_period");
        } else if (property.startsWith(PERIOD_EFILTER_END)) {
            // 期间结束按范围过滤，强制 "<="
            filter.__setCP("<=");
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fperiod", "bd_period");
        } else if (property.startsWith(CURRENCY_FILTER)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fcurrency", "bd_currency");
        }
        return entityName;
    }

    /**
     * Fills the account name column and the currency and base currency objects into each page row.
     * It returns without changes unless the row type has both "account" and the named name
     * property.
     */
    public static void addAccountNameToDy(DynamicObjectCollection pageData, String accountName) {
        DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        String accountPN = "account";
        if (!properties.containsKey(accountPN) || !properties.containsKey(accountName)) {
            return;
        }
        Map<String, String> accountNumberNameMap = new HashMap<>(pageData.size());
        // Kept as a list, so an account number repeated on several rows is passed more than once;
        // currency numbers go into a set and are looked up once each.
        List<String> accList = new LinkedList<>();
        List<Runnable> setAccNameFunc = new ArrayList<>(pageData.size());
        Set<String> currencySet = new HashSet<>(pageData.size());
        List<Runnable> setCurrencyFunc = new ArrayList<>(pageData.size());
        Map<String, DynamicObject> numberDynamicMap = new HashMap<>(16);
        for (DynamicObject pageDatum : pageData) {
            String account = pageDatum.getString(accountPN);
            accList.add(account);
            // Setters capture the row and key and read the maps only when run, after the lookups
            // below have filled them.
            setAccNameFunc.add(() -> pageDatum.set(accountName, accountNumberNameMap.get(account)));
            String curNumberStr = pageDatum.getString("currencystr");
            currencySet.add(curNumberStr);
            setCurrencyFunc.add(() -> pageDatum.set("currency", numberDynamicMap.get(curNumberStr)));
            String baseCurNumberStr = pageDatum.getString("basecurrencystr");
            // Rows without a base currency number get no base currency setter, so their
            // basecurrency value is not touched.
            if (StringUtils.isNotEmpty(baseCurNumberStr)) {
                currencySet.add(baseCurNumberStr);
                setCurrencyFunc.add(() -> pageDatum.set("basecurrency", numberDynamicMap.get(baseCurNumberStr)));
            }

        }
        DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_BALANCE, accountNumberNameMap, accList, setAccNameFunc);
        DataModelPresetHelper.queryCurrencyAccNumberIdMapThenDoAction2(numberDynamicMap, currencySet, setCurrencyFunc);
    }

    public static void convertRefField(DynamicObjectCollection pageData) {
        // Passes REF_IGNORE_LIST, which holds only "account".
        EPMLCashFlowHelper.convertRefField(pageData, DataModelPresetEnum.T_EPM_BALANCE, EPMDBalanceServiceHelper.REF_IGNORE_LIST);
    }

    public static final Set<String> REF_IGNORE_LIST = Sets.newHashSet("account");


    /**
     * Uses epdm_balance as the form whose filter fields are retargeted.
     */
    public static void setFilterColumnEntityType() {
        setFilterColumnEntityType("epdm_balance");
    }

    /**
     * Retargets the entity, account and both period filter fields; the currency filter field is
     * not changed here.
     */
    public static void setFilterColumnEntityType(String baseFormId) {
        setEntityType(baseFormId, ENTITY_FILTER, "fentity", "bos_org");
        setEntityType(baseFormId, ACCOUNT_FILTER, "faccount", "bd_accountview");
        setEntityType(baseFormId, PERIOD_FILTER_START, "fperiod", "bd_period");
        setEntityType(baseFormId, PERIOD_EFILTER_END, "fperiod", "bd_period");
    }

    /**
     * Points the named base-data field of the form at the entity configured for the balance
     * column. It does nothing when the form has no such field.
     */
    private static void setEntityType(String baseFormId, String filterName, String fieldName, String defaultEntity) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseFormId);
        Map<String, IDataEntityProperty> entityPropertyMap = dataEntityType.getAllFields();
        BasedataProp orgBaseData = (BasedataProp) entityPropertyMap.get(filterName);
        if (null == orgBaseData) {
            return;
        }
        String orgEntityType = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, fieldName, defaultEntity);
        // Any failure while loading or applying the entity is swallowed. If loading throws, the
        // field keeps its former entity and the filter still works with it.
        try {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(orgEntityType);
            orgBaseData.setBaseEntityId(orgEntityType);
            orgBaseData.setComplexType(mainEntityType);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets defaults only on base-data filter columns; other column types are skipped.
     */
    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns) {
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (commonFilterColumn instanceof CommonBaseDataFilterColumn) {
                CommonBaseDataFilterColumn comm = (CommonBaseDataFilterColumn) commonFilterColumn;
                // The prefix matches both the start and the end period filter, so both default to
                // the period whose number is the current year and month.
                if (comm.getFieldName().startsWith("periodbasefilter")) {
                    // 时间 默认当前期间
                    String refEntityId = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE,
                            "fperiod", "bd_period");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYY_MM);
                    DynamicObjectCollection currentPeriod = QueryServiceHelper.query(refEntityId, "id",
                            new QFilter[]{new QFilter("number", "=", simpleDateFormat.format(new Date()))});
                    // With no period of that number, the column keeps no default.
                    if (!currentPeriod.isEmpty()) {
                        comm.setDefaultValue(currentPeriod.get(0).getString("id"));
                    }
                } else if (comm.getFieldName().startsWith(CURRENCY_FILTER)) {
                    // 币别 默认 CNY
                    DynamicObjectCollection currencyCNY = QueryServiceHelper.query("bd_currency", "id",
                            new QFilter[]{new QFilter("number", "=", "CNY")});
                    if (!currencyCNY.isEmpty()) {
                        comm.setDefaultValue(currencyCNY.get(0).getString("id"));
                    }
                }
            }
        }
    }

    public static void export(BillList billList, Consumer<QFilter[]> dealQFilter) {
        ExportBillListService service = new ExportBillListService(billList, ResManager.loadKDString("余额表导出", "EPMDBalanceServiceHelper_1", "epm-epml-business", new Object[0]));
        List<String> accNumbers = new LinkedList<>();
        List<Runnable> setAccName = new LinkedList<>();
        Map<String, String> accNumberNameMap = new HashMap<>(16);
        // An account number seen for the first time is queued with a setter; once it is in the
        // map, the cell is filled at once.
        service.addUserActions("accountname", (row, cell) -> {
            String accNumber = row.getString("account");
            if (!accNumberNameMap.containsKey(accNumber)) {
                accNumbers.add(accNumber);
                // After the lookup, putIfAbsent returns the resolved name. For a number the lookup
                // left out, it stores null and returns null, so later rows with that number take
                // the direct branch.
                setAccName.add(() -> cell.setCellValue(accNumberNameMap.putIfAbsent(accNumber, null)));
            } else {
                cell.setCellValue(accNumberNameMap.get(accNumber));
            }
        });
        List<QFilter> filters = service.getFilters();
        // The consumer gets a copy of the array, but it holds the service's own QFilter objects,
        // so in-place rewrites such as dealCommonBaseDataFilter take effect; replacing elements of
        // the array does not.
        dealQFilter.accept(filters.toArray(new QFilter[0]));
        // 数据权限过滤
        BillListServicePermHelper.setPermQfilter(service, DataModelPresetEnum.T_EPM_BALANCE);
        // Each time the service runs this callback, the queued account numbers are resolved and
        // their cells set. The queues are then emptied so later rows start fresh while the name
        // map keeps its entries.
        service.queryData(() -> {
            DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_BALANCE, accNumberNameMap, accNumbers, setAccName);
            setAccName.clear();
            accNumbers.clear();
        });
        service.export();
    }

    /**
     * Throws even on reflective access, so the class can only be used through its static members.
     */
    private EPMDBalanceServiceHelper() {
        String msg = String
                .format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。",
                        "EPMDBalanceServiceHelper_2", "epm-epml-business", new Object[0]),
                        getClass().getName());
        throw new IllegalStateException(msg);

    }

    /**
     * 获取余额表来源类型
     *
     * @param id 余额表主键id
     *
     * @return SourceType
     */
    public static EPMDBalanceConstant.SourceType getBalaceSourceType(Object id) {
        DynamicObject dyn = getBalanceById(id, "sourcetype");
        // A missing row passes "" to getByCode; what that returns is decided by the enum.
        String sourcetype = dyn != null ? dyn.getString("sourcetype") : "";
        return EPMDBalanceConstant.SourceType.getByCode(sourcetype);

    }

    /**
     * 获取余额表实体
     *
     * @param id           id
     * @param selectFields 查询字段
     *
     * @return DynamicObject
     */
    public static DynamicObject getBalanceById(Object id, String selectFields) {
        DynamicObjectCollection dyns = EPDMDBService.getBalance().query("epdm_balance", selectFields,
                new QFilter("id", "=", id).toArray());
        // Returns only the first row of the query, or null when no row has that id.
        return CollectionUtils.isNotEmpty(dyns) ? dyns.get(0) : null;
    }

    /**
     * 列表是否分组
     *
     * @return true 分组 false 不分组
     */
    public static boolean isEpmlBalanceListGroup() {
        // Reads the "EpmlBalanceListGroup" parameter under scope 0L.
        return ParamSettingServiceHelper.getBoolean(0L, "EpmlBalanceListGroup");
    }
}
