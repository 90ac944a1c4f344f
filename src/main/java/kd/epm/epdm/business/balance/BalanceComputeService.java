/*
 * Computes account balances for a set of organisations in one period by building data-engine jobs
 * from JSON templates and submitting them through the job service. The constructor runs init,
 * which resolves the database link, the current, previous and last-year periods, and the filter
 * entries. It then builds one BalanceComputeOrgBean per organisation, holding its where clauses,
 * batch number and log id. compute then runs for each bean: it submits the jobs, deletes
 * superseded or failed batch rows, and can roll child-account rows up into parent accounts. The
 * filters collection, orgInfos, logIds and computeOrgs are shared across these steps, and init's
 * call order is required.
 */
package kd.epm.epdm.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.ComputeBizType;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.ComputeStatus;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.SourceType;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;

/**
 * Protected no-op or default methods (initContext, customParams, customBalanceWherePeriods,
 * getBiztype, getMapFuncType, getComputeJobJson, getSqlUnionBalance_period, getField_Entity) are
 * the points where subclasses change what is computed without touching the flow.
 */
public class BalanceComputeService {

    /**
     * Watch logger; sumBalanceByAccount uses startWatch and infoEnd to time each parent account.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, BalanceComputeService.class);

    /**
     * Token in the job templates that buildJobJson replaces with the ClickHouse FINAL prefix
     * followed by a where clause.
     */
    protected static String sqlWhereKey = "$WHERE";

    /**
     * Token inside the union snippets, replaced with the FINAL prefix plus the bean's balance
     * where clause.
     */
    protected static String sqlWhereKey_balance = "$BALANCE_WHERE";

    /**
     * Token replaced by replaceSqlSelectFieldsDims with the dimension columns joined by commas.
     */
    protected static String sqlSelectFields_dims = "$SELECT_FIELDS_DIMS";

    /**
     * Token in the compute-job template that receives a union snippet, or an empty string when no
     * balance rows are unioned in.
     */
    protected static String sqlUnionBalanceKey = "$UNION_BALANCE";

    /**
     * Template for the job that reads earlier-period balance rows; loaded once when the class
     * loads.
     */
    protected final static String computeCacheJobJson = ESUtils.getResourceFileAsString("epml/balance/BalanceComputeCacheJob.json");
    
    /**
     * Template for the main voucher aggregation job; loaded once when the class loads.
     */
    protected final static String computeJobJson = ESUtils.getResourceFileAsString("epml/balance/BalanceComputeJob.json");
    
    /**
     * Union branch used for an initial period: movement columns are zero but the stored initial
     * balances are carried over from the balance table.
     */
    protected final static String sqlUnionBalance = " union all select 0 as fdebitlocal,0 as fcreditlocal,0 as fbasedebitlocal,0 as fbasecreditlocal,finitialbalance,finitialbalance_ytd,fbcinitialbalance,fbcinitialbalance_ytd,$SELECT_FIELDS_DIMS from t_epm_balance $BALANCE_WHERE";

    /**
     * Union branch used when the cache job supplies opening figures: every metric is zero, so
     * these rows only contribute dimension combinations. computeApi swaps fperiod for the current
     * period.
     */
    protected final static String sqlUnionBalance_period = " union all select 0 as fdebitlocal,0 as fcreditlocal,0 as fbasedebitlocal,0 as fbasecreditlocal,0 as finitialbalance,0 as finitialbalance_ytd,0 as fbcinitialbalance,0 as fbcinitialbalance_ytd,$SELECT_FIELDS_DIMS from t_epm_balance $BALANCE_WHERE";

    /**
     * Base table name that replaceBalanceTableName swaps for a bean's own table name.
     */
    protected final static String defBalanceTableName = "t_epm_balance";

    /**
     * Delete prefix; callers append a where clause that must begin with "where" or be a full where
     * clause.
     */
    private final static String delSqlBalance = "delete from t_epm_balance ";

    /**
     * Progress value handed to the log helper when the log records are created.
     */
    private Long progress;

    /**
     * Period type as an id and number pair; set to (0, "") when period-type filtering is off.
     */
    private Pair<Long, String> periodtype;

    protected Pair<Long, String> period;

    /**
     * Source period as an id and number pair; both parts are null when no source period is given.
     */
    private Pair<Long, String> periodSrc;

    private Long periodoutlineId;

    private int periodyear;

    /**
     * True when the current period has no previous period in its outline, so there is no in-year
     * closed period to start from.
     */
    protected boolean yearFirstPeriod;

    /**
     * Null in the first period of a year; preClosedPeriods relies on this.
     */
    private Pair<Long, String> prePeriod;

    private Long lastPeriodoutlineId;

    /**
     * Last period of the previous year's outline; may be null, in which case no last-year closed
     * period is assigned.
     */
    private Pair<Long, String> lastYearLastPeriod;

    /**
     * One bean per organisation, keyed by organisation number; filled by initOrgInfo.
     */
    private Map<String, BalanceComputeOrgBean> orgInfos;

    /**
     * The caller's filter collection; initFilters appends entries to it, and initOrgInfo rewrites
     * those entries for each organisation.
     */
    private DynamicObjectCollection filters;

    private FilterEntityKey filtersEntityKey;

    /**
     * Shared entity entry whose value is overwritten with each organisation number in turn.
     */
    private DynamicObject filterEntity;

    /**
     * Shared period entry whose operator and value change between the current period and the
     * opening-balance periods.
     */
    private DynamicObject filterPeriod;

    private DynamicObject filterPeriodtype;

    protected DynamicObject plan;

    /**
     * Log record id per organisation number; attached to the beans and used by stopCompute.
     */
    private Map<String, Long> logIds;

    /**
     * Organisations reported finished through commitComputeOrg; a synchronized set, so concurrent
     * adds do not race.
     */
    private Set<String> computeOrgs;

    /**
     * Dimension columns used in select lists, row metadata and group-by; fperiodtype is dropped
     * when period-type checking is off.
     */
    protected List<String> fields_balance_dims;

    /**
     * Cached ClickHouse link record, loaded lazily by getClickHouseLink.
     */
    protected DynamicObject clickHouseLink;

    protected boolean isClickHouse;

    protected String link;

    /**
     * True when vouchers are on ClickHouse and the data-warehouse route is itself ClickHouse; the
     * route then replaces the link.
     */
    protected boolean isSelfCk;

    /**
     * 是否按期间类型过滤
     */
    private boolean checkPeriod;

    /**
     * 是否按组织自身计算
     */
    private boolean selfOrg;


    /**
     * Written into the output section's type when that output is numbered voucher_data_output.
     */
    private OutputTypeEnum outputType = OutputTypeEnum.BALANCE;

    private String balanceTableName;

    /**
     * Defaults to true but is always overwritten from the context when one is given.
     */
    private boolean deleteData = true;

