/*
 * Loads check-scenario data for a scene id and keeps it in the common global cache under three
 * keys: scene info, scene route and scene config. loadSceneInfo reads the epml_checkscenario
 * record, turns its field rows into Field objects by category, then appends preset base-data
 * fields through repairSceneInfoModel, the same step buildDefaultSceneInfo uses for a new scene.
 * getSceneConfig reads the epml_checkconfig row, or creates it under a distributed lock, and
 * splits it into bl, vl and et sub-objects. enableSceneInfo writes the stored status and then
 * drops the info and route cache entries so the next load rereads them, while config entries are
 * dropped only through clearSceneConfigCache.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.ddl.FieldNumberRefFieldInfo;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.ddl.RefFieldInfo;
import kd.epm.epdm.business.check.model.scene.BalanceModel;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.model.scene.VoucherModel;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckTypeEnum;
import kd.epm.epdm.common.check.enums.FieldCategoryEnum;

@SuppressWarnings("unchecked")
public class CheckSceneServiceHelper {

	protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(CheckSceneServiceHelper.class);

	/**
	 * 启用、禁用场景
	 *
	 * @param sceneId
	 * @param isEnable
	 */
	public static SceneInfo enableSceneInfo(long sceneId, boolean isEnable) {
		// Delegates with isForceUpdate false, so nothing is built or saved when the scene already
		// has the requested status.
		return enableSceneInfo(sceneId, isEnable, false);
	}

	/**
	 * The SceneInfo returned is the one loaded before any change; the status update is applied to
	 * a separate DynamicObject, so the returned object still carries the earlier status.
	 */
	public static SceneInfo enableSceneInfo(long sceneId, boolean isEnable, boolean isForceUpdate) {
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);

		// XOR is true only when the requested state differs from the current one, e.g. isEnable
		// true on an enabled scene gives true ^ true = false and the block is skipped unless
		// forced.
		if (isForceUpdate || isEnable ^ sceneInfo.isEnable()) {
			// 更新数据模型路由
			if (isEnable) {
				// Runs before the status is saved, so if building the model throws, the status
				// write and the cache clearing below are never reached.
				CheckDDLServiceHelper.buildSceneDataModel(sceneId); // 创建数据模型
			}

			// 同步状态
			PlatUtil.executeWithTX(tx -> {
				// Loads only id and billstatus, the two properties needed to set and save the new
				// status.
				DynamicObject sceneInfoObj = BusinessDataServiceHelper.loadSingle(sceneId,
						"epml_checkscenario", "id,billstatus");
				sceneInfoObj.set("billstatus",
					isEnable ? CheckBillnoStatusEnum.EABLE.getStatus(): CheckBillnoStatusEnum.UNEABLE.getStatus());
				SaveServiceHelper.save(new DynamicObject[] { sceneInfoObj });
			});

			// 清除缓存
			clearSceneInfoCache(sceneId);
		}
		// Cache entries were invalidated above, so callers wanting the updated state should call
		// loadSceneInfo again instead of using this object.
		return sceneInfo;
	}

	/**
	 * 获取场景差异校验配置
	 */
	public static JSONObject getSceneVLConfig(long sceneId) {
		// Returns null when the config object is empty, which happens when the creation lock in
		// getSceneConfig was not acquired in time.
		return getSceneConfig(sceneId).getJSONObject("vl");
	}

	/**
	 * 获取场景平衡校验配置
	 */
	public static JSONObject getSceneBLConfig(long sceneId) {
		return getSceneConfig(sceneId).getJSONObject("bl");
	}

	/**
	 * 获取发布异常单配置
	 */
	public static JSONObject getScenePushEntriesConfig(long sceneId) {
		return getSceneConfig(sceneId).getJSONObject("et");
	}

	/**
	 * 获取场景公共配置
	 */
	public static JSONObject getSceneConfig(long sceneId) {
		// The loader lambda runs only on a cache miss; its result is the JSONObject with id, bl,
		// vl and et keys.
		return (JSONObject) GlobalCacheServiceHelper.getCommonCache().getOrLoad(buildSceneConfigCacheKey(sceneId), () -> {
			DynamicObject configDyn = null;

			QFBuilder qfBuilder = new QFBuilder("scene", "=", sceneId);
			// At most one key is requested, so if several config rows exist for the scene only the
			// first returned is used.
			List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("epml_checkconfig",
				qfBuilder.toArray(), null, 1);
			if (CollectionUtils.isNotEmpty(pkIds)) {
				configDyn = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "epml_checkconfig");
			} else {
				// Double-checked creation: the lookup above runs without the lock and is repeated
				// inside it, so concurrent callers for the same scene id do not both insert a
				// config row.
				try (DLock dc = DLock.create("getSceneConfig_" + sceneId, ResManager.loadKDString("初始化情景参数", "CheckSceneServiceHelper_1", "epm-epml-business"));) { // 双重检查锁
					// Waits up to 600000 ms; if the lock is not obtained, configDyn stays null and
					// an empty config object is returned.
					if (dc.tryLock(600000)) {
						// Rechecked because another caller may have created the row while this one
						// waited for the lock.
						if (QueryServiceHelper.exists("epml_checkconfig", qfBuilder.toArray())) { // 存在,不重复处理(等锁期间释放掉)
							List<Object> pkIdsList = QueryServiceHelper.queryPrimaryKeys("epml_checkconfig",
									qfBuilder.toArray(), null, 1);
							configDyn = BusinessDataServiceHelper.loadSingle(pkIdsList.get(0), "epml_checkconfig");
						} else {
							try {
								// 初始化数据
								configDyn = BusinessDataServiceHelper.newDynamicObject("epml_checkconfig");
								// A fresh global id is set explicitly so the new row's id is known
								// before saving and can be put into the returned config.
								configDyn.set("id", GlobalIdUtil.genGlobalLongId());
								configDyn.set("scene", sceneId);
								configDyn.set("work_area_size", 50);// 兼容--》工作区大小
								configDyn.set("vl_work_area_size", 50);// 差异校验-》工作区大小
								configDyn.set("cachepartition", BalanceComputeHelper.getCachePartition());// 缓存分区
								configDyn.set("parallelism", BalanceComputeHelper.getAlgoxJobParallelism());// 并发数
								configDyn.set("et_parallelism", 5);// 推送-》并发数
								configDyn.set("et_work_area_size", 10000);// 推送-》工作区大小
								SaveServiceHelper.save(new DynamicObject[] { configDyn });
							} finally {
								dc.unlock();
							}
						}
					}
				}
			}
			// Built from configDyn whether it was found or just created, so a new scene gets the
			// defaults set above immediately.
			JSONObject config = new JSONObject();
			if (configDyn != null) {
				config.put("id", configDyn.getLong("id"));
				config.put("bl", buildBLConfig(configDyn));
				config.put("vl", buildVlConfig(configDyn));
				config.put("et", buildETConfig(configDyn));
			}

			return config;
		});
	}

	/**
	 * Non-positive stored values fall back to defaults, e.g. et_parallelism 0 gives parallelism 5
	 * and et_work_area_size -1 gives work_area_size 10000.
	 */
	private static Object buildETConfig(DynamicObject configDyn) {
		JSONObject config = new JSONObject();
		if (configDyn != null) {
			int parallelism = configDyn.getInt("et_parallelism");
			int et_work_area_size = configDyn.getInt("et_work_area_size");
			config.put("parallelism", parallelism > 0 ? parallelism:5);
			config.put("work_area_size", et_work_area_size > 0 ? et_work_area_size : 10000);
		}
		return config;
	}

	/**
	 * Math.max floors the size at 1, so a stored 0 or negative vl_work_area_size becomes 1.
	 */
	private static JSONObject buildVlConfig(DynamicObject configDyn) {
		JSONObject config = new JSONObject();
		if (configDyn != null) {
			config.put("work_area_size", Math.max(1, configDyn.getInt("vl_work_area_size")));
		}
		return config;
	}

	/**
	 * Only work_area_size is floored at 1; cachepartition and parallelism are passed through as
	 * stored, including 0.
	 */
	private static JSONObject buildBLConfig(DynamicObject configDyn) {
		JSONObject config = new JSONObject();
		if (configDyn != null) {
			config.put("work_area_size", Math.max(1, configDyn.getInt("work_area_size")));
			config.put("cachepartition", configDyn.getInt("cachepartition"));
			config.put("parallelism", configDyn.getInt("parallelism"));
		}
		return config;
	}

	/**
	 * A scene id with no record yields the shared SceneInfo.EMPTY_SCENEINFO rather than null.
	 */
	public static SceneInfo loadSceneInfo(long sceneId) {
		return (SceneInfo) GlobalCacheServiceHelper.getCommonCache().getOrLoad(buildSceneInfoCacheKey(sceneId), () -> {
			if (!QueryServiceHelper.exists("epml_checkscenario", Long.valueOf(sceneId))) {
				return SceneInfo.EMPTY_SCENEINFO;
			}

			SceneInfo sceneInfo = new SceneInfo();
			DynamicObject sceneInfoObj = BusinessDataServiceHelper.loadSingle(sceneId,
					"epml_checkscenario");
			sceneInfo.setPkId(sceneInfoObj.getLong("id"));
			sceneInfo.setBillStatus(sceneInfoObj.getString("billstatus"));
			sceneInfo.setNumber(sceneInfoObj.getString("number"));
			sceneInfo.setName(sceneInfoObj.getLocaleString("name"));
			sceneInfo.setCheckType(
					"0".equals(sceneInfoObj.getString("checktype")) ? CheckTypeEnum.DETAIL : CheckTypeEnum.BALANCE);
			// The ".id" suffix reads the id of the referenced object, giving 0 style primitives
			// through getLong when the reference is empty.
			sceneInfo.setPeriodType(sceneInfoObj.getLong("periodtype.id"));
			sceneInfo.setAccountObject(sceneInfoObj.getLong("accountobject.id"));
			sceneInfo.setOrgStructPlan(sceneInfoObj.getLong("tarmodelplan.id"));
			sceneInfo.setRateplan(sceneInfoObj.getLong("rateplan.id"));
			sceneInfo.setGroupNum(sceneInfoObj.getInt("groupnum"));

			// 自定义字段、认定字段
			buildFieldByDynaCollection(sceneInfo, sceneInfoObj.getDynamicObjectCollection("fields"));

			// 基础字段
			repairSceneInfoModel(sceneInfo);

			return sceneInfo;
		});
	}

	/**
	 * 场景路由信息
	 */
	public static SceneRouteBean loadSceneRoute(long sceneId) {
		// When no epml_sceneroute row exists, the five route beans are left unset but link and
		// dbRoute are still filled in.
		return (SceneRouteBean) GlobalCacheServiceHelper.getCommonCache().getOrLoad(buildSceneRouteCacheKey(sceneId), () -> {
			SceneRouteBean sceneRoute = new SceneRouteBean();
			// Every property of epml_sceneroute is selected so all route columns used below are
			// available.
			Set<String> fields = DynUtils.getDynamicTypeProperties("epml_sceneroute");
			DynamicObject sceneInfoObj = QueryServiceHelper.queryOne("epml_sceneroute", String.join(",", fields),
					new QFBuilder("scene", "=", sceneId).toArray());
			sceneRoute.setSceneId(sceneId);
			if (sceneInfoObj != null) { // 为空：需初始化
				sceneRoute.setVoucherModelRouteBean(new MainModelRouteBean(sceneInfoObj.getLong("vouchermodel"),
						sceneInfoObj.getString("vouchertable"), sceneInfoObj.getString("voucherform")));
				sceneRoute.setBalanceModelRouteBean(new MainModelRouteBean(sceneInfoObj.getLong("balancemodel"),
						sceneInfoObj.getString("balancetable"), sceneInfoObj.getString("balanceform")));
				sceneRoute.setElimRouteBean(new MainModelRouteBean(sceneInfoObj.getLong("elimmodel"),
						sceneInfoObj.getString("elimreporttable"), sceneInfoObj.getString("elimreport")));
				sceneRoute.setCheckSumReportFormRouteBean(new MainModelRouteBean(sceneInfoObj.getLong("checksummodel"),
						sceneInfoObj.getString("checksumreporttable"), sceneInfoObj.getString("checksumreportform")));
				sceneRoute.setCheckDetailReportFormRouteBean(
						new MainModelRouteBean(sceneInfoObj.getLong("checkdetailmodel"),
								sceneInfoObj.getString("checkreportdetailtable"),
								sceneInfoObj.getString("checkdetailreportform")));
			}
			sceneRoute.setLink(CheckDDLServiceHelper.getDefaultLink().getString("number"));
			sceneRoute.setDbRoute(EPDMConstant.getDBRoute().getRouteKey());

			return sceneRoute;
		});
	}

	/**
	 * 清除场景缓存
	 */
	public static void clearSceneInfoCache(Object... sceneIds) {
		for (Object sceneId : sceneIds) {
			// Info and route keys are dropped together for each id; the config key is untouched.
			GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[] { buildSceneInfoCacheKey(sceneId), buildSceneRouteCacheKey(sceneId) });
		}
	}

	/**
	 * 清除场景参数配置缓存
	 */
	public static void clearSceneConfigCache(Object... sceneIds) {
		for (Object sceneId : sceneIds) {
			// Only the config key is dropped, so scene info and route stay cached.
			GlobalCacheServiceHelper.getCommonCache().invalidateByKey(buildSceneConfigCacheKey(sceneId));
		}
	}

	public static String buildSceneInfoCacheKey(Object sceneId) {
		// Uses the id's string form, so Long 5 and String "5" both map to "sceneInfo_5"; the
		// builders are public so other code can reach the same entries.
		return "sceneInfo_" + sceneId;
	}

	public static String buildSceneRouteCacheKey(Object sceneId) {
		return "loadSceneRoute_" + sceneId;
	}

	public static String buildSceneConfigCacheKey(Object sceneId) {
		return "sceneConfig_" + sceneId;
	}

	/**
	 * Field转换
	 * @param sceneInfo
	 * @param fields
	 */
	private static void buildFieldByDynaCollection(SceneInfo sceneInfo, DynamicObjectCollection fields) {
		for (DynamicObject fieldDyna : fields) {
			// Rows whose fieldtype maps to no FieldCategoryEnum are skipped entirely.
			FieldCategoryEnum categoryEnum = FieldCategoryEnum.getByCategory(fieldDyna.getString("fieldtype"));
			if (categoryEnum == null){
				continue;
			}
			Field field = new Field();
			field.setField(fieldDyna.getString("field"));
			field.setLabel(fieldDyna.getString("label"));
			field.setContent(fieldDyna.getLocaleString("content"));
			field.setDataType(fieldDyna.getString("datatype"));
			// The primary-key flag comes only from the field name being "fid", not from a stored
			// column.
			field.setPrimary("fid".equals(field.getField()));// 主键
			field.setPreset(fieldDyna.getBoolean("preset"));// 是否预置
			field.setRemark(fieldDyna.getString("remark"));
			field.setPkId(fieldDyna.getLong("id"));

			// Each custom field gets its own ref info even when it is not a reference field,
			// carrying whatever ref columns the row holds.
			RefFieldInfo refFieldInfo = new FieldNumberRefFieldInfo();
			refFieldInfo.setRefType(fieldDyna.getString("reftype"));
			refFieldInfo.setRef(fieldDyna.getString("ref"));
			refFieldInfo.setShowfields(fieldDyna.getString("showfields"));
			refFieldInfo.setRefsymbol(fieldDyna.getString("refsymbol"));
			refFieldInfo.setReFid(fieldDyna.getString("refid"));
			refFieldInfo.setRefField(fieldDyna.getString("reffield"));
			field.setRefFieldInfo(refFieldInfo);

			sceneInfo.addField(categoryEnum, field);
		}
	}

	/**
	 * 初始化默认SceneInfo
	 **/
	public static SceneInfo buildDefaultSceneInfo() {
		// Only builds an in-memory object with a new id; nothing is saved here.
		SceneInfo sceneInfo = new SceneInfo();
		sceneInfo.setPkId(GlobalIdUtil.genGlobalLongId()); //生成主键
		sceneInfo.setCheckType(CheckTypeEnum.DETAIL);// 默认明细
		repairSceneInfoModel(sceneInfo);
		return sceneInfo;
	}

	/**
	 * 子集修复
	 */
	private static void repairSceneInfoModel(SceneInfo sceneInfo) {
		// Appends preset fields per category; each list from the map is iterated, so every
		// category used below must be present in it.
		Map<FieldCategoryEnum, List<BaseDataFieldEnum>> fieldMap = BaseDataFieldEnum.getFieldByCategory();

		VoucherModel voucherModel = sceneInfo.getVoucherModel();
		for (BaseDataFieldEnum fieldEnum : fieldMap.get(FieldCategoryEnum.VOUCHER_HEAD)) {
			voucherModel.addHeadField(buildField(fieldEnum));
		}
		for (BaseDataFieldEnum fieldEnum : fieldMap.get(FieldCategoryEnum.VOUCHER_LINE)) {
			voucherModel.addLineField(buildField(fieldEnum));
		}
		// The primary field is added before the VOUCHER_IT fields, so it heads the voucher it
		// list; the balance model does the same below.
		voucherModel.addItField(buildPrimaryField());
		for (BaseDataFieldEnum fieldEnum : fieldMap.get(FieldCategoryEnum.VOUCHER_IT)) {
			voucherModel.addItField(buildField(fieldEnum));
		}

		BalanceModel balanceModel = sceneInfo.getBalanceModel();
		for (BaseDataFieldEnum fieldEnum : fieldMap.get(FieldCategoryEnum.DIMENSION)) {
			balanceModel.addDimField(buildField(fieldEnum));
		}
		for (BaseDataFieldEnum fieldEnum : fieldMap.get(FieldCategoryEnum.METRIC)) {
			balanceModel.addMergicField(buildField(fieldEnum));
		}
		balanceModel.addItField(buildPrimaryField());
		for (BaseDataFieldEnum fieldEnum : fieldMap.get(FieldCategoryEnum.BALANCE_IT)) {
			balanceModel.addItField(buildField(fieldEnum));
		}
	}

	/** 该字段类型为 entityobject，根据 KDBizCategory字段来区分不同的BaseData字段*/
	private static final RefFieldInfo fieldInfo = new FieldNumberRefFieldInfo();
	static {
		// One instance is filled once at class load and attached to several Fields by buildField,
		// so changing it through any Field changes it for all of them.
		fieldInfo.setRefType("Entityobject"); // 对象类型
		fieldInfo.setRef("default");          // 业务对象
		fieldInfo.setShowfields("['number','name']");
		fieldInfo.setRefsymbol("|");
		fieldInfo.setReFid("default");
		fieldInfo.setRefField("number");
	}
	/**
	 * Marks every built field as preset and non-primary, stamped with the current user and the
	 * current time.
	 */
	private static Field buildField(BaseDataFieldEnum fieldEnum) {
		Field field = new Field();
		field.setField(fieldEnum.getField());
		field.setLabel(fieldEnum.getLabel().getValue());
		field.setContent(fieldEnum.getContent().getLocaleString());
		field.setDataType(fieldEnum.getDatatype().getNumber());
		field.setDataLen(fieldEnum.getDataLen());
		field.setPrimary(false);// 主键
		field.setPreset(true);// 预置
		field.setCreater(RequestContext.getOrCreate().getCurrUserId());
		field.setCreatetime(new Date());
		// Only these six enum constants receive the shared base-data reference info; all others
		// leave ref info unset.
		if (fieldEnum == BaseDataFieldEnum.VOUCHER_FIELD_FENTITY || fieldEnum == BaseDataFieldEnum.VOUCHER_FIELD_FLCP
				|| fieldEnum == BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY || fieldEnum == BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT
				|| fieldEnum == BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD || fieldEnum == BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY) {
			field.setRefFieldInfo(fieldInfo);
		}
		return field;
	}

	/**
	 * 主键默认字段
	 */
	private static Field buildPrimaryField() {
		// Overrides the false primary flag that buildField set.
		Field field = buildField(BaseDataFieldEnum.PRIMARY_FIELD_FID);
		field.setPrimary(true);
		return field;
	}

	public static String getDBRoute(long sceneId) {
		// Goes through loadSceneRoute, so the value comes from the cached route entry when
		// present.
		return loadSceneRoute(sceneId).getDbRoute();
	}

}
