/*
 * Static helper behind balance computation plans: it turns stored plan records, optional custom
 * periods and organisation overrides into one BalanceComputeContext per period, then hands them to
 * a real-time job run by RealTimeJobBalanceComputePlanHandler, or to an asynchronous task for the
 * open API. A progress id generated per run ties the job, its contexts and the compute logs
 * together. Other methods read voucher and balance rows with SQL built from an org bean's where
 * clauses, derive account parent-child sets, turn filter rows into organisation sets and QFilters,
 * and map job results to OperationResult notifications. Distributed locks keyed by plan, or by
 * organisation and period, keep two runs of the same scope from overlapping. Platform parameters
 * supply timeouts, thread counts and cache sizes, each with a fixed fallback.
 */
package kd.epm.epdm.business.balance;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FieldInfo;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.executor.TaskHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.utils.DispatchUtils;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ScheduleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.AsynTaskHelper;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.form.FormOpener;
import kd.epm.epdm.common.service.EPDMDBClickHouseService;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

public class BalanceComputeHelper {
	private static final Log log = LogFactory.getLog(BalanceComputeHelper.class);

	/**
	 * Property names of the dimension filter rows; createContexts uses this shared instance both
	 * to read plan filter entries and to type the collection that gathers the non-organisation
	 * filters.
	 */
	public static FilterEntityKey filtersEntityKey = new FilterEntityKey("filter_field", "filter_compare", "left_bracket", "filter_value", "filter_datatype", "right_bracket", "union");

	public static final String periodstart = "periodstart";
	public static final String periodend = "periodend";
	public static final String periodsrc = "periodsrc";
	public static final String saveas = "saveas";
	public static final String tarmodel = "tarmodel";
	public static final String mapping_entries = "mapping_entries";
	public static final String tar_column = "tar_column";
	public static final String fixed_value = "fixed_value";
	public static final String src_column = "src_column";
	public static final String filters = "filters";
	public static final String filter_field = "filter_field";
	public static final String CallBack_BalanceCompute = "CallBack_BalanceCompute";
	public static final String accountorg = "accountorg";
	private static final String param_orgbean = "orgBean";
	private static final String param_async = "async";
	public static final String param_planid = "planId";
	public static final String param_scheduletask = "scheduletask";
	public static final String param_idtype = "idtype";
	public static final String schedule = "schedule";
	public static final String executeperiod = "executeperiod";