    /**
     * 科目维度模型ID，为0不计算
     */
    private long accountTableId;


    /**
     * 方案是否另存为
     **/
    private boolean saveAs;


    private String taskId;

    public boolean isCheckPeriod() {
        return checkPeriod;
    }

    public boolean isSelfOrg() {
        return selfOrg;
    }

    protected BalanceComputeContext context;

    /**
     * With a null context no field is set and init does not run. Otherwise the context's settings
     * are copied before init, because init and its helpers read selfOrg, checkPeriod, plan,
     * balanceTableName and the other copied values.
     */
    protected BalanceComputeService(BalanceComputeContext context) {
        if (null != context) {
            this.context = context;
            this.progress = context.getProgress();
            this.checkPeriod = context.isCheckPeriod();
            this.selfOrg = context.isSelfOrg();
            this.balanceTableName = context.getBalanceTableName();
            this.deleteData = context.isDeleteData();
            this.accountTableId = context.getAccountTableId();
            this.plan = context.getPlan();
            // Missing plan means not saved-as.
            this.saveAs = null != this.plan ? this.plan.getBoolean("saveas") : false;
            this.taskId = context.getTaskId();
            this.init(context.getPeriodtype(), context.getPeriod(), context.getPeriodSrc(), context.getOrgIdNumbers(),
                    context.getFilters(), context.getFiltersEntityKey());
        }

    }

    public Map<String, BalanceComputeOrgBean> getOrgInfos() {
        return orgInfos;
    }

    /**
     * The order matters. The link is resolved first because each bean stores it. initPeriod must
     * precede initFilters, since the period-type entry uses the period type number. initFilters
     * must precede initOrgInfo, which rewrites the filter entries. initLog needs the finished
     * orgInfos.
     */
    public final void init(DynamicObject periodtype, DynamicObject period, DynamicObject periodSrc,
                           Map<Long, String> orgIdNumbers, DynamicObjectCollection filters, FilterEntityKey filtersEntityKey) {
        initContext();
        initCkLink();
        initPeriod(periodtype, period, periodSrc);
        initFilters(filters, filtersEntityKey);
        initOrgInfo(orgIdNumbers);
        this.initLog();
    }

    /**
     * Picks the data source. Example: if both the voucher preset and its link are ClickHouse, the
     * voucher link is kept and isClickHouse is set. Otherwise the number of the configured link is
     * used, falling back to the self link.
     */
    protected void initCkLink() {
        this.link = EPDMConstant.getDatabaseLink(DataModelPresetEnum.T_EPM_VOUCHER.getId());
        boolean voucherCK = EPDMConstant.isClickHouseByPreset(DataModelPresetEnum.T_EPM_VOUCHER.getId());
        if (voucherCK && EPDMConstant.isClickHouse(link)) {
            this.isClickHouse = true;
            this.clickHouseLink = this.getClickHouseLink();
        } else {
            // Non-ClickHouse fallback: prefer the configured link and use the self link only when
            // that yields no number.
            DynamicObject cfg = EPDMConstant.getLink(null, false, false);
            this.link = null != cfg ? cfg.getString("number") : null;
            if (StringUtils.isEmpty(this.link)) {
                cfg = EPDMConstant.getSelfLink(false);
                this.link = null != cfg ? cfg.getString("number") : null;
            }
        }
        // Checked after the branch above and overrides it: a ClickHouse warehouse route forces
        // ClickHouse on and replaces the link with the route.
        this.isSelfCk = voucherCK && (EpbsDataSourceFactory.isClickhouse(EPDMConstant.getDWRoute()));
        if (this.isSelfCk) {
            this.isClickHouse = true;
            this.link = EPDMConstant.getDWRoute();
        }
    }

    /**
     * Empty hook run first in init, before any state is built.
     */
    public void initContext() {

    }

    /**
     * period must not be null, and neither must periodtype, because their fields are read
     * unconditionally. The real period type id is still used for the last-year outline even when
     * period-type filtering is off.
     */
    public void initPeriod(DynamicObject periodtype, DynamicObject period, DynamicObject periodSrc) {
        this.periodtype = this.buildPair(periodtype);
        if (!this.isCheckPeriod()) {
            this.periodtype = Pair.onePair(0L, "");
        }
        this.period = this.buildPair(period);
        this.periodoutlineId = period.getLong("periodoutline.id");
        this.periodyear = period.getInt("periodyear");
        if (null != periodSrc) {
            this.periodSrc = this.buildPair(periodSrc);
        } else {
            this.periodSrc = Pair.onePair(null, null);
        }
        // 上期，当年首期时为空
        this.prePeriod = PeriodHelper.get().getPrePeriodId(this.periodoutlineId, this.period.p2);
        this.yearFirstPeriod = null == this.prePeriod;
        // Uses the periodtype argument, not the field, so disabling period-type checking does not
        // affect finding last year's outline.
        this.lastPeriodoutlineId = PeriodHelper.get().getLastPeriodoutlineId(periodtype.getLong("id"), this.periodyear);
        // 上年末期
        this.lastYearLastPeriod = PeriodHelper.get().getLastPeriodId(this.lastPeriodoutlineId);

    }

    /**
     * Pairs the record's id with its number.
     */
    private Pair<Long, String> buildPair(DynamicObject dyn) {
        return Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
    }

    /**
     * Creates one log record per bean. The plan id is 0 when there is no plan. Each bean then
     * receives the log id stored under its organisation number.
     */
    private void initLog() {
        long planId = null != this.plan ? this.plan.getLong("id") : 0L;
        this.logIds = BalanceComputeLogHelper.initLog(this.orgInfos.values(), this.periodtype.p1, this.periodoutlineId,
                this.period.p1, this.progress, planId);
        if (MapUtils.isNotEmpty(this.logIds) && MapUtils.isNotEmpty(this.orgInfos)) {
            for (Map.Entry<String, BalanceComputeOrgBean> entry : this.orgInfos.entrySet()) {
                entry.getValue().setLogId(this.logIds.get(entry.getKey()));
            }
        }

    }

    /**
     * Appends period and entity entries, plus a period-type entry when checking is on. Their
     * values are filled in per organisation by initOrgInfo, so every call appends a fresh set. It
     * also initialises the dimension list that initOrgInfo reads.
     */
    public void initFilters(DynamicObjectCollection filters, FilterEntityKey filtersEntityKey) {
        this.filters = filters;
        this.filtersEntityKey = filtersEntityKey;
        this.filterPeriod = this.getFilterEntry("fperiod", "");
        this.filters.add(this.filterPeriod);

        // The entity field name comes from an overridable method, so subclasses can filter on
        // another column.
        this.filterEntity = this.getFilterEntry(this.getField_Entity(), "");
        this.filters.add(this.filterEntity);

        if (this.isCheckPeriod()) {
            this.filterPeriodtype = this.getFilterEntry("fperiodtype", this.periodtype.p2);
            this.filters.add(this.filterPeriodtype);
        }

        this.initBalanceDims();
    }

