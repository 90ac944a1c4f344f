/*
 * Supports elimination checks: it caches each scene's elimination assignments and elimination plan
 * details, creates a scene's template catalog root, and builds the rows and ETL tasks that carry
 * elimination entries to the organisation structure's application. Pushing happens in two stages.
 * pushEntryEtlTask marks the chosen records, then runs the ETL task in the background and saves an
 * epml_eltaskparam record keyed by the task's returned batch number. pushElimEntriesByMappingTable
 * later reloads that record by batch number and runs one task per table.
 * dispatchIntegrateAdjustEntryTask cuts each table's group keys into batches and sends them to the
 * application's microservice, with a semaphore capping how many run at once.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.business.check.model.elim.ElimAssignRecord;
import kd.epm.epdm.business.check.model.elim.ElimDetailData;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckBlanceTypeEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.check.enums.ElimTypeEnum;
import kd.epm.epdm.common.check.enums.EtlTaskRunningParamVarFieldEnum;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.check.util.MessageUtil;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

/**
 * 抵销检查service助手类
 */
public class CheckElimServiceHelper {
	private static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(CheckElimServiceHelper.class);

	/**
	 * Reads from the common cache under the scene's key. On a miss it loads every epml_elimassign
	 * row of the scene and records each elimination plan id with its check template id. The cached
	 * value stays until clearElimAssignCache is called for the same scene, so code that changes
	 * assignments must call it.
	 */
	public static ElimAssignRecord getElimAssignRecord(long sceneId) {
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(CheckElimServiceHelper.buildElimAssignRecordCacheKey(sceneId), () -> {
			ElimAssignRecord elimAssignRecord = new ElimAssignRecord();
			QFilter qFilter = new QFilter("checkscene", QCP.equals, sceneId);
			DynamicObject[] assigns = BusinessDataServiceHelper.load("epml_elimassign", "elimplan,checktmpl", qFilter.toArray());
			for (DynamicObject assign : assigns) {
				elimAssignRecord.addEffectRecord(assign.getLong("elimplan.id"), assign.getLong("checktmpl.id"));
			}
			return elimAssignRecord;
		});
	}

	/**
	 * Drops the cached entry under the same key the getter uses, so the next getElimAssignRecord
	 * call reloads from the database.
	 */
	public static void clearElimAssignCache(long sceneId) {
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey( CheckElimServiceHelper.buildElimAssignRecordCacheKey(sceneId));
	}

	/**
	 * For example, scene 42 gives "ElimAssignRecord_42". The getter and the clear method both
	 * build their key here, so they always match.
	 */
	private static String buildElimAssignRecordCacheKey(long sceneId) {
		return "ElimAssignRecord_" + sceneId;
	}

	/**
	 * Returns the scene's catalog root, which has number "root" and parent 0, and creates it if it
	 * is missing. The first lookup runs without a lock. Creation happens under a distributed lock
	 * with a second lookup, so concurrent callers do not create two roots.
	 */
	public static DynamicObject initRootNode(long sceneId) {
		QFilter qFilter = new QFilter("number", QCP.equals, "root").and("parent", QCP.equals, 0L)
				.and("checkscenario", QCP.equals, sceneId);
		DynamicObject root = BusinessDataServiceHelper.loadSingle("epml_elimtmplcatalog", qFilter.toArray());
		if (root == null) {
			// The lock name includes the scene id, so scenes do not block each other.
			try (DLock dLock = DLock.create("CheckElimServiceHelper.initRootNode_" + sceneId)) {
				// If the lock is not obtained within 60000 ms, nothing is created and the method
				// returns null.
				if (dLock.tryLock(60000)) {
					// Reloads after locking because another holder may have created the root while
					// this caller waited.
					root = BusinessDataServiceHelper.loadSingle("epml_elimtmplcatalog", qFilter.toArray());
					if (root == null) {
						root = BusinessDataServiceHelper.newDynamicObject("epml_elimtmplcatalog");
						root.set("number", "root");
						root.set("checkscenario", sceneId);
						root.set("name", ResManager.getLocaleString("全部", "CheckTmplHelper_1", "epm-epml-business"));
						root.set("parent", 0L);
						SaveServiceHelper.save(new DynamicObject[]{root});
					}
				}
			}
		}

		return root;
	}