	/**
	 * Reads the field names of the balance data model's preset rows: dimension-labelled fields
	 * other than fbasecurrency, with fentity, fperiod and fperiodtype joined through the or
	 * clause.
	 */
	public static List<String> getDimFields() {
		QFilter qFilter = new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", DataModelPresetEnum.T_EPM_BALANCE.getId())
				.and(new QFilter(EpdmDmPresetEnum.label.s(), "=", DataModelPresetLabelEnum.DIM.getValue())
						.and(EpdmDmPresetEnum.field.s(),"!=", "fbasecurrency")
						.or(EpdmDmPresetEnum.field.s(), "in", Lists.newArrayList("fentity","fperiod","fperiodtype")));
		DynamicObjectCollection dims = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.field.s(), new QFilter[]{qFilter});
		return dims.stream().map(e -> e.getString(EpdmDmPresetEnum.field.s())).collect(Collectors.toList());
	}

	/**
	 * Runs one query against the voucher store and copies each row into a map keyed by column
	 * name. The select list is fnumber, every voucher metric field and each metric's
	 * getVKey(field, true) variant, so each map holds up to 1 + 2n entries for n metrics.
	 */
	public static List<Map<String, Object>> getVoucherRows(BalanceComputeOrgBean orgBean, String dimWhereSql) {
		EPDMDBCommonService commonService = EPDMDBService.getVoucher();
		boolean isClickHouse = EPDMDBService.isClickHouse(commonService);

		List<String> voucherSelects = new ArrayList<>(8);
		voucherSelects.add("fnumber");
		voucherSelects.addAll(BalanceMapFunction.fields_voucher_metric);
		voucherSelects.addAll(BalanceMapFunction.fields_voucher_metric.stream().map(e2 -> BalanceMapFunction.getVKey(e2, true)).collect(Collectors.toList()));

		// The org bean's voucher where clause follows the table name and, on ClickHouse, the FINAL
		// modifier; dimWhereSql is then appended as is, so it must be a fragment that continues
		// that clause, for example one starting with and.
		String voucherSql = String.format("select %s from t_epm_voucher " + DbQueryUtils.getCKFinal(isClickHouse)
				+ orgBean.getVoucherWhere() + dimWhereSql, String.join(",", voucherSelects));

		List<Map<String, Object>> voucherRows = new ArrayList<>(16);
		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet dataSet = commonService.queryDataSet("getVoucherRows", voucherSql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> voucherRowsValue = new HashMap<>(voucherSelects.size());
				for (String select : voucherSelects) {
					voucherRowsValue.put(select, row.get(select));
				}
				voucherRows.add(voucherRowsValue);
			}
		}
		return voucherRows;
	}

	/**
	 * Same pattern as getVoucherRows for the balance table, but the caller chooses the metric
	 * columns; fperiod is always selected first and stored in each row map next to them.
	 */
	public static List<Map<String, Object>> getBalanceRows(BalanceComputeOrgBean orgBean, String dimWhereSql, List<String> balanceSelects) {
		String balanceWhere = orgBean.getBalanceWhere();
		//查询条件为空的不查询
		if (StringUtils.isEmpty(balanceWhere)) {
			return Collections.emptyList();
		}

		EPDMDBCommonService commonService = EPDMDBService.getBalance();

		boolean isClickHouse = EPDMDBService.isClickHouse(commonService);
		String balanceSql = String.format("select %s,%s from t_epm_balance " + DbQueryUtils.getCKFinal(isClickHouse)
				+ balanceWhere + dimWhereSql, "fperiod", String.join(",", balanceSelects));

		List<Map<String, Object>> balanceRows = new ArrayList<>(16);
		try (DataSet dataSet = commonService.queryDataSet("getBalanceRows", balanceSql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> balanceRowsValue = new HashMap<>(balanceSelects.size());
				for (String select : balanceSelects) {
					balanceRowsValue.put(select, row.get(select));
				}
				balanceRowsValue.put("fperiod", row.get("fperiod"));
				balanceRows.add(balanceRowsValue);
			}
		}
		return balanceRows;
	}

	/**
	 * Finds the faccount reference preset of the balance model and reads the bd_accounttable entry
	 * of its reference extension as a Long; without that preset, or with an empty extension, the
	 * result is 0.
	 */
	public static Long getBalanceAccounttableId() {
		Collection<EPDMDataModelPreset> refCollection = DataModelPresetHelper.getDataModelRefPresetByEnum(DataModelPresetEnum.T_EPM_BALANCE);
		EPDMDataModelPreset refAccount = refCollection.stream().filter(e -> "faccount".equals(e.getField())).findFirst().orElseGet(() -> null);
		return null != refAccount && MapUtils.isNotEmpty(refAccount.getRefExt()) ? D.l(refAccount.getRefExt().get("bd_accounttable")) : 0L;
	}

	/**
	 * Builds, for one organisation, a map from each account number that appears as a segment of
	 * another account's longnumber to the set of numbers below it. Returns null when the
	 * organisation number is unknown or no base-data filter exists for it. Only account versions
	 * whose enddate equals accountEnddate are read, ordered by level.
	 */
	public static Map<String, Set<String>> queryAccountChildren(Long accounttableId, String orgNumber) {
		DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter("number", "=", orgNumber).toArray());
		if (null == orgDyn) {
			return null;
		}
		QFilter accountQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgDyn.getLong("id"));
		if (null == accountQfilter) {
			return null;
		}

		QFilter filter = new QFilter("accounttable", "=", accounttableId).and(accountQfilter)
				.and("enddate", "=", accountEnddate);
		DynamicObjectCollection list = QueryServiceHelper.query("bd_accountview", "id,number,longnumber,isleaf", filter.toArray(), "level");

		Map<String, Set<String>> accountChildrens = new HashMap<>(16);

		for (DynamicObject acct : list) {
			String number = acct.getString("number");
			String longnumber = acct.getString("longnumber");
			// longnumber lists the account's path joined by underscores; with 1001_100101_10010101
			// for number 10010101, both 1001 and 100101 gain 10010101 as a child, while a
			// single-segment longnumber adds nothing.
			String[] parents = longnumber.split("_");
			if (parents.length > 1) {
				for (String parent : parents) {
					if (!parent.equals(number)) {
						accountChildrens.computeIfAbsent(parent, e -> new HashSet<>(16)).add(number);
					}
				}
			}
		}

		return accountChildrens;
	}

	/**
	 * Fixed enddate used by queryAccountChildren to select account versions; the static block
	 * below sets it once, parsing in the JVM default time zone.
	 */
	private static Date accountEnddate;

	static {
		try {
			accountEnddate = new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31");
		} catch (ParseException e) {
		}
	}

	/**
	 * Creates one context per period between the start and end period, all sharing the same
	 * progress id, plan, organisation map, period type and account table id. Custom periods from
	 * customParams replace the plan's periods only when both periodstart and periodend are
	 * present; a null customParams, or one holding only one of them, falls back to the plan. The
	 * period type always comes from the start period.
	 */
	public static List<BalanceComputeContext> buildContexts(DynamicObject planDyn, Long progress, Map<Long, String> orgIdNumbers,
															DynamicObjectCollection filters, FilterEntityKey filtersEntityKey, Map<String, Object> customParams) {
		DynamicObject periodstartDyn_custom = null != customParams ? (DynamicObject) customParams.get(periodstart) : null;
		DynamicObject periodendDyn_custom = null != customParams ? (DynamicObject) customParams.get(periodend) : null;
		boolean period_custom = null != periodstartDyn_custom && null != periodendDyn_custom;

		log.info(String.format("buildContexts: plan=%s, progress=%s, period_custom=%s, %s",
				planDyn.getString("number"), progress, period_custom,
				period_custom ? periodstartDyn_custom.getString("number") + "-" + periodendDyn_custom.getString("number") : ""));

		DynamicObject periodstartDyn = period_custom ? periodstartDyn_custom : planDyn.getDynamicObject(periodstart);
		DynamicObject periodendDyn = period_custom ? periodendDyn_custom : planDyn.getDynamicObject(periodend);
		DynamicObject periodSrcDyn = planDyn.getDynamicObject(periodsrc);
		DynamicObject periodtype = periodstartDyn.getDynamicObject("periodtype");

		Long accountTableId = BalanceComputeHelper.getBalanceAccounttableId();

		// Only when start and end are the same object, as in the custom params from
		// getPlanExecutePeriod, is a single context built without reading the range from the
		// period outline.
		List<DynamicObject> periodRange = periodstartDyn == periodendDyn ? Lists.newArrayList(periodstartDyn) : BalanceComputeHelper.getPeriodRange(periodstartDyn, periodendDyn);

		List<BalanceComputeContext> contexts = new ArrayList<>(periodRange.size());
		CloneUtils cloneUtils = new CloneUtils(true, true);
		for (DynamicObject period : periodRange) {
			// Each context gets its own clone of the filters, so altering one context's filters
			// leaves the others untouched.
			BalanceComputeContext context = new BalanceComputeContext(progress, periodtype, period, periodSrcDyn, orgIdNumbers, cloneFilters(cloneUtils, filters), filtersEntityKey, false);
			context.setAccountTableId(accountTableId);
			context.setPlan(planDyn);
			contexts.add(context);
		}

		return contexts;
	}

	/**
	 * Clones every filter row with the given CloneUtils into a new collection of the same type
	 * with no parent; an empty input yields an empty collection.
	 */
	public static DynamicObjectCollection cloneFilters(CloneUtils cloneUtils, DynamicObjectCollection filters) {
		DynamicObjectCollection newFilters = new DynamicObjectCollection(filters.getDynamicObjectType(), null);
		for (DynamicObject filter : filters) {
			newFilters.add((DynamicObject) cloneUtils.clone(filter));
		}
		return newFilters;
	}

	/**
	 * Builds an empty standalone filter collection. Its type is named after the field key and has
	 * seven string properties, all defaulting to an empty string except the link property, which
	 * defaults to and, so rows that never set it are joined with and.
	 */
	public static DynamicObjectCollection buildFilterCollection(FilterEntityKey filterEntityKey) {
		DynamicObjectType dt = new DynamicObjectType(filterEntityKey.getField());
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getField(), String.class, ""));
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getCompare(), String.class, ""));
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getLeftBracket(), String.class, ""));
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getValue(), String.class, ""));
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getValueType(), String.class, ""));
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getRightBracket(), String.class, ""));
		dt.addProperty(new DynamicSimpleProperty(filterEntityKey.getLink(), String.class, "and"));

		DynamicObjectCollection filterCollection = new DynamicObjectCollection(dt, null);
		return filterCollection;
	}

	/**
	 * Flattens a plan filter entry: the referenced field object is replaced by its field name and
	 * its datatype, and the compare and value strings are copied. When filterType comes from
	 * buildFilterCollection, brackets stay empty and the link stays and.
	 */
	public static DynamicObject buildFilterDyn(DynamicObject filter, DynamicObjectType filterType, FilterEntityKey filterEntityKey) {
		DynamicObject newFilter = new DynamicObject(filterType);

		DynamicObject fieldDyn = filter.getDynamicObject(filterEntityKey.getField());
		newFilter.set(filterEntityKey.getField(), fieldDyn.getString(EpdmDmPresetEnum.field.s()));
		newFilter.set(filterEntityKey.getValueType(), fieldDyn.getString(EpdmDmPresetEnum.datatype.s()));

		newFilter.set(filterEntityKey.getCompare(), filter.getString(filterEntityKey.getCompare()));
		newFilter.set(filterEntityKey.getValue(), filter.getString(filterEntityKey.getValue()));

		return newFilter;
	}

	/**
	 * Splits plan filter entries in two. Entries on fentity are folded into organisation number
	 * sets or a QFilter; all others are flattened and added to dimFiltersNoOrg, which the caller
	 * passes in and reads afterwards. AccountOrgHelper then resolves the collected sets and filter
	 * into accounting organisation ids and numbers.
	 */
	public static Map<Long, String> getFiltersOrgs(DynamicObjectCollection filters, DynamicObjectCollection dimFiltersNoOrg, FilterEntityKey filterEntityKey) {
		Set<String> inNumbers = new HashSet<>(16);
		Set<String> notInNumbers = new HashSet<>(16);

		QFilter orgFilter = null;
		for (DynamicObject entry : filters) {
			if (!"fentity".equals(entry.getDynamicObject(filterEntityKey.getField()).getString(EpdmDmPresetEnum.field.s()))) {
				dimFiltersNoOrg.add(buildFilterDyn(entry, dimFiltersNoOrg.getDynamicObjectType(), filterEntityKey));
			} else {
				String value = entry.getString(filterEntityKey.getValue());
				String compare = entry.getString(filterEntityKey.getCompare());
				// Comma lists and single values go to the include or exclude set, so in A01,A02
				// plus = A03 gives inNumbers {A01, A02, A03}; every other operator becomes a
				// number condition, and several such conditions are joined with and.
				switch (compare) {
					case "in":
						inNumbers.addAll(Arrays.asList(value.split(",")));
						break;
					case "not in":
						notInNumbers.addAll(Arrays.asList(value.split(",")));
						break;
					case "=":
						inNumbers.add(value);
						break;
					case "<>":
						notInNumbers.add(value);
						break;
					default:
						orgFilter = buildFiltersOrgsQFilter(orgFilter, compare, value);
						break;
				}
			}
		}

		return AccountOrgHelper.get().queryAccountorgIdNumber(inNumbers, notInNumbers, orgFilter);
	}

	//批量计算，按方案ID生成任务
	public static void createTask(AbstractFormPlugin plugin, String callBack, List<Object> planIds) {
		// Only plan ids are sent: each key maps to a null context list, and idtype=true is passed
		// as a custom parameter alongside them; all plans share one generated progress id. An
		// empty or null list starts no job.
		if (CollectionUtils.isNotEmpty(planIds)) {
			Long progress = ID.genLongId();
			LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = new LinkedHashMap<>(planIds.size());
			planIds.forEach(e -> contextsMap.put((Long) e, null));
			createTask(plugin, callBack, progress, contextsMap, Collections.singletonMap(param_idtype, Boolean.TRUE.toString()));
		}
	}

	/**
	 * Builds contexts for every plan up front, applying per-plan custom periods and organisations,
	 * then opens the progress job.
	 */
	public static void createTask(AbstractFormPlugin plugin, String callBack, List<Object> planIds, Map<Long, Map<String, Object>> customParams) {
		Long progress = ID.genLongId();
		LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = createContexts(progress, planIds, customParams);
		createTask(plugin, callBack, progress, contextsMap);
	}

	public static LinkedHashMap<Long, List<BalanceComputeContext>> createContexts(Long progress, List<Object> planIds) {
		return createContexts(progress, planIds, null);
	}

	/**
	 * Loads each plan once and builds its contexts, keyed by plan id in the order of the loaded
	 * array. A plan's custom accountorg map, when non-empty, replaces the organisations derived
	 * from its filters. An empty or null id list returns an empty map without loading anything.
	 */
	public static LinkedHashMap<Long, List<BalanceComputeContext>> createContexts(Long progress, List<Object> planIds, Map<Long, Map<String, Object>> customParams) {
		if (CollectionUtils.isEmpty(planIds)) {
			return new LinkedHashMap<>(0);
		}

		// Collecting to a set drops duplicate ids before loading.
		DynamicObject[] planDyns = BusinessDataServiceHelper.load(planIds.stream().collect(Collectors.toSet()).toArray(),
				BusinessDataServiceHelper.newDynamicObject("epml_balance_plan").getDynamicObjectType());
		LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = new LinkedHashMap<>(16);

		for (DynamicObject planDyn : planDyns) {
			Long planId = planDyn.getLong("id");
			Map<String, Object> customParam = null != customParams ? customParams.get(planId) : null;

			DynamicObjectCollection entries = planDyn.getDynamicObjectCollection(BalanceComputeHelper.filters);
			DynamicObjectCollection dimFiltersNoOrg = BalanceComputeHelper.buildFilterCollection(filtersEntityKey);

			Map<Long, String> orgIdNumbers_custom = null != customParam ? (Map<Long, String>) customParam.get(BalanceComputeHelper.accountorg) : null;
			log.info(String.format("buildContexts: plan=%s, progress=%s, orgIdNumbers_custom=%s",
					planDyn.getString("number"), progress, MapUtils.isNotEmpty(orgIdNumbers_custom)));
			Map<Long, String> orgIdNumbers = MapUtils.isNotEmpty(orgIdNumbers_custom) ? orgIdNumbers_custom : BalanceComputeHelper.getFiltersOrgs(entries, dimFiltersNoOrg, filtersEntityKey);

			List<BalanceComputeContext> contexts = BalanceComputeHelper.buildContexts(planDyn, progress, orgIdNumbers, dimFiltersNoOrg, filtersEntityKey, customParam);
			contextsMap.put(planId, contexts);
		}

		return contextsMap;
	}

	//单个方案计算
	public static void createTask(AbstractFormPlugin plugin, String callBack, DynamicObject planDyn, Map<Long, String> orgIdNumbers, DynamicObjectCollection dimFiltersNoOrg, FilterEntityKey filterEntityKey) {
		Long progress = ID.genLongId();
		LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = new LinkedHashMap<>(16);
		List<BalanceComputeContext> contexts = buildContexts(planDyn, progress, orgIdNumbers, dimFiltersNoOrg, filterEntityKey, null);
		contextsMap.put(planDyn.getLong("id"), contexts);
		createTask(plugin, callBack, progress, contextsMap);
	}

	public static void createTask(AbstractFormPlugin plugin, String callBack, Long progress, LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap) {
		createTask(plugin, callBack, progress, contextsMap, null);
	}

	/**
	 * Opens the real-time progress form that runs RealTimeJobBalanceComputePlanHandler, with the
	 * context map as job context and the progress id as a custom parameter; extra custom
	 * parameters are added after progress. The close callback named callBack fires on the plugin
	 * when the form closes.
	 */
	public static void createTask(AbstractFormPlugin plugin, String callBack, Long progress, LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap, Map<String, Object> customParams) {
		String title = ResManager.loadKDString("余额计算进度", "BalanceComputeHelper_3", "epm-epml-business");
		RealTimeJobBuilder builder = new RealTimeJobBuilder()
				.setJobTitle(title)
				.setShowClose(true)
				.setCanStop(true)
				.setCanBackground(true)
				.setTaskClassName(RealTimeJobBalanceComputePlanHandler.class.getName())
				.setContext(contextsMap)
				.addCustomParams("progress", progress);

		if (null != customParams && MapUtils.isNotEmpty(customParams)) {
			customParams.entrySet().forEach(e -> builder.addCustomParams(e.getKey(), e.getValue()));
		}

		// A timeout of 0 or less, which is what getJobTimeout returns when the parameter is null,
		// leaves the builder's own timeout in place.
		int timeout = getJobTimeout();
		if (timeout > 0) {
			builder.setTimeOut(timeout);
		}
		builder.showForm(plugin, new CloseCallBack(plugin, callBack));
	}

	//更新配置状态
	public static void updatePlanEnable(Long planId, String enable) {
		DynamicObject[] saveDyn = BusinessDataServiceHelper.load("epml_balance_plan",
				"id,enable,modifier,modifytime",
				new QFilter("id", "=", planId).toArray());
		if (ArrayUtils.isNotEmpty(saveDyn)) {
			saveDyn[0].set("enable", enable);
			saveDyn[0].set("modifier", RequestContext.get().getCurrUserId());
			saveDyn[0].set("modifytime", new Date());
			SaveServiceHelper.save(new DynamicObject[]{saveDyn[0]});
		}
	}

	/**
	 * Runs consumer on the contexts while holding a distributed lock named after the plan id. The
	 * plan is read from the first context, so all contexts are expected to belong to that plan. If
	 * tryLock(2000) fails, a running-plan message with the plan name is thrown and consumer is not
	 * called; try-with-resources closes the lock in either case. An empty list returns at once.
	 */
	public static void balancePlanLock(List<BalanceComputeContext> contexts, Consumer<List<BalanceComputeContext>> consumer) {
		if (CollectionUtils.isEmpty(contexts)) {
			return;
		}
		DynamicObject plan = contexts.get(0).getPlan();
		Long planId = plan.getLong("id");
		String planName = plan.getString("name");
		String lockKey = D.s(planId);
		try (DLock lock = DLock.create("epml/balancePlanLock/plan_" + lockKey)) {
			if (!lock.tryLock(2000)) {
				throw new KDBizException(BalanceComputeHelper.computeMsgRunning(planName));
			} else {
				consumer.accept(contexts);
			}
		}
	}

	/**
	 * Handles the progress form's close. Non-map or empty results are ignored; otherwise the
	 * converted OperationResult is published through multiResult. A notification is shown only
	 * when one plan ran or no plan failed: success shows the finish message, and a single failed
	 * plan shows its error text.
	 */
	public static void balanceComputeTaskCloseCallBack(IFormView formView, Object returnData, AtomicReference<OperationResult> multiResult) {
		if (null == returnData || !(returnData instanceof Map)) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) RealTimeJobBuilder.getResultData((Map<String, Object>) returnData);
		if (MapUtils.isEmpty(result)) {
			return;
		} else {
			OperationResult operationResult = planTaskResultToOperationResult(result);
			multiResult.set(operationResult);
			// planTaskResultToOperationResult always registers exactly one ValidateResult, so
			// index 0 exists.
			ValidateResult validateResult = operationResult.getValidateResult().getValidateErrors().get(0);
			if (result.size() == 1 || CollectionUtils.isEmpty(validateResult.getAllErrorInfo())) {
				if (CollectionUtils.isEmpty(validateResult.getAllErrorInfo())) {
					formView.showSuccessNotification(validateResult.getMessage());
				} else {
					formView.showTipNotification(validateResult.getAllErrorInfo().get(0).getMessage());
				}
			}
		}
	}

	/**
	 * Converts the job result map, keyed by plan id with a map per plan holding success,
	 * planNumber and message, into one ValidateResult under the balance-compute operation name.
	 * Successful plans become success pk ids. Failed ones add an error reading planNumber：message
	 * with a full-width colon, so P001 with message x gives P001：x.
	 */
	public static OperationResult planTaskResultToOperationResult(Map<String, Object> result) {
		IOperationTypeInfo<MultiLangEnumBridge> opName = OperationTypeEnum.BALANCE_COMPUTE;
		OperationResult operationResult = new OperationResult();
		ValidateResult validateResult = new ValidateResult();
		validateResult.setMessage(computeMsgFinish());
		operationResult.getValidateResult().addValidateError(opName.getName().loadKDString(), validateResult);

		Map<String, Object> resultPlan;
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			resultPlan = (Map<String, Object>) entry.getValue();
			if (!D.x(resultPlan.get("success"))) {
				addErrInoResult(validateResult, String.format("%s：%s", resultPlan.get("planNumber"), resultPlan.get("message")), D.l(entry.getKey()));
			} else {
				validateResult.addSuccessPkId(D.l(entry.getKey()));
			}
		}

		return operationResult;
	}

	/**
	 * Adds an Error-level entry with an empty error code and the given primary key.
	 */
	public static void addErrInoResult(ValidateResult validateResult, String errorMsg, Object pkValue) {
		OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue);
		errorInfo.setMessage(errorMsg);
		validateResult.addErrorInfo(errorInfo);
	}

	/**
	 * Gives each plan result that failed, carries no message and did not finish a stop message
	 * built from its total and finished task counts; for example, total 10 and finish 4 put 10 and
	 * 4 into the text. Results that already have a message keep it.
	 */
	public static void buildResultMsg(Map<Long, BalancePlanTaskResult> resultMap) {
		if (null != resultMap) {
			for (Map.Entry<Long, BalancePlanTaskResult> entry : resultMap.entrySet()) {
				BalancePlanTaskResult planResult = entry.getValue();
				if (!planResult.isSuccess() && StringUtils.isEmpty(planResult.getMessage()) && !planResult.isFinish()) {
					planResult.setMessage(computeMsgStop(planResult.getTotal(), planResult.getFinish()));
				}
			}
		}
	}

	/**
	 * Message for a lock conflict on one organisation and period, used by balanceOrgLock.
	 */
	public static String computeMsgRunning(String orgNumber, String period) {
		return String.format(ResManager.loadKDString("当前存在运行中的组织期间（%1$s，%2$s）。", "BalanceComputeHelper_9", "epm-epml-business"), orgNumber, period);
	}

	/**
	 * Message for a lock conflict on a whole plan, used by balancePlanLock.
	 */
	public static String computeMsgRunning(String planName) {
		return String.format(ResManager.loadKDString("当前存在运行中的方案“%s”。", "BalanceComputeHelper_1", "epm-epml-business"), planName);
	}

	public static String computeMsgFinish() {
		return ResManager.loadKDString("计算完成。", "BalanceComputeHelper_2", "epm-epml-business");
	}

	public static String computeMsgStop(long total, long finish) {
		return String.format(ResManager.loadKDString("计算终止：任务数=%1$s，完成数=%2$s。", "BalanceComputeHelper_4", "epm-epml-business"), total, finish);
	}

	/**
	 * Returns a message only when there is no organisation to compute; any non-empty map passes
	 * with an empty Optional.
	 */
	public static Optional<String> checkOrg(Map<Long, String> orgIdNumbers) {
		if (MapUtils.isEmpty(orgIdNumbers)) {
			return Optional.of(ResManager.loadKDString("不存在需要计算的组织。", "BalanceComputeHelper_5", "epm-epml-business"));
		}
		Optional<String> computingResult = Optional.empty();
		return computingResult;
	}

	//region open api

	public static Map<String, Object> executePlan(Map<String, Object> params) {
		Long planId = checkPlanId(params);
		String number = "balance_compute_plan";
		Long progress = ID.genLongId();

		LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = createContexts(progress, Collections.singletonList(planId));

		Map<String, Object> jobParams = new HashMap<>(2);
		jobParams.put("PARAM_CTX", ObjectSerialUtil.toByteSerialized(contextsMap));
		jobParams.put("progress", progress);
		String taskId = AsynTaskHelper.sendAsynTask(number + "_" + progress, number,
				AppTypeEnum.EPML.getAppNum(), jobParams,
				RealTimeJobBalanceComputePlanHandler.class.getName(), getJobTimeout());
		return Collections.singletonMap("taskId", taskId);
	}

	/**
	 * Reports a task's status and, once RealTimeJobBuilder considers it completed and it has
	 * result data, the per-plan result maps under result; an unknown task id yields an empty map.
	 */
	public static Map<String, Object> queryPlanTask(String taskId) {
		// 获取任务
		Map<String, Object> result = new HashMap<>(2);
		TaskInfo taskInfo = JobClient.queryTask(taskId);
		if (null != taskInfo) {
			result.put("status", taskInfo.getStatus());

			if (RealTimeJobBuilder.isCompleted(taskInfo)) {
				Map<String, Object> planResult = (Map<String, Object>) RealTimeJobBuilder.getResultData(taskInfo);
				if (null != planResult) {
					result.put("result", planResult.values());
				}
			}
		}

		return result;
	}

	/**
	 * Source fields offered for save-as: the balance dimension fields, followed by each balance
	 * metric and its getBKey(field, true) variant, appended in place to the list from
	 * getDimFields.
	 */
	public static List<String> getSaveAsSrcFields(){
		List<String> srcFields = getDimFields();
		srcFields.addAll(BalanceMapFunction.fields_balance_metric);
		srcFields.addAll( BalanceMapFunction.fields_balance_metric.stream().map(e -> BalanceMapFunction.getBKey(e,true)).collect(Collectors.toList()));
		return srcFields;
	}

	/**
	 * The EpmlBCJobTimeout parameter multiplied by 3600, so a setting of 2 gives 7200; a null
	 * parameter gives 0, which createTask treats as no timeout override.
	 */
	public static int getJobTimeout() {
		Long epmlBCJobTimeout = ParamSettingServiceHelper.getInt(0L, "EpmlBCJobTimeout");
		return null != epmlBCJobTimeout ? epmlBCJobTimeout.intValue() * 3600 : 0;
	}

	public static int getOrgThreadcount() {
		Long epmlBCOrgThreadcount = ParamSettingServiceHelper.getInt(0L, "EpmlBCOrgThreadcount");
		// Falls back to one thread when the parameter is null.
		return null != epmlBCOrgThreadcount ? epmlBCOrgThreadcount.intValue() : 1;
	}

	public static int getCachePartition() {
		Long epmlBCCachePartition = ParamSettingServiceHelper.getInt(0L, "EpmlBCCachePartition");
		// Falls back to 16 partitions when the parameter is null.
		return null != epmlBCCachePartition ? epmlBCCachePartition.intValue() : 16;
	}

	public static int getStatusRedisTimeout() {
		Long epmlBCStatusRedisTimeout = ParamSettingServiceHelper.getInt(0L, "EpmlBCStatusRedisTimeout");
		// EpmlBCStatusRedisTimeout times 60, so 5 gives 300; a null parameter falls back to 600,
		// the same as a setting of 10.
		return null != epmlBCStatusRedisTimeout ? epmlBCStatusRedisTimeout.intValue() * 60 : 600;
	}

	public static int getAlgoxJobParallelism() {
		Long epmlBCAlgoxJobParallelism = ParamSettingServiceHelper.getInt(0L, "EpmlBCAlgoxJobParallelism");
		// Falls back to a parallelism of 4 when the parameter is null.
		return null != epmlBCAlgoxJobParallelism ? epmlBCAlgoxJobParallelism.intValue() : 4;
	}

	/**
	 * Reads the field name, primary flag and datatype of every preset field of the given data
	 * model; getDataModelPKField picks the primary one from this collection.
	 */
	public static DynamicObjectCollection getAllTarModelFields(Object datamodelId) {
		QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", datamodelId);

		DynamicObjectCollection presetFields =
				QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
						String.join(",", EpdmDmPresetEnum.field.s(), EpdmDmPresetEnum.isprimary.s(), EpdmDmPresetEnum.datatype.s()),
						filter.toArray());
		return presetFields;
	}

	/**
	 * Looks up the physical columns of a data model's table. The model id is mapped to its main
	 * model to find the table name. The data source comes from the ClickHouse service when that is
	 * the model's store, and otherwise from its db route. A null id returns an empty map.
	 */
	public static Map<String, FieldInfo> getDbFieldInfos(Long dataModelId) {
		if (IDUtils.isNull(dataModelId)) {
			return Collections.emptyMap();
		}
		Map<Long, Long> mainIds = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId));
		DynamicObject dmMainObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
				EpdmDatamodelEnum.table.s(),
				new QFilter(EpdmDatamodelEnum.id.s(), "=", mainIds.get(dataModelId))
						.toArray());
		EPDMDBCommonService tarDataModelService = EPDMDBService.get(dataModelId);

		AbsDataSource ds = tarDataModelService instanceof EPDMDBClickHouseService ?
				((EPDMDBClickHouseService) tarDataModelService).getDs() :
				EpbsDataSourceFactory.getDataSource(tarDataModelService.getDbRoute(), true);

		DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
		List<FieldInfo> fieldInfo = ddlWrapper.getFieldInfo(ds, dmMainObject.getString(EpdmDatamodelEnum.table.s()));

		// Keys are lowercased with Locale.ROOT so callers can look columns up in lower case; two
		// columns differing only in case would make toMap throw IllegalStateException.
		Map<String, FieldInfo> fieldInfoMap = fieldInfo.stream().collect(Collectors.toMap(
				info -> info.getFieldName().toLowerCase(Locale.ROOT),
				info -> info));

		return fieldInfoMap;
	}

	/**
	 * Sends one organisation bean to the executeOrg method of BalanceComputeService in the EPML
	 * app, through the named service factory class and the app route DispatchUtils returns; the
	 * response map is returned unchanged.
	 */
	public static Map<String, Object> computeDispatch(BalanceComputeOrgBean orgBean) {
		String appId = DispatchUtils.getAppRoute(AppTypeEnum.EPML.getAppNum());
		String clazzPath = "kd.epm.epml.servicehelper.ServiceFactory";

		Map<String, Object> params = new HashMap<>(1);
		params.put(param_orgbean, orgBean);
		@SuppressWarnings({"unchecked","uncheck"})
		Map<String, Object> responseMap = (Map<String, Object>) AppBizServiceHelper.invokeBizServiceByGivenClassPath("epm", appId, clazzPath,
				"BalanceComputeService","executeOrg", new Object[]{params});
		return responseMap;
	}

	/**
	 * Reads planId from params as a Long and throws a business exception when params is empty or
	 * the id is null.
	 */
	protected static Long checkPlanId(Map<String, Object> params) {
		Long planId = MapUtils.isNotEmpty(params) ? IDUtils.toLong(params.get(param_planid)) : null;
		if (IDUtils.isNull(planId)) {
			throw new KDBizException(ResManager.loadKDString("请传入余额计算方案ID(planId)。", "BalanceComputeHelper_6", "epm-epml-business"));
		}
		return planId;
	}

	/**
	 * Builds job parameters without starting a job. For each period context of the plan, it asks
	 * the compute service for its organisation beans and groups them under the first bean's
	 * period; if two contexts report the same period, the later list replaces the earlier. The
	 * grouping is serialized as JSON under PARAM_CTX, whereas executePlan serializes contexts to
	 * bytes.
	 */
	public static Map<String, Object> buildExecuteParams(Map<String, Object> params) {
		Long planId = checkPlanId(params);

		LinkedHashMap<String, List<BalanceComputeOrgBean>> periodOrgsMap = new LinkedHashMap<>(16);
		Long progress = ID.genLongId();

		LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = createContexts(progress, Collections.singletonList(planId));
		for (Map.Entry<Long, List<BalanceComputeContext>> entry : contextsMap.entrySet()) {
			for (BalanceComputeContext context : entry.getValue()) {
				BalanceComputeService computeService = BalanceComputeServiceFactory.get(context);
				List<BalanceComputeOrgBean> orgBeans = computeService.getOrgInfos().values().stream().collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(orgBeans)) {
					periodOrgsMap.put(orgBeans.get(0).getPeriod(), orgBeans);
				}
			}
		}

		Map<String, Object> jobParams = new HashMap<>(2);
		jobParams.put("PARAM_CTX", JSONUtils.toJson(periodOrgsMap));
		jobParams.put("progress", progress);
		return jobParams;
	}

	/**
	 * Computes one organisation bean, given either as an object or as a JSON string. Unless async
	 * is the string false in any letter case, the computation is queued on the EPML_BC thread pool
	 * and only the log id is returned. Synchronous calls also return computeByLock's result under
	 * result.
	 */
	public static Map<String, Object> executeOrg(Map<String, Object> params) {
		if (MapUtils.isEmpty(params) || !params.containsKey(param_orgbean)) {
			throw new KDBizException(ResManager.loadKDString("请传入余额计算组织信息(orgBean)。", "BalanceComputeHelper_7", "epm-epml-business"));
		}

		Map<String, Object> result = new HashMap<>(2);
		boolean async = !"false".equalsIgnoreCase((String) params.get(param_async));

		BalanceComputeOrgBean orgBean = null;
		Object orgBeanObj = params.get(param_orgbean);
		if (orgBeanObj instanceof BalanceComputeOrgBean) {
			orgBean = (BalanceComputeOrgBean) orgBeanObj;
		} else if (orgBeanObj instanceof String) {
			orgBean = JSONUtils.parse((String) orgBeanObj, BalanceComputeOrgBean.class);
		}

		if (null == orgBean) {
			throw new KDBizException(ResManager.loadKDString("余额计算组织信息(orgBean)解析失败。", "BalanceComputeHelper_8", "epm-epml-business"));
		}

		BalanceComputeService service = BalanceComputeServiceFactory.getByOrg(orgBean);
		// _orgBean is an effectively final copy for the lambda, since orgBean is reassigned above.
		BalanceComputeOrgBean _orgBean = orgBean;

		result.put("logId", orgBean.getLogId());

		if (async) {
			// The caller gets the log id before the computation ends, so progress must then be
			// read through queryLogs with that id.
			ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_BC).execute(() -> {
				service.computeByLock(_orgBean);
			});
		} else {
			result.put("result", service.computeByLock(_orgBean));
		}

		return result;
	}

	/**
	 * Runs consumer under a distributed lock keyed by organisation number and period, so
	 * organisation A01 in period P03 locks epml/balanceOrgLock/A01_P03. If tryLock(2000) fails, a
	 * running message naming both is thrown. A null bean returns null without locking.
	 */
	public static Object balanceOrgLock(BalanceComputeOrgBean orgBean, Function<BalanceComputeOrgBean, Object> consumer) {
		if (null != orgBean) {
			String lockKey = orgBean.getOrgNumber() + "_" + orgBean.getPeriod();
			try (DLock lock = DLock.create("epml/balanceOrgLock/" + lockKey)) {
				if (!lock.tryLock(2000)) {
					throw new KDBizException(BalanceComputeHelper.computeMsgRunning(orgBean.getOrgNumber(), orgBean.getPeriod()));
				} else {
					return consumer.apply(orgBean);
				}
			}
		}
		return null;
	}

	/**
	 * Queries compute logs by progress id or log id, at least one required. period and orgnumber
	 * narrow the search only together with progress; when both ids are given, all conditions are
	 * combined with and. Each log becomes a map of id, period number, organisation number, status,
	 * submit info and progress, wrapped under result.
	 */
	public static Map<String, Object> queryLogs(Map<String, Object> params) {
		Long progress = IDUtils.toLong(params.get("progress"));
		Long logId = IDUtils.toLong(params.get("logId"));
		String period = (String) params.get("period");
		String orgnumber = (String) params.get("orgnumber");
		if (IDUtils.isNull(progress) && IDUtils.isNull(logId)) {
			throw new KDBizException(ResManager.loadKDString("请传入参数至少一个（progress，logId），可选参数（period，orgnumber）。", "BalanceComputeHelper_10", "epm-epml-business"));
		}

		// Always-true seed condition, so each optional condition below can be appended with and.
		QFilter filter = new QFilter("1", "=", 1);
		if (IDUtils.isNotNull(progress)) {
			filter.and("progress", "=", progress);
			if (StringUtils.isNotEmpty(period)) {
				filter.and("period.number", "=", period);
			}
			if (StringUtils.isNotEmpty(orgnumber)) {
				filter.and("orgnumber", "=", orgnumber);
			}
		}

		if (IDUtils.isNotNull(logId)) {
			filter.and("id", "=", logId);
		}

		DynamicObjectCollection logs = BalanceComputeLogHelper.queryLogs(filter);

		List<Map<String, Object>> result = new ArrayList<>(16);
		for (DynamicObject log : logs) {
			Map<String, Object> logMap = new HashMap<>(10);
			logMap.put("id", log.getLong("id"));
			logMap.put("period", log.getString("period.number"));
			logMap.put("orgnumber", log.getString("orgnumber"));
			logMap.put("status", log.getString("status"));
			logMap.put("submitinfo", log.getString("submitinfo"));
			logMap.put("progress", log.getLong("progress"));
			result.add(logMap);
		}

		return Collections.singletonMap("result", result);
	}

	/**
	 * Marks the given logs with status E and the user-stop message.
	 */
	public static void updateLogByStop(Collection<Long> cancelLogIds) {
		BalanceComputeLogHelper.updateLog(cancelLogIds, EPMDBalanceConstant.ComputeStatus.E, null, ResManager.loadKDString("用户终止", "BalanceComputeService_1", "epm-epml-business"), null);
	}

	/**
	 * Returns true only when the bean has a task id and TaskHelper reports that task stopped; in
	 * that case the bean's log is marked stopped before returning.
	 */
	public static boolean checkTaskStop(BalanceComputeOrgBean orgBean){
		boolean stop = null != orgBean && StringUtils.isNotEmpty(orgBean.getTaskId()) ? TaskHelper.isStop(orgBean.getTaskId()) : false;
		if (stop) {
			updateLogByStop(Collections.singletonList(orgBean.getLogId()));
		}
		return stop;
	}

	private static String genLogStatusCacheKey(Long logId) {
		return "epml_balance_compute_" + logId;
	}

	/**
	 * Caches a log's status code under epml_balance_compute_ plus the log id, expiring after
	 * getStatusRedisTimeout; getLogStatusCache reads the same key.
	 */
	public static void setLogStatusCache(Long logId, EPMDBalanceConstant.ComputeStatus status) {
		AppCacheServiceHelper.put(genLogStatusCacheKey(logId), status.getCode(), getStatusRedisTimeout());
	}

	public static String getLogStatusCache(Long logId) {
		return AppCacheServiceHelper.getString(genLogStatusCacheKey(logId));
	}

	//endregion
	public static QFilter buildFiltersOrgsQFilter(QFilter filter, String compare, String value) {
		CompareTypeEnum cType = CompareTypeEnum.get(compare);
		QFilter tmp = new QFilter("number", "like", value);
		boolean hascp = true;
		switch (cType) {
			case STARTS_WITH:
				tmp.setQFilterHint(QFilterHint.STARTWITH);
				break;
			case CONTAINS:
				tmp.setQFilterHint(QFilterHint.CONTAINS);
				break;
			case ENDS_WITH:
				tmp.setQFilterHint(QFilterHint.ENDWITH);
				break;
			case NOT_STARTS_WITH:
				tmp.__setCP("not like");
				tmp.setQFilterHint(QFilterHint.STARTWITH);
				break;
			case NOT_CONTAINS:
				tmp.__setCP("not like");
				tmp.setQFilterHint(QFilterHint.NOT_CONTAINS);
				break;
			case NOT_ENDS_WITH:
				tmp.__setCP("not like");
				tmp.setQFilterHint(QFilterHint.ENDWITH);
				break;
			case IS_NULL:
				tmp.__setCP("is null");
				break;
			default:
				hascp = false;
				break;
		}

		if (hascp) {
			if (null != filter) {
				filter.and(tmp);
			} else {
				filter = tmp;
			}
		}

		return filter;
	}

	/**
	 * Returns a target-to-source field map for a target data model. With a batchNo, the batch's
	 * compute logs are read newest first, and the first whose SaveAsParams names this target model
	 * and carries tarToSrcField wins. Otherwise, or when no log matches, the mapping entries of
	 * the newest enabled plan for the model are used, keeping only rows with both fields set. An
	 * empty model id gives an empty map.
	 */
	public static Map<String, String> getModelAndBalanceFieldMap(String batchNo, Long targetModelId) {
		Map<String, String> result = new HashMap<>(16);

		if (IDUtils.isNotEmptyLong(targetModelId)) {

			if (StringUtils.isNotEmpty(batchNo)) {
				QFilter qBatchNo = new QFilter("batchno", "=", batchNo);

				DynamicObjectCollection objectList = QueryServiceHelper
						.query("epml_balance_computelog", "submitinfo", new QFilter[] { qBatchNo }, "createtime desc");
				for(DynamicObject obj :objectList ) {
					BalanceComputeOrgBean orgBean = JSONUtils.parse(obj.getString("submitinfo"), BalanceComputeOrgBean.class);
					Map<String, Object> customParams = orgBean.getCustomParams();
					if(customParams != null) {
						Map<String, Object> saveAsParams = (Map<String, Object>) customParams.get("SaveAsParams");
						if(saveAsParams != null) {
							Long _targetModelId = (Long)saveAsParams.get("tarDataModelId");
							if(targetModelId.equals(_targetModelId)) {
								Map<String, String> tar2sourceMap = (Map<String, String>) saveAsParams.get("tarToSrcField");
								if(tar2sourceMap != null) {
									return tar2sourceMap;
								}
							}
						}
					}
				}
			}

			QFilter qTargetModel = new QFilter("tarmodel", "=", targetModelId);
			QFilter qStatus = new QFilter("enable", "=", "1");

			DynamicObject[] objectList = BusinessDataServiceHelper.load("epml_balance_plan",
					"mapping_entries.tar_column,mapping_entries.src_column", new QFilter[] { qTargetModel, qStatus }, "createtime desc", 1);
			if (objectList != null && objectList.length > 0) {
				DynamicObjectCollection entryRows = objectList[0].getDynamicObjectCollection(mapping_entries);
				for (DynamicObject row : entryRows) {
					String tarCol = row.getString("tar_column.field");
					String srcCol = row.getString("src_column.field");
					if (StringUtils.isNotEmpty(tarCol) && StringUtils.isNotEmpty(srcCol)) {
						result.put(tarCol, srcCol);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the voucher filter rows whose fieldKey value is a balance dimension, adding the same
	 * row objects rather than copies. voucherFilters must not be empty, because the new collection
	 * takes its type from the first row.
	 */
	public static DynamicObjectCollection buildBalanceFilters(DynamicObjectCollection voucherFilters, String fieldKey, Set<String> allBalanceDims ) {
		DynamicObjectCollection balanceFilters = new DynamicObjectCollection(voucherFilters.get(0).getDynamicObjectType(), null);
		voucherFilters.stream().filter(e -> allBalanceDims.contains(e.getString(fieldKey))).forEach(e -> balanceFilters.add(e));
		return balanceFilters;
	}

	/**
	 * Builds the form parameter for a plan's schedule page. The job number is the EPML app number
	 * plus _balanceCompute plus the plan id, and it is used to find an existing schedule when none
	 * is passed. Only when no schedule exists is a new JobInfo prepared, with the handler class,
	 * the app id and params scheduletask=true and planId; getTaskContext reads planId under the
	 * same key.
	 */
	public static BillShowParameter openSchedulePage(Long planId, Object scheduleId, String scheduleName) {
		String appId = AppTypeEnum.EPML.getAppNum();
		String tasknumber = appId + "_balanceCompute" + planId;

		JobInfo jobInfo = null;

		scheduleId = null == scheduleId ? ScheduleUtil.getScheduleIdByJobNumber(tasknumber) : scheduleId;
		if (null == scheduleId) {
			jobInfo = new JobInfo();
			jobInfo.setTaskClassname(RealTimeJobBalanceComputePlanHandler.class.getName());
			jobInfo.setTaskDefineId("5D=M5QTU6UC/");
			jobInfo.setAppId(appId);

			Map<String, Object> paramMap = new HashMap<>(2);
			paramMap.put(param_scheduletask, Boolean.TRUE.toString());
			paramMap.put(param_planid, planId);
			jobInfo.setParams(paramMap);

			jobInfo.setNumber(tasknumber);
		}

		BillShowParameter showParameter = ScheduleUtil.openSchedulePage(scheduleId, scheduleName, jobInfo, null);
		showParameter.setFormId("epml_sch_schedule");
		FormOpener.buildInlineStyleCss(showParameter,"910","700");

		return showParameter;
	}

	/**
	 * Builds a scheduled run's contexts: the plan id comes from the job params as a Long, and
	 * getPlanExecutePeriod supplies the custom period. When that returns an empty map,
	 * buildContexts finds neither custom period and uses the plan's own range, and with no
	 * accountorg entry the organisations come from the plan's filters.
	 */
	public static LinkedHashMap<Long, List<BalanceComputeContext>> getTaskContext(Map<String, Object> map, long progress, String scheduleId) {
		Long planId = (Long) map.get(param_planid);
		return createContexts(progress, Lists.newArrayList(planId), Collections.singletonMap(planId, getPlanExecutePeriod(planId, scheduleId)));
	}

	/**
	 * Chooses the single period a scheduled run computes. The plan must be enabled and bound to
	 * the same schedule id, otherwise a business exception is thrown. executeperiod 3 returns an
	 * empty map. Otherwise the current month, formatted as yyyyMM in the default time zone, must
	 * match a period number in the plan's range; 1 picks that period and 2 picks the one before
	 * it. The chosen period becomes both periodstart and periodend.
	 */
	public static Map<String, Object> getPlanExecutePeriod(Long planId, String scheduleId) {
		DynamicObject planDyn = BusinessDataServiceHelper.loadSingle(planId,
				BusinessDataServiceHelper.newDynamicObject("epml_balance_plan").getDynamicObjectType());
		String ep = planDyn.getString(executeperiod);
		String curPeriod = DateTimeUtils.format(new Date(), "yyyyMM", TimeZone.getDefault(), Locale.ROOT);
		Map<String, Object> data = new HashMap<>();
		String exePeriodNumber = null;
		try {
			String planNumber = planDyn.getString("number");
			DynamicObject scheduleDyn = planDyn.getDynamicObject(schedule);
			if (!StatusEnum.ENABLE.getCode().equals(planDyn.getString("enable"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("%1$s：计算方案不为启用状态。", "BalanceComputeHelper_13", "epm-epml-business"), planNumber));
			}

			// The schedule's primary key is cast to String, so the comparison with scheduleId is
			// by string value, and two nulls also count as matching.
			String planScheduleId = null != scheduleDyn ? (String) scheduleDyn.getPkValue() : null;
			if (!Objects.equals(scheduleId, planScheduleId)) {
				throw new KDBizException(String.format(ResManager.loadKDString("%1$s：当前调度计划“%2$s”与方案绑定的调度计划“%3$s”不一致。", "BalanceComputeHelper_14", "epm-epml-business"),
						planNumber, scheduleId, planScheduleId));
			}

			if ("3".equals(ep)) {
				return data;
			}

			DynamicObject periodstartDyn = planDyn.getDynamicObject(BalanceComputeHelper.periodstart);
			DynamicObject periodendDyn = planDyn.getDynamicObject(BalanceComputeHelper.periodend);
			DynamicObject curPeriodDyn = null;

			DynamicObject period = null;

			DynamicObjectCollection periodRange = getPeriodRange(periodstartDyn, periodendDyn);

			// Linear search: in a 12-period range where the current month matches index 4,
			// executeperiod 1 yields index 4 and 2 yields index 3; no match throws the
			// out-of-range message.
			int curPeriodIndex = -1;
			for (int i = 0; i < periodRange.size(); i++) {
				if (periodRange.get(i).getString("number").equals(curPeriod)) {
					curPeriodIndex = i;
					break;
				}
			}
			if (curPeriodIndex != -1) {
				curPeriodDyn = periodRange.get(curPeriodIndex);

				if ("1".equals(ep)) {
					period = PeriodHelper.get().getPeriod(curPeriodDyn.getLong("id"));
				} else if ("2".equals(ep)) {
					period = getPrePeriod(periodstartDyn, periodRange, curPeriodIndex, curPeriodDyn, curPeriod);
				}

			} else {
				throw new KDBizException(String.format(ResManager.loadKDString("当前期间“%s”不在开始期间~结束期间范围内", "BalanceComputeHelper_12", "epm-epml-business"), curPeriod));
			}

			if (null == period) {
				throw new KDBizException(String.format(ResManager.loadKDString("定时执行期间范围不存在：executeperiod=%1$s, 当前期间=%2$s", "BalanceComputeHelper_11", "epm-epml-business"), ep, curPeriod));
			}

			exePeriodNumber = period.getString("number");
			data.put(periodstart, period);
			data.put(periodend, period);
		} finally {
			log.info(String.format("getPlanExecutePeriod: executeperiod=%1$s, 当前期间=%2$s, 执行期间=%3$s", ep, curPeriod, exePeriodNumber));
		}
		return data;
	}

	/**
	 * Reads periods numbered from the start's periodnumber to the end's, within the start period's
	 * outline; the end period contributes only its number.
	 */
	public static DynamicObjectCollection getPeriodRange(DynamicObject periodstartDyn, DynamicObject periodendDyn) {
		DynamicObjectCollection periodRange = PeriodHelper.get().getPeriodRange(
				(Long) periodstartDyn.getDynamicObject("periodoutline").getPkValue(),
				periodstartDyn.getInt("periodnumber"),
				periodendDyn.getInt("periodnumber"));
		return periodRange;
	}

	/**
	 * Returns the period before the current one. Inside the range it is the previous element,
	 * reloaded by id. At the first element it looks outside the range: when the current
	 * periodnumber is above 1, it takes the outline's previous period by number; otherwise it
	 * takes the last period of the outline that getLastPeriodoutlineId gives for the start
	 * period's type and year. A missing id yields null, which getPlanExecutePeriod reports as an
	 * error.
	 */
	public static DynamicObject getPrePeriod(DynamicObject periodstartDyn, DynamicObjectCollection periodRange,
											 int curPeriodIndex, DynamicObject curPeriodDyn, String curPeriod) {
		DynamicObject period = null;
		int prePeriodIndex = curPeriodIndex - 1;
		if (prePeriodIndex >= 0) {
			period = PeriodHelper.get().getPeriod(periodRange.get(prePeriodIndex).getLong("id"));
		} else {
			Long periodoutlineId = (Long) periodstartDyn.getDynamicObject("periodoutline").getPkValue();
			Long periodtypeId = (Long) periodstartDyn.getDynamicObject("periodtype").getPkValue();
			int periodyear = periodstartDyn.getInt("periodyear");

			Pair<Long, String> prePeriodInfo = null;
			if (curPeriodDyn.getInt("periodnumber") > 1) {
				prePeriodInfo = PeriodHelper.get().getPrePeriodId(periodoutlineId, curPeriod);
			} else {
				prePeriodInfo = PeriodHelper.get().getLastPeriodId(PeriodHelper.get().getLastPeriodoutlineId(periodtypeId, periodyear));
			}

			if (null != prePeriodInfo && IDUtils.isNotNull(prePeriodInfo.p1)) {
				period = PeriodHelper.get().getPeriod(prePeriodInfo.p1);
			}
		}
		return period;
	}

	/**
	 * Deletes the schedules bound to the given plans, skipping plans without a schedule; an empty
	 * or null collection does nothing.
	 */
	public static void deleteSchedule(Collection<Long> planIds) {
		if (CollectionUtils.isNotEmpty(planIds)) {
			DynamicObjectCollection list = QueryServiceHelper.query("epml_balance_plan", schedule, new QFilter("id", "in", planIds).toArray());
			List<String> scheduleIds = list.stream().filter(e -> StringUtils.isNotEmpty(e.getString(schedule))).map(e -> e.getString(schedule)).collect(Collectors.toList());
			ScheduleUtil.deleteSchedule(scheduleIds);
		}
	}

	public static DynamicObject getDataModelPKField(Long dataModelId){
		return getDataModelPKField(getAllTarModelFields(dataModelId));
	}

	/**
	 * Returns the first preset field flagged isprimary, or null when none is flagged.
	 */
	public static DynamicObject getDataModelPKField(DynamicObjectCollection allpresetfieldsDyns){
		DynamicObject pkid = allpresetfieldsDyns.stream()
				.filter(e -> e.getBoolean(EpdmDmPresetEnum.isprimary.s()))
				.findFirst().orElseGet(() -> null);
		return pkid;
	}
}