    protected String getField_Entity() {
        return "fentity";
    }

    /**
     * Removes fperiodtype when period-type checking is off, so it appears in no select list or
     * group-by.
     */
    protected List<String> initBalanceDims() {
        this.fields_balance_dims = BalanceComputeHelper.getDimFields();
        if (!this.isCheckPeriod()) {
            this.fields_balance_dims.remove("fperiodtype");
        }
        return this.fields_balance_dims;
    }

    /**
     * Example: one period "P03" gives "=" and "P03"; two periods ["P01","P02"] give "in" and
     * "P01,P02".
     */
    private void setFilterPeriod(List<String> periods) {
        this.filterPeriod.set(this.filtersEntityKey.getCompare(), periods.size() == 1 ? "=" : "in");
        this.filterPeriod.set(this.filtersEntityKey.getValue(), String.join(",", periods));
    }

    /**
     * Every generated entry starts as an equality on a varchar value, joined to the others with
     * "and".
     */
    private DynamicObject getFilterEntry(String field, String value) {
        DynamicObject entry = new DynamicObject(this.filters.getDynamicObjectType());
        entry.set(this.filtersEntityKey.getField(), field);
        entry.set(this.filtersEntityKey.getCompare(), "=");
        entry.set(this.filtersEntityKey.getValue(), value);
        entry.set(this.filtersEntityKey.getLink(), "and");
        entry.set(this.filtersEntityKey.getValueType(), "varchar");
        return entry;
    }

    /**
     * For each organisation, the shared entity and period entries are pointed at that organisation
     * before where clauses are rendered. Each bean therefore captures its own SQL. Example: for
     * organisations A and B, A's voucher where is rendered with entity A and the current period,
     * then the same entries are rewritten for B. Batch numbers are generated up front, one per
     * organisation, in iteration order.
     */
    public void initOrgInfo(Map<Long, String> orgIdNumbers) {
        Map<String, BalanceComputeOrgBean> orgInfos = new HashMap(orgIdNumbers.size());
        Set<String> initPeriodOrgs = this.initPeriodOrgs(orgIdNumbers);
        Map<Long, List<Pair<Long, String>>> preClosedPeriods = this.preClosedPeriods(orgIdNumbers);
        Map<Long, List<Pair<Long, String>>> lastYearLastClosedPeriods = this.lastYearLastClosedPeriods(orgIdNumbers);
        Map<Long, String> orgBaseCurrency = this.orgBaseCurrency(orgIdNumbers);
        Set<String> allBalanceDims = new HashSet(this.fields_balance_dims);
        long[] batchnos = ID.genLongIds(orgIdNumbers.size());
        int i = 0;
        for (Map.Entry<Long, String> entry : orgIdNumbers.entrySet()) {
            // The organisation id is kept only in self-organisation mode; otherwise it is 0.
            BalanceComputeOrgBean bean = new BalanceComputeOrgBean(this.selfOrg ? entry.getKey() : 0L, entry.getValue(),
                    initPeriodOrgs.contains(entry.getValue()));
            List<Pair<Long, String>> preClosedPeriod = preClosedPeriods.get(entry.getKey());
            if (CollectionUtils.isNotEmpty(preClosedPeriod)) {
                // Takes the first closed period, in list order, whose id is below the current
                // period's id.
                Optional<Pair<Long, String>> preClosedPeriodNumber = preClosedPeriod.stream()
                        .filter(e -> ((Long) e.p1) < ((Long) this.period.p1)).findFirst();
                bean.setPreClosed(preClosedPeriodNumber.isPresent() ? preClosedPeriodNumber.get().p2 : null);
            }
            List<Pair<Long, String>> lastYearLastClosedPeriod = lastYearLastClosedPeriods.get(entry.getKey());
            if (CollectionUtils.isNotEmpty(lastYearLastClosedPeriod)) {
                // Uses the first returned closed period of last year.
                bean.setLastYearLastClosed(lastYearLastClosedPeriod.get(0).p2);
            }

            // Voucher where for this organisation, restricted to the current period only.
            this.filterEntity.set(this.filtersEntityKey.getValue(), entry.getValue());
            this.setFilterPeriod(Lists.newArrayList(new String[]{this.period.p2}));
            bean.setVoucherWhere(
                    EtlDataViewHelper.getWhereFromFilterEntity(this.filters, this.filtersEntityKey));

            // Current-period balance where, built from the filters limited to the balance
            // dimensions. deleteData and sumBalanceByAccount use it.
            bean.setBalanceWhereCurPeriod(EtlDataViewHelper.getWhereFromFilterEntity(
                    BalanceComputeHelper.buildBalanceFilters(this.filters, this.filtersEntityKey.getField(), allBalanceDims),
                    this.filtersEntityKey));

            // Periods that supply opening balances; the hook may modify the list. When the list is
            // empty, balanceWhere stays unset, and computeApi then uses vouchers only for a
            // non-initial period.
            List<String> periods = bean.getPeriods(this.period.p2, this.periodSrc.p2);
            this.customBalanceWherePeriods(periods);
            this.setFilterPeriod(periods);
            if (CollectionUtils.isNotEmpty(periods)) {
                bean.setBalanceWhere(EtlDataViewHelper.getWhereFromFilterEntity(
                        BalanceComputeHelper.buildBalanceFilters(this.filters, this.filtersEntityKey.getField(), allBalanceDims),
                        this.filtersEntityKey));
            }
            bean.setBatchno(batchnos[i]);
            i++;
            bean.setBasecurrency(orgBaseCurrency.get(entry.getKey()));
            bean.setPeriodSrc((String) this.periodSrc.p2);
            bean.setBalanceDims(this.fields_balance_dims);
            bean.setBiztype(getBiztype().getCode());
            bean.setBalanceTableName(this.balanceTableName);
            bean.setDeleteData(this.deleteData);
            bean.setLink(this.link);
            bean.setAccountTableId(this.accountTableId);
            bean.setClickHouse(this.isClickHouse);
            bean.setSelfCk(this.isSelfCk);
            bean.setSaveAs(this.saveAs);
            bean.setPeriod(this.period.p2);
            bean.setYearFirstPeriod(this.yearFirstPeriod);
            bean.setTaskId(this.taskId);
            this.customParams(bean);
            orgInfos.put(entry.getValue(), bean);
        }
        this.orgInfos = orgInfos;
        // The finished-organisation set is recreated empty whenever organisations are initialised.
        this.computeOrgs = Collections.synchronizedSet(new HashSet(orgIdNumbers.size()));
    }