	/**
	 * Returns at once when createParam is null. Otherwise it stamps the chosen records
	 * synchronously, and the ETL run and its bookkeeping happen later on a pool thread.
	 */
	public static void pushEntryEtlTask(long sceneId, long orgStructPlanId, String periodNum, Long taskId, Collection<Long> pushPkList, Map<String, Object> createParam) {

		if (createParam == null) {
			return;
		}
		//生成采集批次号
		String fbatchno = GlobalIdUtil.genStringId();
		// Both update passes below reuse this same map of values.
		Map<String, Object> fieldValues = new HashMap<>(16);
		fieldValues.put("process", createParam.get("process"));
		fieldValues.put("pushstatus", '1');
		fieldValues.put("elttask", taskId);
		fieldValues.put("fbatchno", fbatchno);
		// The ids are handed to the update in batches bounded by 20_000, which keeps each IN
		// filter within that size.
		CheckDBServiceHelper.batchConsumeInByMaxSize(pushPkList, 20_000, recordIds -> {
			QFilter qFilter = new QFilter("id", QCP.in, recordIds);
			qFilter.and("orgstructplan", QCP.equals, orgStructPlanId);
			qFilter.and("fperiod", QCP.equals, periodNum);
			//校验状态
			qFilter.and("pushstatus", QCP.in, new String[]{CheckElimPushStatusEnum.UNPUSH.getStatus(), CheckElimPushStatusEnum.PUSHERROR.getStatus()});
			CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.ELIMINATE), fieldValues, qFilter);
		});
		//执行采集
		ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON).execute(() -> {
			// The record is created before the try so that the finally block can save it even
			// after a failure; it then holds only the fields set before the error.
			DynamicObject paramDyn = BusinessDataServiceHelper.newDynamicObject("epml_eltaskparam");
			try {
				// This second pass stamps the rows whose mainrecord is one of the pushed ids,
				// using the same filters and values as the first pass.
				CheckDBServiceHelper.batchConsumeInByMaxSize(pushPkList, 20_000, recordIds -> {
					QFilter qFilter = new QFilter("mainrecord", QCP.in, recordIds);
					qFilter.and("orgstructplan", QCP.equals, orgStructPlanId);
					qFilter.and("fperiod", QCP.equals, periodNum);
					//校验状态
					qFilter.and("pushstatus", QCP.in, new String[]{CheckElimPushStatusEnum.UNPUSH.getStatus(), CheckElimPushStatusEnum.PUSHERROR.getStatus()});
					CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.ELIMINATE), fieldValues, qFilter);
				});

				//组装参数
				Map<String, Object> params = new HashMap<>(16);
				// Fills each parameter configured on the task by its number. The plan id, period,
				// batch number, running status and detail report type are supplied here. Any other
				// key is copied from createParam, and configs without a number are skipped.
				EPDMETLTaskHelper.getParamConfigById(taskId, fieldMap -> {
					String fieldKey = (String) fieldMap.get("number");
					if (fieldKey == null) {
						return;
					}
					switch (fieldKey) {
						case "forgstructplanid_eq":
							params.put(fieldKey, orgStructPlanId);
							break;
						case "fperiod_eq":
							params.put(fieldKey, periodNum);
							break;
						case "fbatchno_eq":
							params.put(fieldKey, fbatchno);
							break;
						case "fpushstatus_eq":
							params.put(fieldKey, CheckElimPushStatusEnum.PUSHRUNNING.getStatus());
							break;
						case "freporttype_eq":
							//明细
							params.put(fieldKey, ElimReportTypeEnum.DETAIL.getType());
							break;
						default:
							params.put(fieldKey, createParam.get(fieldKey));
							break;
					}
				});
				// The response data is stored as elttaskbino. pushElimEntriesByMappingTable later
				// finds this record by that value.
				EPDMDataResponse<Object> result = CheckMsServiceHelper.invokeRunningEtlTask2(taskId, params, fbatchno);
				paramDyn.set("elttask", taskId);
				paramDyn.set("elttaskbino", result.getData());
				SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
				// These values are stored as JSON in excuteparam. The later push stage reads
				// sceneId, orgStructPlanId, periodNum, groupNum, fbatchno and createtor back from
				// it.
				Map<String, Object> runningParam = new HashMap<>(16);
				runningParam.put("sceneId", sceneId);
				runningParam.put("orgStructPlanId", orgStructPlanId);
				runningParam.put("periodNum", periodNum);
				runningParam.put("groupNum", sceneInfo.getGroupNum());
				runningParam.put("fbatchno", fbatchno);
				runningParam.put("process", createParam.get("process"));
				runningParam.put("createtor", RequestContext.getOrCreate().getCurrUserId());
				paramDyn.set("excuteparam", JSONUtils.toJson(runningParam));
				// An unsuccessful response is only logged; the parameter record is still saved in
				// finally.
				if (!result.isSuccess()) {
					LOG.error("pushEntryEtlTask error : " + result.getMessage());
				}
			} catch (Throwable e) {
				LOG.error("pushEntryEtlTask error : ", e);
				DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("epml_elttaskprocess_e");
				logObj.set("log", ThrowableHelper.toString(e));
				logObj.set("billno", fbatchno);
				PlatUtil.executeWithTXNew(tx -> {
					SaveServiceHelper.save(new DynamicObject[]{logObj});
				});
			} finally {
				// Saved in its own new transaction whatever the outcome.
				TXUtils.requiresNew(tx -> {
					SaveServiceHelper.save(new DynamicObject[]{paramDyn});
				});
			}
		});
	}

	/**
	 * Second push stage. createParam supplies batchNo, link, tableList and dbroute. It returns
	 * early if no parameter record matches the batch number, and throws when the plan is missing
	 * or the period cannot be mapped. Each table value in tableList is then processed in parallel.
	 * The finally block writes a process log in every case.
	 */
	public static void pushElimEntriesByMappingTable(Map<String, Object> createParam) {
		CheckResult checkResult = new CheckResult();
		try {
			DynamicObject config = BusinessDataServiceHelper.loadSingle("epml_eltaskparam", new QFBuilder("elttaskbino","=",IDUtils.toLong2((String) createParam.get("batchNo"))).toArray());
			if(config == null){
				LOG.error(String.format(ResManager.loadKDString("推送抵销分录失败，未找到推送参数，createParam如下：%s。","CheckElimServiceHelper_1","epm-epml-business",new Object[0]),createParam));
				return;
			}
			Map<String, Object> runningParam = JSONUtils.parse(config.getString("excuteparam"), Map.class);

			long orgStructPlanId = (long) runningParam.get("orgStructPlanId");
			String periodNum = (String) runningParam.get("periodNum");
			OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
			if (orgStruct == null) {
				throw new KDBizException("orgStructPlan is null");
			}
			// The period mapping turns an accounting period number into a pair of fiscal year and
			// period, and both parts must be non-empty to build the member query.
			Pair<String, String> yearPeriodPair = OrgStructPlanHelper.getPeriodMapping(orgStruct).get(periodNum);
			//根据会计期间获取自年和期间
			if (yearPeriodPair == null || StringUtils.isEmpty(yearPeriodPair.p1) || StringUtils.isEmpty(yearPeriodPair.p2)) {
				throw new KDBizException(ResManager.loadKDString("会计期间无法解析出具体财年期间，请检查期间映射配置。", "CheckElimServiceHelper_2", "epm-epml-business",  new Object[0]));
			}
			//构造query
			QueryMemberDTO queryMemberDTO = OrgStructPlanHelper.buildQueryMemberDTO(orgStruct, yearPeriodPair.p1, yearPeriodPair.p2, "A");

			String link = (String) createParam.get("link");
			Table<String, String, String> tableList = (Table<String, String, String>) createParam.get("tableList");

			// Shared by all table tasks, so each notice reports the running total reached so far.
			AtomicInteger count = new AtomicInteger(0);
			//多线程处理
			ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(tableList.values().stream().map(table -> (Runnable) () -> {
				// Each task works on its own copy, so the per-table keys set below do not leak
				// between concurrent tasks.
				Map<String, Object> runningParamCopy = new HashMap<>(runningParam);
				runningParamCopy.put("link", link);
				runningParamCopy.put("table", table);
				runningParamCopy.put("dbroute", createParam.get("dbroute"));
				runningParamCopy.put("isc_batchNo", createParam.get("batchNo"));
				Map<String, Object> result = dispatchIntegrateAdjustEntryTask(orgStruct, queryMemberDTO, runningParamCopy);

				// errorMsg may be a collection or a string. An empty collection or a blank string
				// adds no error.
				if (result.get("errorMsg") != null) {
					if (result.get("errorMsg") instanceof Collection && CollectionUtils.isNotEmpty((Collection<String>) result.get("errorMsg"))) {
						checkResult.addError(String.valueOf(result.get("errorMsg")));
					} else if (StringUtils.isNotBlank(String.valueOf(result.get("errorMsg")))) {
						checkResult.addError(String.valueOf(result.get("errorMsg")));
					}
				}
				Integer successCount = (Integer) result.get("successCount");
				count.addAndGet(successCount == null ? 0 : successCount);

				//发送消息
				String title = ResManager.loadKDString("凭证池对账消息通知", "CheckElimServiceHelper_3", "epm-epml-business", new Object[0]);
				String msgContent = String.format(ResManager.loadKDString("批次号%1$s，推送抵销分录完成，共成功推送%2$s条，执行日志：%3$s。", "CheckElimServiceHelper_4", "epm-epml-business", new Object[0]),
						runningParam.get("fbatchno"), count.get(), StringUtils.isEmpty(checkResult.getMessageText()) ? ResManager.loadKDString("无", "CheckElimServiceHelper_5", "epm-epml-business", new Object[0]) : checkResult.getMessageText());
				MessageUtil.sendNoticeMessage(title, msgContent, Lists.newArrayList(IDUtils.toLong2(runningParam.get("createtor"))), null);
			}).collect(Collectors.toList()));
		} catch (Throwable t) {
			// Any failure, including the ones thrown above, is kept in checkResult so the finally
			// block can log it instead of rethrowing.
			checkResult.addError(ThrowableHelper.toString(t));
			return;
		} finally {
			// Runs even on the early return, in which case the log text holds no errors from this
			// run.
			DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("epml_elttaskprocess_e");
			logObj.set("log", checkResult.getMessageText());
			logObj.set("billno", createParam.get("batchNo"));
			PlatUtil.executeWithTXNew(tx -> {
				SaveServiceHelper.save(new DynamicObject[]{logObj});
			});
		}

	}

	// 集成调整，分录任务分发到各个工作空间
	private static Map<String, Object> dispatchIntegrateAdjustEntryTask(OrgStructPlan orgStruct, QueryMemberDTO queryMemberDTO, Map<String, Object> runningParam) {
		AtomicInteger count = new AtomicInteger(0);
		StringBuffer errorMsgSJ = new StringBuffer();

		long sceneId = (long) runningParam.get("sceneId");
		// The parallelism value sets the semaphore size and is also the permit count the final
		// wait expects to see again.
		int maxThreadCount = CheckSceneServiceHelper.getScenePushEntriesConfig(sceneId).getInteger("parallelism");
		int work_area_size = CheckSceneServiceHelper.getScenePushEntriesConfig(sceneId).getInteger("work_area_size");
		Semaphore semaphore = new Semaphore(maxThreadCount);
		// Caps the row run of one org and elimination unit at 1000, whatever the scene says.
		int groupNum = Math.min((int) runningParam.get("groupNum"), 1000);
		String tableName = (String) runningParam.get("table");
		String link = (String) runningParam.get("link");
		String dbroute = (String) runningParam.get("dbroute");
		// Loops while the shared set is non-empty. When a permit is free it takes it, copies the
		// keys, clears the set and submits the batch; the clear ends the loop and leaves the set
		// empty for the caller to refill. While no permit is free it spins without sleeping.
		Consumer<Set<String>> groupKeysConsumer = groupKeys1 -> {
			try {
				while (!CollectionUtil.isEmpty(groupKeys1)) {
					if (semaphore.availablePermits() > 0) {
						semaphore.acquire();
						// A copy is needed because the caller keeps refilling the original set
						// while this task runs.
						Set<String> groupKeysCopy = new HashSet<>(groupKeys1);
						groupKeys1.clear();
						ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON).execute(() -> {
							try {
								Map<String, Object> runningParamCopy = new HashMap<>(runningParam);
								runningParamCopy.put("groupkeys", groupKeysCopy);
								Map<String, Object> result = CheckCommonFactory.getMsService(orgStruct.getAppType()).invokePushAdjustEntry(queryMemberDTO, runningParamCopy);
								if (result != null) {
									if (result.get("errorMsg") != null) {
										if (result.get("errorMsg") instanceof Collection && CollectionUtils.isNotEmpty((Collection<String>) result.get("errorMsg"))) {
											errorMsgSJ.append(result.get("errorMsg"));
										} else if (StringUtils.isNotBlank(String.valueOf(result.get("errorMsg")))) {
											errorMsgSJ.append(result.get("errorMsg"));
										}
									}
									Integer successCount = (Integer) result.get("successCount");
									count.addAndGet(successCount == null ? 0 : successCount);
								}
							} catch (Throwable e3) {
								errorMsgSJ.append(ThrowableHelper.toString(e3));
							} finally {
								// Released in finally so that a failed call still returns its
								// permit; otherwise the final wait would never see all permits
								// back.
								semaphore.release();
							}
						});
					}
				}
			} catch (Throwable e2) {
				errorMsgSJ.append(ThrowableHelper.toString(e2));
			}
		};
		Set<BizDataModelRequest.SelectField> selectFields = new HashSet<>(16);
		selectFields.add(new BizDataModelRequest.SelectField("ffelimid_t","ffelimid_t"));
		selectFields.add(new BizDataModelRequest.SelectField("fbelongorg_t","fbelongorg_t"));
		selectFields.add(new BizDataModelRequest.SelectField("ffnumber_t","ffnumber_t"));
		selectFields.add(new BizDataModelRequest.SelectField("ffid_s","count","count"));
		// The 1 = 1 filter selects every row. The boundary logic below expects rows of one org and
		// elimination id to arrive next to each other.
		try (DataSet ds = CheckDBServiceHelper.queryTableDataSet(tableName, link, dbroute, selectFields,  new QFBuilder("1","=",1).toList(), "fbelongorg_t,ffelimid_t,ffnumber_t","fbelongorg_t,ffelimid_t")) {
			long curElimId;
			long lastElimId = 0;
			String lastOrg = "";
			boolean isChangeOrg = false;
			int headCount = 0;
			int groupCount = 0;
			int entryCount = 0;

			Set<String> groupKeys = new HashSet<>(1000);
			while (ds.hasNext()) {
				Row row = ds.next();
				// A boundary is a change of elimination id or org, or a unit that has grown past
				// groupNum rows. The first row counts as one unless its id is 0 and its org is
				// empty.
				boolean isChangeElim = lastElimId != (curElimId = row.getLong("ffelimid_t"));
				String curOrg;
				isChangeOrg = !StringUtils.equals((curOrg = row.getString("fbelongorg_t")), lastOrg);
				if (isChangeElim || isChangeOrg || groupCount > groupNum) {
					// A batch is flushed only at a boundary, once it holds 100 heads or this row
					// would reach work_area_size. For example, with a size of 5000, 4800 entries
					// already held and a new elimination of 300, 5100 >= 5000, so the batch
					// flushes first and the new head starts the next one with 300.
					if (headCount >= 100 || entryCount + row.getInteger("count") >= work_area_size) {
						headCount = 0;
						entryCount = 0;
						groupKeysConsumer.accept(groupKeys);
					}
					groupCount = 0;
					headCount++;
				}
				entryCount += row.getInteger("count");
				groupCount++;
				lastElimId = curElimId;
				lastOrg = curOrg;

				groupKeys.add(row.getString("ffnumber_t"));
			}
			// Sends whatever keys remain after the last row.
			if (!groupKeys.isEmpty()) {
				groupKeysConsumer.accept(groupKeys);
			}
			//阻塞,直到所有线程归还信号量
			while (semaphore.availablePermits() != maxThreadCount) {
				Thread.sleep(1000);
			}
		} catch (Throwable e) {
			errorMsgSJ.append(ThrowableHelper.toString(e));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("successCount", count.get());
		result.put("errorMsg", errorMsgSJ.toString());
		return result;

	}

	/**
	 * Asks the ETL service to create a task that reads from the scene's elimination data model and
	 * writes entries into the org structure's application model, using the default link on both
	 * sides. It adds one variable filter for each EtlTaskRunningParamVarFieldEnum value, with
	 * "default" as a placeholder, to be supplied when the task runs.
	 */
	public static EPDMDataResponse<Long> createEmptyEntryEtlTask(long sceneId, long orgStructPlanId, String number, Object name) {
		SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute(sceneId);
		OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);

		Map<String, Object> createParam = new HashMap<>();
		createParam.put("number", number);
		createParam.put("name", name);
		createParam.put("sourcetype", "table");
		createParam.put("tartype", "entries");
		createParam.put("remark", ResManager.loadKDString("抵销模型采集任务", "CheckElimServiceHelper_6", "epm-epml-business", new Object[0]));
		createParam.put("linksrc", CheckDDLServiceHelper.getDefaultLink().getLong("id"));
		// The source is the resource main id mapped from the elimination route's data model id.
		createParam.put("datamodesrc", DataModelPresetHelper.getDataModelResMainIdMap(Collections.singleton(sceneRoute.getElimRouteBean().getDataModelId())).get(sceneRoute.getElimRouteBean().getDataModelId()));
		createParam.put("linktar", CheckDDLServiceHelper.getDefaultLink().getLong("id"));
		createParam.put("apptar", orgStruct.getAppType().getAppNum());
		createParam.put("modeltar", orgStruct.getModelId());

		//构造默认的运行参数过滤条件
		List<Map<String, Object>> filters = Arrays.stream(EtlTaskRunningParamVarFieldEnum.values()).map(p -> {
			Map<String, Object> filter = new HashMap<>();
			filter.put("filter_column", p.getFilterColumn());
			filter.put("filter_label", p.getFilterLabel().loadKDString());
			filter.put("filter_type", p.getFilterType());
			filter.put("filter_compare", p.getFilterCompare());
			filter.put("filter_value_fixed", "default");
			filter.put("isvar", "true");
			filter.put("filter_link", "AND");
			return filter;
		}).collect(Collectors.toList());
		createParam.put("filters", filters);

		EPDMDataResponse<Long> result = CheckMsServiceHelper.invokeCreateEtlTask(createParam);
		return result;
	}

	/**
	 * Empty pairs give an empty map without any lookups. When IDUtils.isNull reports the plan id
	 * as unset, the scene's configured plan is used instead. A missing plan or an unmappable
	 * period throws. Otherwise it passes the org number pairs, with the resolved fiscal year and
	 * period, to the application's microservice.
	 */
	public static Map<String, Map<String, MemberTreeNode>> getMinCommonParentEntitys(long sceneId, Long orgStructPlanId, String accountPeriodNum, Collection<Pair<String, String>> orgNumPair) {
		if (CollectionUtil.isEmpty(orgNumPair)) {
			return new HashMap<>();
		}
		if (IDUtils.isNull(orgStructPlanId)) {
			SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
			orgStructPlanId = sceneInfo.getOrgStructPlan();
		}
		OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
		if (orgStruct == null) {
			throw new KDBizException(ResManager.loadKDString("情景未配置有效的架构方案。", "CheckElimServiceHelper_7", "epm-epml-business", new Object[0]));
		}
		Pair<String, String> yearPeriodPair = OrgStructPlanHelper.getPeriodMapping(orgStruct).get(accountPeriodNum);
		if (yearPeriodPair == null || StringUtils.isEmpty(yearPeriodPair.p1) || StringUtils.isEmpty(yearPeriodPair.p2)) {
			throw new KDBizException(ResManager.loadKDString("会计期间无法解析出具体财年期间，请检查期间映射配置。", "CheckElimServiceHelper_2", "epm-epml-business",  new Object[0]));
		}
		QueryMemberDTO queryMemberDTO = OrgStructPlanHelper.buildQueryMemberDTO(orgStruct, yearPeriodPair.p1, yearPeriodPair.p2, "A");
		return CheckCommonFactory.getMsService(orgStruct.getAppType()).invokeQueryMinCommonParentEntity(queryMemberDTO, orgNumPair);
	}

	/**
	 * 获取同步余额表字段(维度+特殊资料项)
	 */
	public static Map<String, Field> getBalanceSyncFields(long sceneId) {
		// Kept in ThreadCache per scene, so within one thread the scene is loaded once. The map
		// holds the balance model's dimension fields plus the batch number, group key and group
		// dimension fields from its item field map; a system field absent there maps to null.
		return (Map<String, Field>) ThreadCache.get("getBalanceSyncFields_" + sceneId, () -> {
			Map<String, Field> balanceSyncFields = new HashMap<>(16);
			SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
			balanceSyncFields.putAll(sceneInfo.getBalanceModel().getDimFieldMap());
			//系统字段
			balanceSyncFields.put(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField(),
					sceneInfo.getBalanceModel().getItFieldMap().get(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField()));
			balanceSyncFields.put(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(),
					sceneInfo.getBalanceModel().getItFieldMap().get(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField()));
			balanceSyncFields.put(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField(),
					sceneInfo.getBalanceModel().getItFieldMap().get(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField()));
			return balanceSyncFields;
		});
	}

	/**
	 * Not cached. It includes the group key and group dimension but not the batch number, unlike
	 * getBalanceSyncFields.
	 */
	public static Set<String> getBalanceGroupByFields(long sceneId) {
		Set<String> balanceSyncFields = new HashSet<>(16);
		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
		balanceSyncFields.addAll(sceneInfo.getBalanceModel().getDimFieldMap().keySet());

		balanceSyncFields.add(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField());
		balanceSyncFields.add(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField());
		return balanceSyncFields;
	}

	public static ElimTmpl loadElimTmpl(long elimId) {
		// Cached under "elimInfo_" plus the id. A plan that does not exist yields
		// ElimTmpl.EMPTY_TMPL, which is cached too and stays until clearElimInfoCache is called
		// for that id.
		return GlobalCacheServiceHelper.getCommonCache().getOrLoad(buildElimInfoCacheKey(elimId), () -> {
			if (!QueryServiceHelper.exists("epml_elinplan", elimId)) {
				return ElimTmpl.EMPTY_TMPL;
			}
			DynamicObject elimInfoObj = BusinessDataServiceHelper.loadSingle(elimId, "epml_elinplan");
			ElimTmpl elimTmpl = new ElimTmpl();
			elimTmpl.setPkId(elimInfoObj.getLong("id"));
			elimTmpl.setBillStatus(elimInfoObj.getString("billstatus"));
			elimTmpl.setNumber(elimInfoObj.getString("number"));
			elimTmpl.setName(elimInfoObj.getLocaleString("name"));
			elimTmpl.setDesc(elimInfoObj.getString("desc"));
			elimTmpl.setElimType(ElimTypeEnum.getByCode(elimInfoObj.getString("elimtype")));
			elimTmpl.setSceneId(elimInfoObj.getLong("checkscenario.id"));
			// Each diff entry becomes an ElimDiffInfo whose dims map dimnum to membernum; if a
			// dimnum repeats, the first member is kept.
			elimInfoObj.getDynamicObjectCollection("diffs").forEach(diff -> {
				ElimDiffInfo elimDiffInfo = new ElimDiffInfo();
				elimDiffInfo.setDiff(diff.getLong("diff.id"));
				elimDiffInfo.setDesc(diff.getString("diffdesc"));
				elimDiffInfo.setBlancetype(CheckBlanceTypeEnum.getByBalanceType(diff.getString("blancetype")));
				elimDiffInfo.setDims(diff.getDynamicObjectCollection("balancedim")
						.stream()
						.collect(Collectors.toMap(p -> p.getString("dimnum"), p -> p.getString("membernum"), (p1, p2) -> p1)));
				elimTmpl.addDiffInfo(elimDiffInfo);
			});
			return elimTmpl;
		});
	}

	public static String buildElimInfoCacheKey(long elimId) {
		return "elimInfo_" + elimId;
	}

	/**
	 * Clears each given id. Passing no ids does nothing.
	 */
	public static void clearElimInfoCache(long... elimIds) {
		for (long elimId : elimIds) {
			GlobalCacheServiceHelper.getCommonCache().invalidateByKey(buildElimInfoCacheKey(elimId));
		}
	}

	/**
	 * Builds an unsaved row of the scene's elimination form. Each sync field is copied from the
	 * row on its own with errors ignored, so fields that cannot be set are skipped. The fixed
	 * fields are set afterwards and override any copied value of the same name. The row starts
	 * unpushed, which is a status pushEntryEtlTask accepts.
	 */
	public static DynamicObject buildDetailElimDataDyn(CheckElimContext ctx, MemberTreeNode mergeEntity, Row row, BigDecimal d, BigDecimal c) {
		DynamicObject elimCopyDyn = BusinessDataServiceHelper.newDynamicObject(CheckSceneServiceHelper.loadSceneRoute(ctx.getSceneId()).getElimRouteBean().getFormNum());
		getBalanceSyncFields(ctx.getSceneId()).keySet().forEach(field -> PlatUtil.executeIgoredExc(tx -> elimCopyDyn.set(field, row.get(field))));
		elimCopyDyn.set("reporttype", ElimReportTypeEnum.DETAIL.getType());// 报表类型 明细
		elimCopyDyn.set("elimtmpl", ctx.getElimTmplId());// 抵销模板
		elimCopyDyn.set("belongorg", mergeEntity.getNumber());
		elimCopyDyn.set("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
		elimCopyDyn.set(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), ctx.getPeriodDyn().getString("number")); //会计期间
		elimCopyDyn.set(BaseDataFieldEnum.BALANCE_FIELD_FCURRENCY.getField(), row.get(BaseDataFieldEnum.BALANCE_FIELD_FCURRENCY.getField()));//交易币
		// The base currency comes from the merge entity's "currency" data, while the transaction
		// currency comes from the source row.
		elimCopyDyn.set(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField(), mergeEntity.getData().get("currency"));//记账本位币
		elimCopyDyn.set("checktmpl", ctx.getCheckTmplId());
		elimCopyDyn.set("orgstructplan", ctx.getOrgStructPlanId());
		elimCopyDyn.set("debit", d);
		elimCopyDyn.set("credit", c);


		return elimCopyDyn;
	}


	/**
	 * Orders by absolute summary in ascending order, so a summary of -7 sorts after 5; call
	 * reversed for largest first.
	 */
	public static Comparator<ElimDetailData> getSumABSComparator() {
		return Comparator.comparing((Function<ElimDetailData, BigDecimal>) p -> p.getSummary().abs());
	}

	/**
	 * Returns the primary keys of the scene's elimination plans whose bill status is enabled,
	 * converted to Long, with no sort order requested.
	 */
	public static List<Long> queryEnableElimIds(Long sceneId) {
		QFBuilder qfBuilder = new QFBuilder("checkscenario", QCP.equals, sceneId);
		qfBuilder.and("billstatus", QCP.equals, CheckBillnoStatusEnum.EABLE.getStatus());
		return QueryServiceHelper.queryPrimaryKeys("epml_elinplan", qfBuilder.toArray(), null, -1)
				.stream()
				.map(LongUtil::toLong)
				.collect(Collectors.toList());
	}
}
