/*
 * Opens F7 lookup pickers for the dimension fields of a check scene and turns stored member codes
 * or IDs into display names. openRefFieldF7 picks a list form by reference type, and
 * buildRefFieldF7Result converts what that form returns into DimParamter entries. Most name
 * lookups go through qryRefShowNameMulti, which loads the scene and organisation structure plan
 * and chooses a query by reference kind. The batch fillers group values per dimension or column
 * and submit one lookup task each to the EPML_CHECK_COMMON pool via batchExecute4Await.
 * buildDefaultEntityRefFieldInfo supplies a number-keyed reference for preset fields that have no
 * configured one.
 */
package kd.epm.epdm.business.check.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.ddl.BaseDataRefFieldInfo;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.ddl.FieldNumberRefFieldInfo;
import kd.epm.epdm.business.check.model.ddl.RefFieldInfo;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.f7.MutiDimF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Result;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

public class CheckF7Util {

	/**
	 * Custom-parameter key under which showMutiDimF7Page stores the serialized MutiDimF7Parameter;
	 * the opened form must read the same key.
	 */
	public static final String F7_PARAMETER = "f7_parameter";

	/**
	 * A configured ref other than "default" always counts as effective. Without one, only the
	 * seven preset fields listed below count, and these are the fields
	 * buildDefaultEntityRefFieldInfo knows how to default. This method checks getRef, while
	 * buildDefaultEntityRefFieldInfo checks getReFid.
	 */
	public static boolean isEffectiveRefField(Field field) {
		RefFieldInfo fieldInfo = field.getRefFieldInfo();
		if (fieldInfo == null || StringUtils.isEmpty(fieldInfo.getRef()) || "default".equals(fieldInfo.getRef())) {
			// 未配置关联时，仅预置的基础字段视为有效
			return BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField().equals(field.getField())
					|| BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField().equals(field.getField())
					|| BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField().equals(field.getField())
					|| BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField().equals(field.getField())
					|| BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField().equals(field.getField())
					|| BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField().equals(field.getField())
					|| BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField().equals(field.getField());
		} else {
			// Any non-empty, non-"default" ref is accepted without checking its reference type.
			return true;
		}
	}