    /**
     * Returns organisation numbers (not ids) that are in their initial period; initOrgInfo checks
     * membership by number.
     */
    protected Set<String> initPeriodOrgs(Map<Long, String> orgIdNumbers) {
        Set<String> initPeriodOrgs = BalanceInitPeriodHelper.queryInitPeriodEntity(this.period.p2, this.periodtype.p2,
                orgIdNumbers.values());
        return initPeriodOrgs;
    }

    /**
     * With both period-type checking and self-organisation on, the closed periods of the current
     * outline are queried per organisation. Otherwise every organisation gets the previous period,
     * or nothing in the year's first period.
     */
    protected Map<Long, List<Pair<Long, String>>> preClosedPeriods(Map<Long, String> orgIdNumbers) {
        if (this.isCheckPeriod() && this.isSelfOrg()) {
            Map<Long, List<Pair<Long, String>>> preClosedPeriods = PeriodHelper.get()
                    .queryYearClosedPeriods(this.periodoutlineId, orgIdNumbers.keySet());
            return preClosedPeriods;
        }
        return this.yearFirstPeriod ? Collections.emptyMap() : buildOrgPeriodMap(orgIdNumbers, this.prePeriod);
    }

    /**
     * Same choice for last year: per-organisation closed periods from last year's outline, or last
     * year's final period for all, or nothing when there is none.
     */
    protected Map<Long, List<Pair<Long, String>>> lastYearLastClosedPeriods(Map<Long, String> orgIdNumbers) {
        if (this.isCheckPeriod() && this.isSelfOrg()) {
            Map<Long, List<Pair<Long, String>>> lastYearLastClosedPeriods = PeriodHelper.get()
                    .queryYearClosedPeriods(this.lastPeriodoutlineId, orgIdNumbers.keySet());
            return lastYearLastClosedPeriods;
        }
        return null == this.lastYearLastPeriod ? Collections.emptyMap()
                : buildOrgPeriodMap(orgIdNumbers, this.lastYearLastPeriod);
    }

    /**
     * Base currencies are only looked up per organisation in self-organisation mode; otherwise
     * beans get a null currency.
     */
    protected Map<Long, String> orgBaseCurrency(Map<Long, String> orgIdNumbers) {
        if (!this.isSelfOrg()) {
            return Collections.emptyMap();
        }
        Map<Long, String> orgBaseCurrency = AccountOrgHelper.get().queryBaseCurrency(orgIdNumbers.keySet());
        return orgBaseCurrency;
    }

    /**
     * Hook that may edit the opening-balance period list before it is written into the period
     * filter.
     */
    protected void customBalanceWherePeriods(List<String> periods) {
    }

    protected ComputeBizType getBiztype() {
        return ComputeBizType.COMMON;
    }

    /**
     * Returns json unchanged when the name is empty or json is null. Otherwise every occurrence of
     * the default table name is swapped for the given name.
     */
    protected String replaceBalanceTableName(String json, String balanceTableName) {
        return StringUtils.isEmpty(balanceTableName) || null == json ? json
                : json.replaceAll("t_epm_balance", balanceTableName);
    }

    /**
     * Written as func into the second transfer when that transfer is numbered voucher_data_map.
     */
    protected MapFuncTypeEnum getMapFuncType() {
        return MapFuncTypeEnum.BALANCE;
    }

    protected int getCacheJobPartitions() {
        return BalanceComputeHelper.getCachePartition();
    }

    /**
     * Maps every organisation id to a one-element list holding the same period pair.
     */
    private Map<Long, List<Pair<Long, String>>> buildOrgPeriodMap(Map<Long, String> orgIdNumbers,
                                                                  Pair<Long, String> period) {
        return orgIdNumbers.entrySet().stream()
                .collect(Collectors.toMap(e -> (Long) e.getKey(), e -> Collections.singletonList(period)));
    }

    /**
     * Environment values submitted with the job; the batch number is sent as a string, and
     * partitions match those used by buildCacheJobPartition.
     */
    protected Map<String, Object> getFuncEnv(BalanceComputeOrgBean orgBean) {
        Map<String, Object> funcEnv = new HashMap(10);
        funcEnv.put("dims", JSONUtils.toString(orgBean.getBalanceDims()));
        funcEnv.put("fbatchno", IDUtils.toString(orgBean.getBatchno()));
        funcEnv.put("isYearFirstPeriod", orgBean.isYearFirstPeriod());
        funcEnv.put("periodNum", orgBean.getPeriod());
        funcEnv.put("isInitPeriod", orgBean.isInitPeriod());
        funcEnv.put("lastYearLastClosed", orgBean.getLastYearLastClosed());
        funcEnv.put("preClosed", orgBean.getPreClosed());
        funcEnv.put("periodSrcNum", orgBean.getPeriodSrc());
        funcEnv.put("fbasecurrency", orgBean.getBasecurrency());
        funcEnv.put("partitions", this.getCacheJobPartitions());
        return funcEnv;
    }

    /**
     * Ignored before initOrgInfo has created the set.
     */
    public void commitComputeOrg(String orgNumber) {
        if (null != computeOrgs) {
            this.computeOrgs.add(orgNumber);
        }
    }

    /**
     * Marks every log whose organisation was not committed. Example: logs for A, B and C with only
     * A committed cause B's and C's log ids to be passed to the stop update.
     */
    public void stopCompute() {
        List<Long> cancelLogIds = this.logIds.entrySet().stream().filter(e -> !this.computeOrgs.contains(e.getKey()))
                .map(e -> e.getValue()).collect(Collectors.toList());
        BalanceComputeHelper.updateLogByStop(cancelLogIds);
    }

    /**
     * Returns null when the task is already stopped. Otherwise compute runs under the helper's
     * per-organisation lock. A KDBizException from the lock step writes status E and returns a 500
     * response; failures inside compute are handled by compute itself.
     */
    public Object computeByLock(BalanceComputeOrgBean orgBean) {
        if (BalanceComputeHelper.checkTaskStop(orgBean)) {
            return null;
        }
        try {
            return BalanceComputeHelper.balanceOrgLock(orgBean, _orgBean -> compute(_orgBean));
        } catch (KDBizException e) {
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(new Long[]{orgBean.getLogId()}),
                    ComputeStatus.E, null, e.getMessage(), 0L, orgBean);
            return new EPDMComputeResponse(500, e.getMessage());
        }
    }

    /**
     * Steps: mark the log B, submit the jobs, record C or D, delete rows, and sum by account when
     * both statuses are C. Then write the final status. With deleteData off, delStatus stays null
     * and isSuccess rejects it, so account summing is skipped. The status cache is rewritten with
     * B between steps and receives the final status only at the end.
     */
    public Object compute(BalanceComputeOrgBean orgBean) {
        Long logId = orgBean.getLogId();
        EPDMComputeResponse response;
        StringBuilder errInfo = new StringBuilder();
        ComputeStatus status = null;
        ComputeStatus delStatus = null;
        try {
            setLogStatusCache(logId, ComputeStatus.B);
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(new Long[]{logId}), ComputeStatus.B, null, null,
                    null);
            response = this.computeApi(orgBean);
            if (null != response && response.isSuccess()) {
                status = ComputeStatus.C;
            } else {
                status = ComputeStatus.D;
                errInfo.append(null != response ? response.getMessage() : "").append('\n');
            }
            setLogStatusCache(logId, ComputeStatus.B);
            // 删除之前数据
            if (orgBean.isDeleteData()) {
                // Passes the job status so that success removes other batches' current-period rows
                // and failure removes this batch's rows.
                Optional<String> delResult = this.deleteData(orgBean, status);
                delStatus = !delResult.isPresent() ? ComputeStatus.C : ComputeStatus.D;
                if (delResult.isPresent()) {
                    errInfo.append(delResult.get()).append('\n');
                }
            }

            setLogStatusCache(logId, ComputeStatus.B);
            // The reference lets customBusiness replace a C status with F when account summing
            // fails.
            AtomicReference<ComputeStatus> statusRef = new AtomicReference<>();
            statusRef.set(status);
            if (this.isSuccess(status) && this.isSuccess(delStatus)) {
                // 计算数据
                this.customBusiness(orgBean, statusRef, errInfo);
                status = statusRef.get();
            }

            setLogStatusCache(logId, status);
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(new Long[]{logId}), status, delStatus,
                    errInfo.toString(), 0L, orgBean);
        } catch (Exception e) {
            log.error(String.format("balance_compute error(period=%s,org=%s):", orgBean.getPeriod(), orgBean.getOrgNumber()), e);
            response = new EPDMComputeResponse(500, e.getMessage());
            setLogStatusCache(logId, ComputeStatus.D);
            errInfo.append(e.getMessage()).append('\n');
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(new Long[]{logId}), ComputeStatus.D, delStatus,
                    errInfo.toString(), 0L, orgBean);
        }
        return response;
    }

    /**
     * Example with batch number 42: on success, "<current-period where> and fbatchno<>?" with 42
     * deletes this organisation's current-period rows from earlier batches. On failure, " where
     * fbatchno=?" deletes only rows written under 42. Errors are returned as a message instead of
     * being thrown, and the clause and elapsed time are stored on the bean.
     */
    public Optional<String> deleteData(BalanceComputeOrgBean orgBean, ComputeStatus status) {
        String batchno = IDUtils.toString(orgBean.getBatchno());
        String voucherWhere = orgBean.getBalanceWhereCurPeriod();
        boolean isSuccess = this.isSuccess(status);
        String whereSql = "";
        // 成功时删除旧批次数据，失败时删除本批次数据
        Object[] params = new Object[]{batchno};
        if (isSuccess) {
            whereSql = voucherWhere + " and fbatchno<>?";
        } else {
            whereSql = " where fbatchno=?";
        }
        orgBean.setDelBalanceWhere(whereSql);
        long startDel = System.currentTimeMillis();
        try {
            EPDMDBService.getBalance()
                    .executeDelete(this.replaceBalanceTableName(delSqlBalance, orgBean.getBalanceTableName()) + whereSql, params);
            log.info(String.format("deleteData success：%s", whereSql));
        } catch (Exception e) {
            // Inlines the parameters for the message, e.g. " where fbatchno=?" becomes " where
            // fbatchno=42".
            whereSql = String.format(whereSql.replaceAll("\\?", "%s"), params);
            Optional<String> errMsg = Optional
                    .of(String.format("deleteData error：%s", whereSql));
            log.error(errMsg.get(), e);
            return errMsg;
        } finally {
            orgBean.setDelBalanceTime(System.currentTimeMillis() - startDel);
        }
        return Optional.empty();
    }

    /**
     * Re-runs only the delete step for a logged computation. The bean is rebuilt from the log's
     * submitinfo JSON, and the job status is read back from the log so the same success or failure
     * rule applies. Only the delete status and error info are updated.
     */
    public void deleteDataRetry(Long logId) {
        if (IDUtils.isNull(logId)) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "epml_balance_computelog");
        BalanceComputeOrgBean orgBean = (BalanceComputeOrgBean) JSONUtils.parse(log.getString("submitinfo"),
                BalanceComputeOrgBean.class);
        if (orgBean.isDeleteData()) {
            StringBuilder errInfo = new StringBuilder(log.getString("errorinfo"));
            ComputeStatus status = ComputeStatus.getByCode(log.getString("status"));
            ComputeStatus delStatus = ComputeStatus.B;
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(new Long[]{logId}), null, delStatus, null, null, null);
            Optional<String> delResult = this.deleteData(orgBean, status);
            delStatus = !delResult.isPresent() ? ComputeStatus.C : ComputeStatus.D;
            if (delResult.isPresent()) {
                errInfo.append(delResult.get()).append('\n');
            }
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(new Long[]{logId}), null, delStatus,
                    errInfo.toString(), null, orgBean);
        }
    }

    /**
     * Three cases. An initial period gets one voucher job that unions in stored initial balances.
     * Other periods with opening-balance periods get a cache job over earlier balance rows plus a
     * voucher job that unions in zero rows. Everything else gets a single voucher job with no
     * union.
     */
    public EPDMComputeResponse computeApi(BalanceComputeOrgBean orgBean) {
        String json_1 = null;
        String json_2 = null;
        String balanceWhere = orgBean.getBalanceWhere();
        if (orgBean.isInitPeriod()) {
            json_1 = buildJobJson(getComputeJobJson(orgBean), orgBean.getVoucherWhere(), orgBean);
            json_1 = json_1.replace(sqlUnionBalanceKey,
                    replaceSqlSelectFieldsDims(
                            sqlUnionBalance.replace(sqlWhereKey_balance, getCKFinal(orgBean.isClickHouse()) + balanceWhere),
                            orgBean.getBalanceDims()));
        } else if (StringUtils.isNotEmpty(balanceWhere)) {
            // 生成期初缓存数据json
            json_1 = buildJobJson(this.getComputeCacheJobJson(), balanceWhere, orgBean);
            // 期初跟本期一次
            json_2 = buildJobJson(getComputeJobJson(orgBean), orgBean.getVoucherWhere(), orgBean);
            // ck 把fperiod指定本期，其他还是sqlSelectFields_dims
            List<String> fields_balance_dims_period = new ArrayList(orgBean.getBalanceDims());
            // fperiod must be among the dimensions, since set at index -1 throws. Example: dims
            // [faccount, fperiod, fentity] with period "P03" become "faccount,'P03' as
            // fperiod,fentity".
            fields_balance_dims_period.set(fields_balance_dims_period.indexOf("fperiod"),
                    new StringBuilder().append('\'').append(orgBean.getPeriod()).append("' as ")
                            .append("fperiod").toString());
            String unionSqlPeriod = this.replaceSqlSelectFieldsDims(this.getSqlUnionBalance_period(),
                    fields_balance_dims_period);
            unionSqlPeriod = unionSqlPeriod.replace(sqlWhereKey_balance,
                    getCKFinal(orgBean.isClickHouse()) + balanceWhere);
            json_2 = json_2.replace(sqlUnionBalanceKey, unionSqlPeriod);
        } else {
            json_1 = buildJobJson(this.getComputeJobJson(orgBean), orgBean.getVoucherWhere(), orgBean);
            json_1 = json_1.replace(sqlUnionBalanceKey, "");
        }
        return this.computeApi(orgBean, json_1, json_2);
    }

    protected String getComputeCacheJobJson() {
        return computeCacheJobJson;
    }

    /**
     * The first job creates the task; its id is reused for the second job. The job numbers are
     * linked in creation order and submitted together with the function environment. If the first
     * create returns null, the task id stays null, and the second job and the submit use it as is.
     */
    public EPDMComputeResponse computeApi(BalanceComputeOrgBean orgBean, String json_1, String json_2) {
        json_1 = this.replaceBalanceTableName(json_1, orgBean.getBalanceTableName());
        json_2 = this.replaceBalanceTableName(json_2, orgBean.getBalanceTableName());
        Long taskId = null;
        List<String> jobNumbers = new ArrayList();
        EPDMComputeRequest request = new EPDMComputeRequest(json_1, JobTypeEnum.QUERY.name(), taskId,
                AppTypeEnum.EPML.getAppNum());
        // 保存第一个任务
        EPDMComputeResponse response = JobServiceHelper.get().create(request);
        if (null != response) {
            taskId = response.getTaskId();
            jobNumbers.add(response.getJobNumber());
        }
        // 有期初
        if (StringUtils.isNotEmpty(json_2)) {
            request.setTaskId(taskId);
            request.setJson(json_2);
            response = JobServiceHelper.get().create(request);
            if (null != response) {
                jobNumbers.add(response.getJobNumber());
            }
        }

        orgBean.setDbeTaskId(taskId);
        Map<String, Object> params = Collections.singletonMap(JobServiceHelper.FUNC_ENV, getFuncEnv(orgBean));
        response = JobServiceHelper.get().submit(taskId, JobServiceHelper.get().buildLinkTrees(jobNumbers),
                JobServiceHelper.get().getEnvParams(params));
        return response;
    }


    /**
     * Hook returning the voucher job template; subclasses can pick one per bean.
     */
    protected String getComputeJobJson(BalanceComputeOrgBean orgBean) {
        return computeJobJson;
    }

    /**
     * 子类需要替换 fperiod 期间，其他不变
     */
    protected String getSqlUnionBalance_period() {
        return sqlUnionBalance_period;
    }

    /**
     * Plain text replacement of the dimension token with the comma-joined fields.
     */
    protected String replaceSqlSelectFieldsDims(String json, List<String> fields) {
        return json.replace(sqlSelectFields_dims, String.join(",", fields));
    }

    /**
     * The template must contain config, input.rowMeta, input.sources[0].params, outputs[0] and
     * transfers[0] with rowMeta and express. Each dimension is appended as a StringType column to
     * the input, output, and first three transfers' row metadata, and to transfer 0's group-by
     * when present.
     */
    protected String buildJobJson(String jobJson, String customWhere, BalanceComputeOrgBean orgBean) {
        String json = jobJson.replace(sqlWhereKey, getCKFinal(orgBean.isClickHouse()) + customWhere);
        // 设置维度
        json = this.replaceSqlSelectFieldsDims(json, orgBean.getBalanceDims());
        JSONObject jsonObject = JSON.parseObject(json);
        this.buildConfig(jsonObject);
        JSONArray input_rowMeta = jsonObject.getJSONObject("input").getJSONArray("rowMeta");
        input_rowMeta.addAll(this.getRowMetaDims(orgBean.getBalanceDims()));
        JSONArray input_source = jsonObject.getJSONObject("input").getJSONArray("sources");
        this.setConfigByClickhouse(input_source.getJSONObject(0), orgBean);
        JSONObject outputs = jsonObject.getJSONArray("outputs").getJSONObject(0);
        outputs.put("link", orgBean.getLink());
        // Only the voucher output gets its type from outputType.
        if ("voucher_data_output".equals(outputs.getString("number"))) {
            outputs.put("type", this.outputType.name());
        }
        JSONArray outputs_rowMeta = outputs.getJSONArray("rowMeta");
        if (CollectionUtils.isNotEmpty(outputs_rowMeta)) {
            outputs_rowMeta.addAll(this.getRowMetaDims(orgBean.getBalanceDims()));
        }
        JSONArray transfers = jsonObject.getJSONArray("transfers");
        JSONObject transfers_0 = transfers.getJSONObject(0);
        JSONArray transfers_0_rowMeta = transfers_0.getJSONArray("rowMeta");
        transfers_0_rowMeta.addAll(this.getRowMetaDims(orgBean.getBalanceDims()));
        JSONArray groupby = transfers_0.getJSONObject("express").getJSONArray("groupby");
        if (null != groupby) {
            groupby.addAll(orgBean.getBalanceDims());
        }

        // The second and third transfers are optional in the template and are extended only when
        // present.
        if (transfers.size() > 1) {
            JSONArray transfers_1_rowMeta = transfers.getJSONObject(1).getJSONArray("rowMeta");
            transfers_1_rowMeta.addAll(this.getRowMetaDims(orgBean.getBalanceDims()));
            if ("voucher_data_map".equals(transfers.getJSONObject(1).getString("number"))) {
                transfers.getJSONObject(1).put("func", this.getMapFuncType().name());
            }
        }
        if (transfers.size() > 2) {
            JSONArray transfers_2_rowMeta = transfers.getJSONObject(2).getJSONArray("rowMeta");
            transfers_2_rowMeta.addAll(this.getRowMetaDims(orgBean.getBalanceDims()));
        }
        // Partitioning runs last, so the copied transfers and outputs already carry the dimension
        // columns.
        this.buildCacheJobPartition(orgBean, jsonObject);
        return JSON.toJSONString(jsonObject);
    }

    /**
     * 按科目分区
     */
    protected void buildCacheJobPartition(BalanceComputeOrgBean orgBean, JSONObject jsonObject) {
        JSONArray transfers = jsonObject.getJSONArray("transfers");
        JSONObject transfers_0 = transfers.getJSONObject(0);
        JSONArray outputs = jsonObject.getJSONArray("outputs");
        JSONObject outputs_0 = outputs.getJSONObject(0);
        if ("PARTITION".equals(transfers_0.getString("func")) && "balance_data_filter".equals(transfers_0.getString(
                "number"))) {
            int partitions = this.getCacheJobPartitions();
            jsonObject.getJSONObject("config").put("partitions", partitions);
            int index = 0;
            // The snapshot is taken after index 0 is applied; each copy's names and index are then
            // overwritten, so nothing from index 0 remains.
            this.buildPartitionByAccount(transfers_0, outputs_0, partitions, index++);
            String transferJson = JSON.toJSONString(transfers_0);
            String outputJson = JSON.toJSONString(outputs_0);
            while (index < partitions) {
                transfers_0 = JSON.parseObject(transferJson);
                outputs_0 = JSON.parseObject(outputJson);
                this.buildPartitionByAccount(transfers_0, outputs_0, partitions, index++);
                transfers.add(transfers_0);
                outputs.add(outputs_0);
            }
        }
    }

    /**
     * Names get the index suffix, each output's parent is its own filter, and the first express
     * parameter partitions by faccount.
     */
    protected void buildPartitionByAccount(JSONObject transfers_0, JSONObject outputs_0, int partitions, int index) {
        String trans_number = "balance_data_filter_";
        String output_number = "balance_data_output_";
        transfers_0.put("number", trans_number + index);
        transfers_0.put("longnumber", trans_number + index);
        outputs_0.put("parent", trans_number + index);
        outputs_0.put("number", output_number + index);
        JSONObject express = transfers_0.getJSONObject("express");
        express.put("partitions", partitions);
        express.put("index", index);
        JSONObject params = express.getJSONArray("params").getJSONObject(0);
        params.put("field", "faccount");
        params.put("value", "faccount");
    }


    /**
     * Builds a new array on each call, so each template section gets its own column objects.
     */
    protected JSONArray getRowMetaDims(List<String> balanceDims) {
        JSONArray rowMetaDims = new JSONArray();
        for (String fields_balance_dim : balanceDims) {
            JSONObject dimObj = new JSONObject();
            dimObj.put("alias", fields_balance_dim);
            dimObj.put("name", fields_balance_dim);
            dimObj.put("type", "StringType");
            rowMetaDims.add(dimObj);
        }
        return rowMetaDims;
    }

    /**
     * A ClickHouse link record is fetched only for external ClickHouse; warehouse-route ClickHouse
     * needs none.
     */
    protected void setConfigByClickhouse(JSONObject sources, BalanceComputeOrgBean orgBean) {
        DynamicObject cklink = !orgBean.isSelfCk() && orgBean.isClickHouse() ? this.getClickHouseLink() : null;
        this.setConfigByClickhouse(sources, orgBean.isClickHouse(), cklink, orgBean.isSelfCk(), orgBean.getLink());
    }

    /**
     * Each source gets a newly generated number, reused as its algoKey. The warehouse route goes
     * into params; external ClickHouse gets a jdbc config; other sources keep their template
     * settings.
     */
    protected void setConfigByClickhouse(JSONObject sources, boolean isClickHouse, DynamicObject clickHouseLink,
                                         boolean isSelfCk, String link) {
        String sourceNumber = ID.genStringId();
        sources.put("number", sourceNumber);
        sources.getJSONObject("params").put("algoKey", sourceNumber);
        if (isSelfCk) {
            sources.getJSONObject("params").put("route", link);
        } else if (isClickHouse) {
            this.setConfigByClickhouse(sources, clickHouseLink);
        }
    }

    /**
     * Copies host, port, database, user and password from the link record into a jdbc config. A
     * null link leaves the source unchanged.
     */
    private void setConfigByClickhouse(JSONObject sources, DynamicObject clickHouseLink) {
        if (null == clickHouseLink) {
            return;
        }
        JSONObject config = new JSONObject();
        config.put("dbType", DBTypeEnum.KD_CLICKHOUSE.name());
        config.put("host", clickHouseLink.getString("server_ip"));
        config.put("port", clickHouseLink.getString("server_port"));
        config.put("database", clickHouseLink.getString("sql_database"));
        config.put("username", clickHouseLink.getString("user"));
        config.put("passwd", clickHouseLink.getString("newpwd"));
        sources.put("config", config);
        sources.put("type", "jdbc");
    }

    /**
     * Parallelism is set only on templates titled BalanceComputeJob.
     */
    protected void buildConfig(JSONObject jsonObject) {
        JSONObject config = jsonObject.getJSONObject("config");
        if ("BalanceComputeJob".equals(config.getString("title"))) {
            config.put("parallelism", BalanceComputeHelper.getAlgoxJobParallelism());
        }
    }

    /**
     * The returned prefix is placed directly before every where clause in the generated SQL.
     */
    protected String getCKFinal(boolean isClickHouse) {
        return DbQueryUtils.getCKFinal(isClickHouse);
    }

    /**
     * Runs only when the status is C and an account table is configured. A failure sets F and
     * appends the message.
     */
    public Optional<String> customBusiness(BalanceComputeOrgBean orgBean, AtomicReference<ComputeStatus> statusRef,
                                           StringBuilder errInfo) {
        Optional<String> result = Optional.empty();
        if (this.isSuccess(statusRef.get()) && IDUtils.isNotNull(orgBean.getAccountTableId())) {
            result = this.sumBalanceByAccount(orgBean);
            if (result.isPresent()) {
                statusRef.set(ComputeStatus.F);
                errInfo.append(result.get()).append('\n');
            }
        }
        return result;
    }

    /**
     * Processes parent accounts that have at least one child. The first exception stops the loop
     * and is returned with the account it hit, while parents already processed keep their rows.
     * The elapsed time is recorded on the bean in every case.
     */
    public Optional<String> sumBalanceByAccount(BalanceComputeOrgBean orgBean) {
        Optional<String> result = Optional.empty();
        if (null == orgBean || IDUtils.isNull(orgBean.getAccountTableId())) {
            return result;
        }
        String orgNumber = orgBean.getOrgNumber();
        String account = null;
        long start = System.currentTimeMillis();
        try {
            Map<String, Set<String>> accountChildren = BalanceComputeHelper
                    .queryAccountChildren(orgBean.getAccountTableId(), orgNumber);
            if (MapUtils.isNotEmpty(accountChildren)) {
                for (Map.Entry<String, Set<String>> entry : accountChildren.entrySet()) {
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        account = entry.getKey();
                        log.startWatch();
                        log.info(String.format("sumBalanceByAccount start(period=%s,org=%s,account=%s)",
                                orgBean.getPeriod(), orgNumber, account));
                        this.sumBalanceByAccount(orgBean, account, entry.getValue());
                        log.infoEnd(String.format("sumBalanceByAccount end(period=%s,org=%s,account=%s)",
                                orgBean.getPeriod(), orgNumber, account));
                    }
                }
            }
        } catch (Exception e) {
            log.error(String.format("sumBalanceByAccount error(period=%s,org=%s,account=%s):", orgBean.getPeriod(),
                    orgNumber, account), e);
            result = Optional.of(String.format("%s(period=%s,org=%s,account=%s)", e.getMessage(), orgBean.getPeriod(),
                    orgNumber, account));
            return result;
        } finally {
            orgBean.setSumBalanceTimeByAccount(System.currentTimeMillis() - start);
        }
        return result;
    }

    /**
     * Example: dims "fentity,faccount", parent "1001", children {"100101","100102"}. The inner
     * select reads the children's current-period rows and relabels faccount as '1001'. The outer
     * select sums each metric and its B-key column grouped by the dims, and the results are
     * inserted under the parent.
     */
    public void sumBalanceByAccount(BalanceComputeOrgBean orgBean, String accountNumber,
                                    Set<String> accountChildrenNumbers) {
        List<String> dims = orgBean.getBalanceDims();
        String table = this.replaceBalanceTableName(defBalanceTableName, orgBean.getBalanceTableName())
                .toLowerCase(Locale.ROOT);
        String where = new StringBuilder().append(orgBean.getBalanceWhereCurPeriod()).append(" and ")
                .append("faccount").append(" in ('")
                .append(String.join("','", accountChildrenNumbers.stream().map(this::escapeSqlLiteral)
                        .collect(Collectors.toList()))).append("')").toString();
        String dimSelects = String.join(",", dims);
        // The account column in the dimension list is replaced by the quoted parent number, so
        // grouping collapses the children into one account.
        String selects = dimSelects.replace("faccount",
                new StringBuilder().append('\'').append(escapeSqlLiteral(accountNumber)).append("' as ")
                        .append("faccount").toString());
        selects += "," + String.join(",", BalanceMapFunction.fields_balance_metric);
        selects += "," + String.join(",",
                BalanceMapFunction.fields_balance_metric.stream().map(e2 -> BalanceMapFunction.getBKey(e2, true))
                        .collect(Collectors.toList()));
        // 求和汇总
        String selectsByGroup = dimSelects;
        selectsByGroup += "," + String.join(",",
                BalanceMapFunction.fields_balance_metric.stream().map(e2 -> "sum(" + e2 + ") as " + e2)
                        .collect(Collectors.toList()));
        selectsByGroup += "," + String.join(",", BalanceMapFunction.fields_balance_metric.stream()
                .map(e2 -> "sum(" + BalanceMapFunction.getBKey(e2, true) + ") as " + BalanceMapFunction.getBKey(e2, true))
                .collect(Collectors.toList()));
        String selectSql = "SELECT " + selectsByGroup + " FROM (SELECT " + selects + " FROM " + table + " "
                + getCKFinal(orgBean.isClickHouse()) + where + ") T GROUP BY " + dimSelects;
        List<Object[]> paramsList = new ArrayList(16);
        List<String> insertSelects = new ArrayList(dims);
        insertSelects.addAll(BalanceMapFunction.fields_balance_metric);
        insertSelects.addAll(BalanceMapFunction.fields_balance_metric.stream()
                .map(e2 -> BalanceMapFunction.getBKey(e2, true)).collect(Collectors.toList()));
        List<String> insertSelectsBySql = new ArrayList(insertSelects);
        insertSelectsBySql.addAll(BalanceMapFunction.fields_system);
        String insertSql = "INSERT INTO " + table + " (" + String.join(",", insertSelectsBySql) + ") VALUES("
                + D.joinAsk(insertSelectsBySql.size()) + ")";

        EPDMDBCommonService commonService = EPDMDBService.getBalance();
        // 先删再插
        String deleteSql = this.replaceBalanceTableName(delSqlBalance, orgBean.getBalanceTableName())
                + orgBean.getBalanceWhereCurPeriod() + " and faccount=? and fbatchno=?";
        commonService.executeDelete(deleteSql, new Object[]{accountNumber, IDUtils.toString(orgBean.getBatchno())});

        // Row width covers dimensions, metrics, B-key columns and system fields. setSystemField
        // writes six values, which must match BalanceMapFunction.fields_system in count and order,
        // because the insert column list appends that list.
        int insertSelectsSize = insertSelects.size() + BalanceMapFunction.fields_system.size();
        int batchSize = 1000;
        // The data set is closed by try-with-resources. Rows are flushed every 1000, and the
        // remainder is flushed after the loop.
        try (DataSet dataSet = commonService.queryDataSet("sumBalanceByAccount", selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] newRow = new Object[insertSelectsSize];
                int index = 0;
                for (String select : insertSelects) {
                    newRow[index++] = row.get(select);
                }
                this.setSystemField(newRow, index, orgBean);
                paramsList.add(newRow);
                if (paramsList.size() >= batchSize) {
                    commonService.executeInsert(insertSql, paramsList);
                    paramsList.clear();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(paramsList)) {
            commonService.executeInsert(insertSql, paramsList);
        }

    }

    // 转义SQL字符串字面量中的单引号
    private String escapeSqlLiteral(String value) {
        // Null stays null; each quote is doubled, e.g. 10'01 becomes 10''01.
        return null == value ? null : value.replace("'", "''");
    }

    /**
     * Fills the system columns from the given index: a new id, the source type code, the app
     * number, the current time, the batch number as a string, and the base currency or "" when it
     * is empty.
     */
    private void setSystemField(Object[] newRow, int index, BalanceComputeOrgBean orgBean) {
        String basecurrency = orgBean.getBasecurrency();
        newRow[index++] = ID.genLongId();
        newRow[index++] = SourceType.D.getCode();
        newRow[index++] = AppTypeEnum.EPML.getAppNum();
        newRow[index++] = new Date();
        newRow[index++] = IDUtils.toString(orgBean.getBatchno());
        newRow[index++] = StringUtils.isNotEmpty(basecurrency) ? basecurrency : "";
    }

    /**
     * Only C counts as success, so a null status is treated as not successful.
     */
    protected boolean isSuccess(ComputeStatus status) {
        return status == ComputeStatus.C;
    }

    /**
     * Loaded once and cached; initCkLink may already have set it.
     */
    protected DynamicObject getClickHouseLink() {
        if (null == this.clickHouseLink) {
            this.clickHouseLink = MainModelServiceHelper.getLink(this.link, false);
        }
        return this.clickHouseLink;
    }


    protected void setLogStatusCache(Long logId, ComputeStatus status) {
        BalanceComputeHelper.setLogStatusCache(logId, status);
    }

    /**
     * Called last before the bean is stored, so it can override any value set above.
     */
    protected void customParams(BalanceComputeOrgBean bean) {
    }

}