	/**
	 * Updates the DimParamter objects inside the results in place. Parameters from every result
	 * are first grouped by dimension number, so each dimension's codes are looked up in one query.
	 * For example, two results that each select "account" and "currency" give two lists of two
	 * parameters and two tasks.
	 */
	public static void fillMultiDimF7ResultShowName(long sceneId, long orgStructPlanId,
													Collection<MultiDimF7Result> mutinyResultList) {
		if (CollectionUtils.isEmpty(mutinyResultList)) {
			return;
		}
		// Keyed by dimension number. Each list is touched by exactly one task, so no two tasks
		// share a list.
		Map<String, List<DimParamter>> dimParamters = new HashMap<>();
		mutinyResultList.forEach(multiDimF7Result -> multiDimF7Result.getDimMemSelectRangeMap()
				.forEach((dimNum, dimParamter)
						-> dimParamters.computeIfAbsent(dimNum, k -> Lists.newArrayList()).add(dimParamter)));
		// The scene is loaded once before the tasks are built, and every task reuses it to resolve
		// its field from the balance model.
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
		ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON)
				.batchExecute4Await(dimParamters.entrySet().stream()
						.map(p -> (Runnable) () -> fillShowName(sceneId, orgStructPlanId, sceneInfo.getBalanceModel().getField(p.getKey()), p.getValue()))
						.collect(Collectors.toList()));
	}

	/**
	 * Rewrites the cells of baseDataNumbers in place. fildMap maps a column index to a
	 * balance-model field key, and columns with no matching field are left untouched. columnMap
	 * gives live views of the table, so the put inside each task writes the display name straight
	 * back into the table.
	 */
	public static void fillMultiDimExportCellShowName(long sceneId,
													  HashBasedTable<Integer, Integer, Object> baseDataNumbers,
													  Map<Integer, String> fildMap) {
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
		List<Runnable> tasks = new ArrayList<>(8);
		baseDataNumbers.columnMap()
				.forEach((col, dataMap) -> {
					// fildMap.get(col) may be null for unmapped columns; the null check on the
					// next line then skips them.
					Field field = sceneInfo.getBalanceModel().getField(fildMap.get(col));
					if (field != null) {
						// Storing the resolved reference on the field makes a preset field without
						// configuration take the FieldNumberRefFieldInfo branch of
						// qryRefShowNameMulti. A configured reference is returned unchanged, so
						// setting it again is harmless.
						RefFieldInfo refFieldInfo = buildDefaultEntityRefFieldInfo(sceneInfo, field);
						field.setRefFieldInfo(refFieldInfo);
						tasks.add(() -> {
							// Cell values are turned into strings and de-duplicated, so repeated
							// codes in one column are queried once.
							Set<String> fieldNumbers = dataMap.values().stream().filter(Objects::nonNull)
									.map(Object::toString).collect(Collectors.toSet());
							Map<String, String> ref = qryRefShowNameMulti(sceneId, sceneInfo.getOrgStructPlan(), field, fieldNumbers);
							dataMap.forEach((k, v) -> {
								if (v != null) {
									// An unmatched code stays as it is: a cell "CNY" with no name
									// found keeps "CNY".
									String showName = ref.getOrDefault(v.toString(), v.toString());
									// If the lookup maps a code to an empty name, the cell keeps
									// its original code instead of becoming blank.
									if (StringUtils.isNotEmpty(showName)) {
										dataMap.put(k, showName);
									}
								}
							});
						});
					}
				});
		// Skips the pool call when no column resolved to a field.
		if (!tasks.isEmpty()) {
			ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON).batchExecute4Await(tasks);
		}
	}

	/**
	 * Each parameter gets the name found for its ref number, or the ref number itself when nothing
	 * matches. Duplicate numbers are removed before the query but all parameters are still filled.
	 */
	public static void fillShowName(long sceneId, long orgStructPlanId, Field field, List<DimParamter> dimParamters) {
		List<String> fieldNumbers = dimParamters.stream().map(DimParamter::getRefNumber)
				.distinct().collect(Collectors.toList());
		Map<String, String> ref = qryRefShowNameMulti(sceneId, orgStructPlanId,
				field, fieldNumbers);
		for (DimParamter dimParamter : dimParamters) {
			dimParamter.setShowname(ref.getOrDefault(dimParamter.getRefNumber(), dimParamter.getRefNumber()));
		}
	}

	/**
	 * Only Assistantdata, Enum and Entityobject open a picker; any other known type shows the "not
	 * supported" tip. A missing ref info or an unrecognised type name shows the "text entry only"
	 * tip instead.
	 */
	public static void openRefFieldF7(IFormView iFormView, RefFieldF7Parameter f7Parameter, boolean multiSelect,
			CloseCallBack closeCallBack) {
		if (f7Parameter.getField().getRefFieldInfo() != null) {
			DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(f7Parameter.getField().getRefFieldInfo().getRefType());
			if (refTypeEnum != null) {
				switch (refTypeEnum) {
				case Assistantdata:
					showAssistantListF7(iFormView, f7Parameter, multiSelect, closeCallBack);
					break;
				case Enum:
					showEnumListF7(iFormView, f7Parameter, multiSelect, closeCallBack);
					break;
				case Entityobject:
					showEntityListF7(iFormView, f7Parameter, multiSelect, closeCallBack);
					break;
				default:
					iFormView.showTipNotification(ResManager.loadKDString("暂时不支持打开该基础资料。", "CheckF7Util_2", "epm-epml-formplugin"));
					break;
				}
				// Returning here keeps the fallback tip below from appearing after a picker has
				// opened or a tip has already been shown.
				return;
			}
		}
		iFormView.showTipNotification(ResManager.loadKDString("未知的关联基础资料类型，只能通过文本录入。", "CheckF7Util_1", "epm-epml-formplugin"));
	}

	/**
	 * Mirrors the dispatch of openRefFieldF7, so returnData must be the close result of the picker
	 * that was opened for the same field. A missing ref info or an unhandled type yields an empty
	 * result.
	 */
	public static RefFieldF7Result buildRefFieldF7Result(long sceneId, long orgStructPlanId, Field field, Object returnData) {
		RefFieldF7Result result = new RefFieldF7Result();
		if (field.getRefFieldInfo() != null) {
			DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(field.getRefFieldInfo().getRefType());
			if (refTypeEnum != null) {
				switch (refTypeEnum) {
				case Assistantdata:
					result = buildAssistantF7Result(sceneId, orgStructPlanId, field, returnData);
					break;
				case Enum:
					result = buildEnumF7Result(sceneId, field, returnData);
					break;
				case Entityobject:
					result = buildEntityF7Result(sceneId, orgStructPlanId, field, returnData);
					break;
				default:
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Turns selected assistant-data rows into parameters keyed by the configured ref field's
	 * value. The group filter uses the field's own reFid, while the selected column comes from the
	 * defaulted ref info. Rows sharing one code collapse into one map entry, the later row
	 * winning, so one DimParamter is produced per distinct code.
	 */
	private static RefFieldF7Result buildAssistantF7Result(long sceneId, long orgStructPlanId, Field field, Object returnData) {
		RefFieldInfo refFieldInfo = buildDefaultEntityRefFieldInfo(CheckSceneServiceHelper.loadSceneInfo(sceneId), field);// 构建一个默认的
		List<Object> pks = new ArrayList<>(16);
		// Any other return type contributes no keys.
		if (returnData instanceof ListSelectedRowCollection) {
			((ListSelectedRowCollection) returnData).forEach(listSelectedRow -> pks.add(listSelectedRow.getPrimaryKeyValue()));
		}
		QFBuilder qfBuilder = new QFBuilder("id", "in", pks);
		qfBuilder.and(new QFilter("group", "=", IDUtils.toLong2(field.getRefFieldInfo().getReFid())));
		Map<String, Object> fieldNumberMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("", "bos_assistantdata_detail",
				"id," + refFieldInfo.getRefField(), qfBuilder.toArray(), null)) {
			ds.forEachRemaining(row -> fieldNumberMap.put(String.valueOf(row.get(refFieldInfo.getRefField())), row.get("id")));
		}
		RefFieldF7Result result = new RefFieldF7Result();
		Map<String, String> ref = qryRefShowNameMulti(sceneId, orgStructPlanId, field, fieldNumberMap.keySet());
		fieldNumberMap.forEach((fieldNumber, pkId) -> result.addDimParamter(
				new DimParamter(pkId, fieldNumber, ref.getOrDefault(fieldNumber, fieldNumber))));
		return result;
	}

	/**
	 * Enum values live as entry rows of the enum entity, so the entry primary keys are collected
	 * rather than the header keys. Names come straight from enumname, so no separate name lookup
	 * is needed.
	 */
	private static RefFieldF7Result buildEnumF7Result(long sceneId, Field field, Object returnData) {
		RefFieldInfo refFieldInfo = buildDefaultEntityRefFieldInfo(CheckSceneServiceHelper.loadSceneInfo(sceneId), field);// 构建一个默认的
		List<Object> pks = new ArrayList<>(16);
		if (returnData instanceof ListSelectedRowCollection) {
			((ListSelectedRowCollection) returnData).forEach(listSelectedRow -> pks.add(listSelectedRow.getEntryPrimaryKeyValue()));
		}

		// The header filter restricts the query to the single enum named by reFid, so entries from
		// other enums can't match.
		QFBuilder qfBuilder = new QFBuilder("id", "=", IDUtils.toLong2(refFieldInfo.getReFid()));
		qfBuilder.and(new QFilter("entryentity.id", "in", pks));
		RefFieldF7Result result = new RefFieldF7Result();
		try (DataSet ds = QueryServiceHelper.queryDataSet("",
				DataModelRefTypeEnum.Enum.getEntity(),
				"entryentity.id,entryentity.enumnumber,entryentity.enumname",
				qfBuilder.toArray(), null)) {
			ds.forEachRemaining(row ->
					result.addDimParamter(new DimParamter(row.get("entryentity.id"),
							row.getString("entryentity.enumnumber"), row.getString("entryentity.enumname"))));
		}
		return result;
	}

	/**
	 * Accepts three shapes of close data: a single map carrying "id", a list-selection collection,
	 * or a list of maps or DynamicObjects. Elements of any other type in a list are ignored.
	 */
	private static RefFieldF7Result buildEntityF7Result(long sceneId, long orgStructPlanId, Field field, Object returnData) {
		RefFieldInfo refFieldInfo = buildDefaultEntityRefFieldInfo(CheckSceneServiceHelper.loadSceneInfo(sceneId), field);// 构建一个默认的
		List<Object> pks = new ArrayList<>(16);
		if (returnData instanceof Map) {
			// The single-map id is added as a String, while the other shapes keep their raw key
			// value.
			pks.add(String.valueOf(((Map) returnData).get("id")));
		} else if (returnData instanceof ListSelectedRowCollection) {
			((ListSelectedRowCollection) returnData).forEach(listSelectedRow -> pks.add(listSelectedRow.getPrimaryKeyValue()));
		} else if (returnData instanceof List) {
			for (Object singleData : ((List<Object>) returnData)) {
				if (singleData instanceof Map) {
					pks.add(((Map) singleData).get("id"));
				} else if (singleData instanceof DynamicObject) {
					pks.add(((DynamicObject) singleData).getPkValue());
				}
			}
		}
		Map<String, Object> fieldNumberMap = new HashMap<>(16);
		// reFid is used as the entity number. For a defaulted currency field it is "bd_currency",
		// and the ref field is "number", so the result is keyed by currency number.
		try (DataSet ds = QueryServiceHelper.queryDataSet("", refFieldInfo.getReFid(),
				"id," + refFieldInfo.getRefField(), new QFBuilder("id", "in", pks).toArray(), null)) {
			ds.forEachRemaining(row -> fieldNumberMap.put(String.valueOf(row.get(refFieldInfo.getRefField())), row.get("id")));
		}
		RefFieldF7Result result = new RefFieldF7Result();
		Map<String, String> ref = qryRefShowNameMulti(sceneId, orgStructPlanId, field, fieldNumberMap.keySet());
		fieldNumberMap.forEach((fieldNumber, pkId) -> result.addDimParamter(
				new DimParamter(pkId, fieldNumber, ref.getOrDefault(fieldNumber, fieldNumber))));
		return result;
	}

	/**
	 * 查询维度成员编码对应的显示名称
	 */
	public static String qryRefShowName(Long sceneId, Long orgStructPlanId, Field field, String fieldNumber) {
		return qryRefShowNameMulti(sceneId, orgStructPlanId, field, Collections.singleton(fieldNumber))
				.get(fieldNumber);
	}

	/**
	 * 枚举值F7
	 */
	private static void showEnumListF7(IFormView iFormView, RefFieldF7Parameter f7Parameter, boolean isMultiSelect, CloseCallBack closeCallBack) {
		// Lists only the enum header whose id equals reFid, with the caller's filter ANDed on when
		// present.
		QFilter rootQFilter = new QFilter("id", "=",
				IDUtils.toLong2(f7Parameter.getField().getRefFieldInfo().getReFid()));
		if (f7Parameter.getFilter() != null) {
			rootQFilter.and(f7Parameter.getFilter());
		}
		showBosListF7(iFormView, f7Parameter, DataModelRefTypeEnum.Enum.getEntity(), rootQFilter, isMultiSelect, closeCallBack);
	}

	/**
	 * 实体对象F7
	 */
	private static void showEntityListF7(IFormView iFormView, RefFieldF7Parameter f7Parameter, boolean isMultiSelect, CloseCallBack closeCallBack) {
		// Defaulting lets preset fields open their standard entity. For example, an entity or LCP
		// field in a non-consolidation app gets no default ref, so the user sees the text-entry
		// tip instead of a picker.
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(f7Parameter.getSceneId());
		RefFieldInfo refFieldInfo = buildDefaultEntityRefFieldInfo(sceneInfo, f7Parameter.getField());
		if (StringUtils.isEmpty(refFieldInfo.getRef())) {
			iFormView.showTipNotification(ResManager.loadKDString("本行维度未配置关联基础资料，只能通过文本录入。", "CheckF7Util_3", "epm-epml-formplugin"));
			return;
		}
		String billFormId = refFieldInfo.getReFid();
		QFilter qFilter = f7Parameter.getFilter();
		qFilter = setSpceialQFilter(sceneInfo, qFilter, billFormId);
		// Accounts open through CheckRecordHelper with the scene and preselected rows instead of
		// the generic base-data list.
		if ("epml_account".equals(billFormId)) {
			CheckRecordHelper.showAccountF7(sceneInfo, qFilter, f7Parameter.getSelectRows(),
					isMultiSelect, closeCallBack, iFormView);
		} else {
			showBosListF7(iFormView, f7Parameter, billFormId, qFilter, isMultiSelect, closeCallBack);
		}
	}

	/**
	 * Finds the app that owns the entity's form. For consolidation-type apps whose entity has a
	 * "model" field, it restricts the list to the model of the scene's organisation structure
	 * plan. A null incoming filter becomes a new model filter; otherwise the condition is ANDed
	 * on. In every other case the filter is returned unchanged.
	 */
	private static QFilter setSpceialQFilter(SceneInfo sceneInfo, QFilter qFilter, String billFormId) {
		String appNum = AppReader.getAppNumberById(MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(billFormId, MetaCategory.Form), MetaCategory.Form).getBizappId());
		boolean isCMApp = AppTypeEnum.isCMApp(appNum);
		// 合并类应用中带有model字段的实体，按组织体系方案的模型过滤
		if (isCMApp && EntityMetadataCache.getDataEntityType(billFormId)
				.getAllFields().containsKey("model")) {
			OrgStructPlan orgStructPlan = OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan());
			qFilter = qFilter == null
					? new QFilter("model", "=", orgStructPlan.getModelId())
					: qFilter.and("model", "=", orgStructPlan.getModelId());
		}
		return qFilter;
	}

	/**
	 * 辅助维度F7
	 */
	private static void showAssistantListF7(IFormView view, RefFieldF7Parameter f7Parameter, boolean isMultiSelect,
			CloseCallBack closeCallBack) {
		// Restricts the list to detail items of the assistant-data group identified by reFid.
		QFilter qFilter = new QFilter("group", "=", IDUtils.toLong2(f7Parameter.getField().getRefFieldInfo().getReFid()));
		if (f7Parameter.getFilter() != null) {
			qFilter.and(f7Parameter.getFilter());
		}
		showBosListF7(view, f7Parameter, "bos_assistantdata_detail", qFilter, isMultiSelect, closeCallBack);
	}

	/**
	 * Resolves the F7 list form from the entity's base-data form metadata. Any failure, including
	 * a ClassCastException when the root is not a BasedataFormAp, is reported as "not supported"
	 * rather than thrown. The list opens modally at 960x580 in lookup mode.
	 */
	private static void showBosListF7(IFormView view, RefFieldF7Parameter f7Parameter, String billFormId,
			QFilter qFilter, boolean isMultiSelect, CloseCallBack closeCallBack) {
		try{
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(billFormId, MetaCategory.Form), MetaCategory.Form);
			String listFormId = ((BasedataFormAp)formMeta.getRootAp()).getListMeta()
					.getRootAp().getF7ListFormId();
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setFormId(listFormId);
			listShowParameter.setBillFormId(billFormId);
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("580px");
			listShowParameter.getOpenStyle().setInlineStyleCss(css);
			listShowParameter.setShowApproved(true);
			listShowParameter.setShowUsed(true);
			listShowParameter.setLookUp(true);
			listShowParameter.setShowFilter(true);
			listShowParameter.setShowQuickFilter(false);
			listShowParameter.setMultiSelect(isMultiSelect);
			listShowParameter.setShowTitle(false);
			listShowParameter.setHasRight(true);
			listShowParameter.setF7Style(0);
			listShowParameter.setCloseCallBack(closeCallBack);
			// A null filter adds nothing, so the full list is shown.
			if (qFilter != null) {
				listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
			if (StringUtils.isNotEmpty(f7Parameter.getCaption())) {
				listShowParameter.setCaption(f7Parameter.getCaption());
			}
			// Preselects previously chosen rows so that reopening the picker keeps the current
			// selection.
			if (CollectionUtils.isNotEmpty(f7Parameter.getSelectRows())) {
				listShowParameter.setSelectedRows(f7Parameter.getSelectRows().toArray());
			}
			view.showForm(listShowParameter);
		} catch (Throwable t){
			view.showTipNotification(ResManager.loadKDString("暂时不支持打开该基础资料。", "CheckF7Util_2", "epm-epml-formplugin"));
		}
	}

	/**
	 * 创建一个默认的基础资料F7
	 * 默认创建时，以维度成员的number来存储值
	 */
	private static RefFieldInfo buildDefaultEntityRefFieldInfo(SceneInfo sceneInfo, Field field) {
		RefFieldInfo fieldInfo = field.getRefFieldInfo();
		if (fieldInfo == null || StringUtils.isEmpty(fieldInfo.getReFid()) || "default".equals(fieldInfo.getReFid())) {
			fieldInfo = new FieldNumberRefFieldInfo();
			fieldInfo.setRefType(DataModelRefTypeEnum.Entityobject.name());
			// Stored as a JSON array string, which qryRefShowNameMulti parses with
			// JSONArray.parseArray.
			fieldInfo.setShowfields("['number','name']");
			fieldInfo.setRefsymbol("|");
			if (BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField().equals(field.getField())
					|| BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField().equals(field.getField())) {
				OrgStructPlan orgStructPlan = OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan());
				boolean isCMApp = AppTypeEnum.isCMApp(orgStructPlan.getAppType().getAppNum());
				if (isCMApp) {
					fieldInfo.setRef("bcm_entitymembertree");
					fieldInfo.setReFid("bcm_entitymembertree");
				}
			} else if (BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField().equals(field.getField())
					|| BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField().equals(field.getField())) {
				fieldInfo.setRef("bd_currency");
				fieldInfo.setReFid("bd_currency");
			} else if (BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField().equals(field.getField())
					|| BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField().equals(field.getField())) {
				fieldInfo.setRef("epml_period");
				fieldInfo.setReFid("epml_period");
			} else if (BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField().equals(field.getField())) {
				fieldInfo.setRef("epml_account");
				fieldInfo.setReFid("epml_account");
			}
			fieldInfo.setRefField("number");
		}
		return fieldInfo;
	}

	/**
	 * The parameter is passed as serialized bytes rather than as an object, so MutiDimF7Parameter
	 * must be serializable by ObjectSerialUtil. The close callback is optional.
	 */
	public static void showMutiDimF7Page(IFormView view, MutiDimF7Parameter f7Parameter, CloseCallBack closeCallBack) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epml_check_mutif7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(f7Parameter.getCaption());
		showParameter.setCustomParam(F7_PARAMETER, ObjectSerialUtil.toByteSerialized(f7Parameter));
		if (closeCallBack != null) {
			showParameter.setCloseCallBack(closeCallBack);
		}
		view.showForm(showParameter);
	}

	/**
	 * Builds one "【field content|member text】" segment per dimension that exists in the balance
	 * model and joins them with single spaces. Two resolved dimensions give two bracketed
	 * segments. A null result gives null, and an empty map gives an empty string.
	 */
	public static String toPlantString(Long sceneId, MultiDimF7Result f7Result) {
		if (f7Result == null) {
			return null;
		}
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
		StringJoiner sb = new StringJoiner(" ");
		f7Result.getDimMemSelectRangeMap().forEach((dimNum, dimensionMember) -> {
			Field field = sceneInfo.getBalanceModel().getField(dimNum);
			if (field != null) {
				sb.add("【" + field.getContent() + "|" + dimensionMember.toPlantString() + "】");
			}
		});
		return sb.toString();
	}

	/**
	 * Replaces raw values in the page rows with display names, column by column. Detail base-data
	 * columns get a Field built on the spot and keyed by id. Non-detail base-data columns are
	 * skipped. Every other column resolves its field from the balance model through its relation
	 * key.
	 */
	public static void dealRefShowNameMulti(Long sceneId, Long orgStructPlanId,
											CheckCreateColumnParam createColumnParam, DynamicObjectCollection pageData) {
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
		// A null organisation plan id falls back to the scene's own plan.
		final long finalOrgStructPlanId = IDUtils.isNull(orgStructPlanId) ?
				sceneInfo.getOrgStructPlan() : orgStructPlanId;
		// The multimap de-duplicates values per column, so each distinct value is queried once
		// even when it appears in many rows.
		HashMultimap<Column, Object> dim2MemNums = HashMultimap.create();
		Map<Column, Field> columnFieldMap = new HashMap<>(16);
		Field field = null;
		for (Column column : createColumnParam.getColumns().values()) {
			DynamicProperty property = pageData.getDynamicObjectType().getProperty(column.getFieldKey());
			if (column.isBaseData()) {
				if (column.isDetail()){
					field = new Field();
					String entityName = column.getEntityName();
					// The entity comes from the column when given, otherwise from the
					// BasedataProp's base entity id.
					if (StringUtils.isEmpty(entityName) && property instanceof BasedataProp) {
						entityName = ((BasedataProp) property).getBaseEntityId();
					}
					field.setRefFieldInfo(new BaseDataRefFieldInfo(entityName, Collections.singletonList("name"), "|")
							.setRefField("id"));
					columnFieldMap.put(column, field);
				}
				else continue;
			}
			else {
				field = sceneInfo.getBalanceModel().getField(column.getRelationFieldKey());
			}
			String propertyKey = column.getPropertyKey();
			// Only effective reference fields have their values collected; other columns keep
			// their raw values.
			if (field != null && isEffectiveRefField(field)) {
				columnFieldMap.put(column, field);
				for (DynamicObject row : pageData) {
					dim2MemNums.put(column, row.get(propertyKey));
				}
			}
		}
		// Concurrent map because the lookup tasks write their results from pool threads.
		Map<Column, Map<Object, String>> dim2MemNumsMap = new ConcurrentHashMap<>();
		List<Runnable> runnables = Lists.newArrayList();
		dim2MemNums.asMap().forEach((column, fieldNumber) -> {
			if (CollectionUtils.isEmpty(fieldNumber)) {
				return;
			}
			Field realField = columnFieldMap.get(column);
			runnables.add(() -> dim2MemNumsMap.put(column, qryRefShowNameMulti(sceneId,
					finalOrgStructPlanId, realField, fieldNumber)));
		});
		ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON).batchExecute4Await(runnables);
		// Returns early when there was nothing to translate.
		if (dim2MemNumsMap.isEmpty()) {
			return;
		}
		dim2MemNumsMap.forEach((column, transMap) -> {
			String propertyKey = column.getPropertyKey();
			Field realField = columnFieldMap.get(column);
			if (realField == null) {
				return;
			}
			for (DynamicObject row : pageData) {
				Object fieldValue = row.get(propertyKey);
				// Base-data lookups are keyed by Long id, so the raw value is converted first, and
				// an id with no name found becomes null. Other columns fall back to the value's
				// string form: code "1001" with no match stays "1001".
				if (realField.getRefFieldInfo() instanceof BaseDataRefFieldInfo) {
					row.set(propertyKey, transMap.get(IDUtils.toLong2(fieldValue)));
				} else {
					row.set(propertyKey, transMap.getOrDefault(fieldValue, String.valueOf(fieldValue)));
				}
			}
		});
	}

	/**
	 * Lookup behind every name translation. The key type T must match the branch: Long ids for
	 * BaseDataRefFieldInfo and String codes for FieldNumberRefFieldInfo. Any other RefFieldInfo
	 * subtype yields an empty map.
	 */
	private static <T> Map<T, String> qryRefShowNameMulti(Long sceneId, Long orgStructPlanId, Field field,
														  Collection<T> fieldNumber) {
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
		OrgStructPlan orgStructPlan = IDUtils.isNull(orgStructPlanId)
				? OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan())
				: OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
		RefFieldInfo fieldInfo = field.getRefFieldInfo();
		if (fieldInfo == null) {
			return Collections.emptyMap();
		}
		Map<T, String> result = new HashMap<>(16);
		// The parsed list also receives the key field below, so the key is selected alongside the
		// display fields.
		List<String> showFieldList = JSONArray.parseArray(fieldInfo.getShowfields(), String.class);
		if (fieldInfo instanceof BaseDataRefFieldInfo) {
			String entityName = fieldInfo.getRef();
			if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(entityName)) {
				showFieldList.add(fieldInfo.getRefField());
				// Values are converted to Long ids and de-duplicated; for example "101" and 101L
				// both become 101L.
				Collection<Long> fieldIdList = fieldNumber.stream().map(IDUtils::toLong2).collect(Collectors.toSet());
				try (DataSet dataSet = QueryServiceHelper.queryDataSet("", entityName,
						String.join(",", new HashSet(showFieldList)),
						new QFilter[]{new QFilter(fieldInfo.getRefField(), "in", fieldIdList)}, null)) {
					// The name column is read regardless of which show fields were configured.
					dataSet.forEachRemaining(row -> result.put((T) row.getLong(fieldInfo.getRefField()),
							row.getString("name")));
				}
			}
		} else if (fieldInfo instanceof FieldNumberRefFieldInfo) {
			EPDMDataModelPreset epdmDataModelPreset = new EPDMDataModelPreset();
			epdmDataModelPreset.setRef(fieldInfo.getRef());
			epdmDataModelPreset.setRefField(fieldInfo.getRefField());
			epdmDataModelPreset.setRefSymbol(fieldInfo.getRefsymbol());
			epdmDataModelPreset.setRefType(fieldInfo.getRefType());
			epdmDataModelPreset.setShowFields(fieldInfo.getShowfields());
			// Codes are stringified and de-duplicated before any query.
			Collection<String> fieldNumberList = fieldNumber.stream().map(String::valueOf).collect(Collectors.toSet());
			if (DataModelRefTypeEnum.Enum.name().equals(fieldInfo.getRefType())) {
				// Enum codes are matched only within the enum whose id is reFid.
				QFBuilder qfBuilder = new QFBuilder("id", "=", IDUtils.toLong2(fieldInfo.getReFid()));
				qfBuilder.and(new QFilter("entryentity.enumnumber", "in", fieldNumberList));
				try (DataSet ds = QueryServiceHelper.queryDataSet("",
						DataModelRefTypeEnum.Enum.getEntity(),
						"entryentity.enumnumber,entryentity.enumname",
						qfBuilder.toArray(), null)) {
					ds.forEachRemaining(row ->
							result.put((T) row.getString("entryentity.enumnumber"),
									row.getString("entryentity.enumname")));
				}
				return result;
			} else if (DataModelRefTypeEnum.Entityobject.name().equals(fieldInfo.getRefType())) {
				// Preset fields are matched case-insensitively here, unlike the exact matches
				// elsewhere in this class. Each preset entity is queried with a filter scoped to
				// the scene.
				if (BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField().equalsIgnoreCase(field.getField())
						|| BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField().equalsIgnoreCase(field.getField())) {
					// Organisation members are limited to the plan's model and consolidation
					// scheme number.
					QFilter qFilter = new QFilter("model", "=", orgStructPlan.getModelId());
					qFilter.and("cslscheme.number", "=", orgStructPlan.getOrgSchemeNumber());
					return (Map<T, String>) DataModelPresetHelper.qryRefShowNameByEntity("bcm_entitymembertree", epdmDataModelPreset,
							fieldNumberList, JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class),
							qFilter);
				} else if (BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField().equalsIgnoreCase(field.getField())) {
					// Accounts are limited to the scene's account catalog.
					QFilter qFilter = new QFilter("catalog", "=", sceneInfo.getAccountObject());
					return (Map<T, String>) DataModelPresetHelper.qryRefShowNameByEntity("epml_account", epdmDataModelPreset,
							fieldNumberList, JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class),
							qFilter);
				} else if (BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField().equalsIgnoreCase(field.getField())
						|| BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField().equalsIgnoreCase(field.getField())) {
					// Currencies have no scene scope, so a 1=1 filter matching every row is
					// passed.
					QFilter qFilter = new QFilter("1", "=", 1);
					return (Map<T, String>) DataModelPresetHelper.qryRefShowNameByEntity("bd_currency", epdmDataModelPreset,
							fieldNumberList, JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class),
							qFilter);
				} else if (BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField().equalsIgnoreCase(field.getField())
						|| BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField().equalsIgnoreCase(field.getField())) {
					// Periods are limited to the scene's period type.
					QFilter qFilter = new QFilter("periodtype", "=", sceneInfo.getPeriodType());
					return (Map<T, String>) DataModelPresetHelper.qryRefShowNameByEntity("epml_period", epdmDataModelPreset,
							fieldNumberList, JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class),
							qFilter);
				}
			}
			// Reached for non-enum, non-entity ref types and for entity refs that are not preset
			// fields.
			return (Map<T, String>) DataModelPresetHelper.qryRefShowNameMulti(epdmDataModelPreset, fieldNumberList);
		}
		// Holds base-data names, or stays empty when the base-data ref names no entity.
		return result;
	}


}
