/*
 * Connects ETL tasks stored as epdm_etl_task records to a remote data-flow engine, reached through
 * DispatchServiceHelper on cloud "isc" and app "iscx". buildRequest and deploy turn one task into
 * an IscxRequest. They ensure the MQ publisher exists, append generated scripts to the task, copy
 * settings, notices, connectors and the callback id, and setDataFlow then assembles connector
 * settings and a node map from event through query, mapping and load steps. start and
 * startWithParam resolve the task's parameter values and filter combinations, then ask the engine
 * to start the trigger that getTrigger names, and enable, disable, getState, retry and
 * tryTerminate call other engine methods for that trigger or process instance. Status messages
 * come back through callback, which creates or updates an epdm_etl_running_status row and caches a
 * detailed state for an hour. The static helpers build and save table, entity and struct model
 * definitions on the engine side.
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.service.TransferScriptService;
import kd.epm.epdm.business.etl.step.ClearDataScriptLoadStep;
import kd.epm.epdm.business.etl.step.GroupingAggrStep;
import kd.epm.epdm.business.etl.step.MappingStep;
import kd.epm.epdm.business.etl.step.ScriptLoadStep;
import kd.epm.epdm.business.etl.vo.iscx.ConnectorItem;
import kd.epm.epdm.business.etl.vo.iscx.DataFlow;
import kd.epm.epdm.business.etl.vo.iscx.IscxRequest;
import kd.epm.epdm.business.etl.vo.iscx.field.FilterField;
import kd.epm.epdm.business.etl.vo.iscx.field.OrderField;
import kd.epm.epdm.business.etl.vo.iscx.field.Param;
import kd.epm.epdm.business.etl.vo.iscx.field.QueryField;
import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.field.ScriptModelOutputField;
import kd.epm.epdm.business.etl.vo.iscx.field.WebapiDepends;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.flow.DataLoadType;
import kd.epm.epdm.business.etl.vo.iscx.flow.EventModel;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.business.etl.vo.iscx.node.DataQuery;
import kd.epm.epdm.business.etl.vo.iscx.node.EntityAction;
import kd.epm.epdm.business.etl.vo.iscx.node.EventModelNode;
import kd.epm.epdm.business.etl.vo.iscx.node.FieldMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.InputParam;
import kd.epm.epdm.business.etl.vo.iscx.node.Manual;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptMappingX;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptQuery;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;
import kd.epm.epdm.business.etl.vo.iscx.node.TableAction;
import kd.epm.epdm.business.etl.vo.iscx.node.Timer;
import kd.epm.epdm.common.enums.DataModelEntityDataTypeEnum;
import kd.epm.epdm.common.enums.DataModelEntityOpeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

public class IscxService {

    private static final Log log = LogFactory.getLog(IscxService.class);

    //内置的MQ发布者ID
    private static final String EPM_ETL_QUEUE = "1959480839792249856";

    /**
     * Holds the same value as EPM_ETL_QUEUE. buildRequest uses it as both the start and end MQ
     * topic, while the queue constant is also parsed as the record id of the publisher that
     * newMqPublisher and initMqPublisher create, so both values must keep matching that publisher.
     */
    private static final String EPM_ETL_TOPIC_ID = "1959480839792249856";

    //数据流引擎的远程服务
    private static final String remoteIscxMsService = "IscResourceBuildService";

    /**
     * Unlike the other names this is an instance field, so only instance methods can use it:
     * tryTerminate, enable, disable, startWithParam, getState and retry all send their calls to
     * this service. The static model helpers use remoteIscxMsService instead.
     */
    private final String remoteIscDataFlowService = "IscDataFlowService";

    //数据流引擎的集群
    private static final String cloudId = "isc";
    /**
     * cloudId and appId address every remote call in this class except syncIscMetaData, which
     * passes its own fixed cloud and app pair.
     */
    private static final String appId = "iscx";

    /**
     * Maps the engine's one-letter run state to an ETLStatusEnum. update and create read it with
     * getOrDefault, so an unknown or missing state is stored as Error, the same result "F" and "U"
     * give.
     */
    private static final Map<String, ETLStatusEnum> STATUS_MAP = new HashMap<>(16);

    //数据流引擎状态到ETL状态的映射
    static {
        STATUS_MAP.put("R", ETLStatusEnum.Running);
        STATUS_MAP.put("F", ETLStatusEnum.Error);
        STATUS_MAP.put("S", ETLStatusEnum.RUN_COMPLETE);
        STATUS_MAP.put("X", ETLStatusEnum.Stopped);
        STATUS_MAP.put("U", ETLStatusEnum.Error);
    }

    /**
     * Adds the "EPM_" prefix only when it is missing, so applying it twice has no further effect:
     * "T01" becomes "EPM_T01" and "EPM_T01" stays as it is. A null number throws
     * NullPointerException from startsWith.
     */
    public static String getTrigger(String number) {
        if (number.startsWith("EPM_")) {
            return number;
        } else {
            return "EPM_" + number;
        }
    }

    /**
     * 回调
     */
    public Map<String, Object> callback(Map<String, Object> req) {
        log.info("IscxService callback req:" + JSONUtils.toJson(req));
        // The response starts as code 500 with an empty message and becomes 200 only after a row
        // has been created or updated. A null request, or one without stream_id, returns 500 and
        // touches no data.
        Map<String, Object> res = new HashMap<>(2);
        res.put("message", "");
        res.put("code", 500);
        String opDesc = null != req ? JSON.toJSONString(req) : "{}";
        try {
            if (null != req && null != req.get("stream_id")) {
                //更新或创建执行记录
                long procInstId = LongUtil.toLong(req.get("stream_id").toString());
                // stream_id is the engine's process instance id. It is matched against the
                // deployid reference of a running-status row.
                QFilter filter = new QFilter("deployid", "=", procInstId);
                Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_running_status");
                // Every property of the entity is loaded because update reads createtime and task
                // from this object and then saves it whole.
                DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_running_status", String.join(",", propertyToAlias.keySet()), new QFilter[]{filter});
                DynamicObject obj = null;
                // A row counts as existing only when its task reference is set. Otherwise create
                // runs and saves a new row, even though a row for this deployid may have been
                // loaded.
                if (load.length > 0 && (null != (obj = load[0])) && null != obj.getDynamicObject("task")) {
                    update(req, obj);
                    opDesc = opDesc + " - update";
                } else {
                    create(req);
                    opDesc = opDesc + " - create";
                }
                res.put("code", 200);

                if (null != obj) {
                    opDesc = opDesc + " - " + procInstId;
                }

            }
        } catch (Exception e) {
            // Any failure, including one from saving or from serialising the request, is logged
            // and its message returned with code 500. callback itself never throws to the sender.
            log.error("IscxService callback error:", e);
            res.put("message", e.getMessage());
            opDesc = opDesc + " - " + e.getMessage();
        }
        return res;
    }

    /**
     * 更新
     *
     * @throws JsonProcessingException
     */
    public void update(Map<String, Object> req, DynamicObject obj) throws JsonProcessingException {
        // endtime becomes now, and runtime is now minus createtime, formatted by
        // EtlUtil.formatDuring. For example, a row created 90 000 ms ago stores
        // formatDuring(90000). createtime must be present, because getTime is called on it
        // directly.
        obj.set("endtime", new Date());
        Date created = obj.getDate("createtime");
        long runtime = System.currentTimeMillis() - created.getTime();
        obj.set("runtime", EtlUtil.formatDuring(runtime));
        // The cast requires state to be a String. Any other type throws ClassCastException, which
        // callback catches.
        obj.set("status", STATUS_MAP.getOrDefault((String) req.get("state"), ETLStatusEnum.Error).getNumber());
        // status holds the coarse mapped value and state holds the finer EPM state.
        // transferToEpmState also refreshes the cached state for this batch.
        obj.set("state", transferToEpmState(D.s(req.get("state")), obj));
        ObjectMapper objectMapper = new ObjectMapper();
        // The whole engine message, including counts such as total and success, is kept as JSON
        // text so the raw payload stays available with the record.
        obj.set("statustext_tag", objectMapper.writeValueAsString(req));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 转化为EPM状态
     */
    public String transferToEpmState(String iscState, DynamicObject obj) {
        // The engine state passes through unchanged unless it equals RUN_S. Then, for tasks whose
        // target is multidimensional, has a member map or targets entries, it becomes RUN_S1.
        // These are the same three conditions under which setDataFlow adds the grouping and
        // script-load nodes.
        String epmState = iscState;
        //运行成功,且目标是多维表、有成员映射或分录目标
        if (ETLStatusEnum.RUN_S.getNumber().equals(iscState)) {
            Object taskId = IDataModelUtils.getEntityValue(obj, "task", "id");
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
            if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.hasMemberMap(taskInfo) || EPDMETLTaskHelper.isEntriesTarget(taskInfo)) {
                epmState = ETLStatusEnum.RUN_S1.getNumber();
            }
        }
        // The result is cached under "epdm_etl_running_status:" plus the deployid id for 60 * 60 =
        // 3600 seconds. Callers must therefore set deployid (and task, read above) on the object
        // before calling this method, as create does.
        Object batchNo = IDataModelUtils.getEntityValue(obj, "deployid", "id");
        AppCacheServiceHelper.put("epdm_etl_running_status" + ":" + batchNo, epmState, 60 * 60);
        return epmState;
    }

    /**
     * 创建执行记录
     *
     * @throws JsonProcessingException
     */
    public void create(Map<String, Object> req) throws JsonProcessingException {
        // Builds a fresh row from trigger_id and stream_id. task and deployid are set before
        // state, because transferToEpmState reads both from this object.
        DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        // 执行的 方案 对应业务开始id
        oState.set("task", LongUtil.toLong(req.get("trigger_id").toString()));
        //执行批次 对应业务的开始id
        oState.set("deployid", BusinessDataServiceHelper.loadSingle(D.l(req.get("stream_id")), "iscx_data_stream"));
        // 执行结束时间
        Date date = new Date();
        // The same Date instance serves as creation and end time, so a new row starts with a zero
        // runtime, and update later measures the time from this moment.
        oState.set("createtime", date);
        oState.set("endtime", date);
        oState.set("runtime", EtlUtil.formatDuring(0L));
        // 执行状态
        oState.set("status", STATUS_MAP.getOrDefault((String) req.get("state"), ETLStatusEnum.Error).getNumber());
        //详细状态
        oState.set("state", transferToEpmState(D.s(req.get("state")), oState));
        // 执行状态额外内容
        ObjectMapper objectMapper = new ObjectMapper();
        oState.set("statustext_tag", objectMapper.writeValueAsString(req));
        //创建人,修改人
        oState.set("creater", UserUtils.getUserId());
        oState.set("modifier", UserUtils.getUserId());

        SaveServiceHelper.save(new DynamicObject[]{oState});

    }

    /**
     * 部署到数据流引擎
     *
     * @throws JsonProcessingException
     */
    public Map<String, Object> deploy(long taskId, FlowType flowType) throws JsonProcessingException {
        // The request is written to JSON and read back as a Map, so the remote service receives
        // only plain maps, lists and scalars shaped by the IscxRequest's Jackson serialisation
        // rather than the IscxRequest type itself.
        ObjectMapper mapper = new ObjectMapper();
        IscxRequest request = buildRequest(taskId, flowType);
        String json = mapper.writeValueAsString(request);
        Map<String, Object> req = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
        log.info("buildIscxDataTrigger req:" + JSONUtils.toString(req));
        // buildIscxDataTrigger receives the full flow definition. The reply is cast to a Map
        // without a check, so a different reply type surfaces as ClassCastException at the caller.
        return (Map<String, Object>) invokeBizService(remoteIscxMsService, "buildIscxDataTrigger", req);
    }


    public void tryTerminate(long procInstId) {
        // procInstId is the engine's process instance id, the same value stored as deployid on
        // running-status rows.
        IscxService.this.invokeBizService(this.remoteIscDataFlowService, "tryTerminate", procInstId);
    }

    /**
     * Nothing happens when the task does not exist, because the trigger number is null then. The
     * engine is called only if an iscx_data_flow_trigger with that number exists, so enabling a
     * task that was never deployed is a silent no-op.
     */
    public void enable(long taskId) {
        String triggerNumber = getTriggerNumber(taskId);
        if (StringUtils.isEmpty(triggerNumber)) {
            return;
        }

        boolean trigger = QueryServiceHelper.exists("iscx_data_flow_trigger", new QFilter[]{new QFilter("number", "=", triggerNumber)});
        if (trigger) {
            IscxService.this.invokeBizService(remoteIscDataFlowService, "enable", triggerNumber);
        }
    }

    /**
     * Only a trigger that exists and is currently enabled is sent the disable call. A missing
     * trigger or one already disabled causes no remote call.
     */
    public void disable(long taskId) {
        String triggerNumber = getTriggerNumber(taskId);
        if (StringUtils.isEmpty(triggerNumber)) {
            return;
        }
        DynamicObject triggerDy = QueryServiceHelper.queryOne("iscx_data_flow_trigger", "enable", new QFilter[]{new QFilter("number", "=", triggerNumber)});
        if (triggerDy != null && triggerDy.getBoolean("enable")) {
            IscxService.this.invokeBizService(remoteIscDataFlowService, "disable", triggerNumber);
        }
    }

    // 禁用失败时间隔重试,最后一次仍失败则抛出异常
    public void disableAnyway(long taskId, int retry) {
        // With retry = 3 and disable failing every time: the first failure sleeps 300 ms and retry
        // drops to 2, the second does the same and retry drops to 1, and the third throws
        // KDBizException with the last message, so there are three attempts in all. A success
        // breaks out at once, and a retry of zero or less makes no attempt.
        while (retry > 0) {
            try {
                disable(taskId);
                break;
            } catch (Exception e) {
                log.warn("[ISCX]" + e.getMessage());
                if (retry < 2) {
                    throw new KDBizException(e.getMessage());
                }
                try {
                    Thread.sleep(300);
                } catch (Exception eSleep) {
                    throw new KDBizException(eSleep.getMessage());
                }
            } finally {
                retry--;
            }
        }
    }


    /**
     * Returns 0 when the task is missing. Otherwise it starts with an empty input map, so every
     * parameter takes its stored param_value.
     */
    public long start(long taskId) {
        DynamicObject taskInfo = getTask(taskId);
        if (null == taskInfo) {
            return 0;
        }
        return startWithParam(taskInfo, new HashMap<>(8));
    }


    /**
     * Each params row takes its value from inputParams when the caller supplied that param_number,
     * and otherwise from the stored value. Rows bound to a variable, in tasks that are not script
     * queries, are not passed directly. Their values go into varBaseDataMap and feed the filter
     * combinations built below, and everything else goes into params under its own number.
     */
    public long startWithParam(DynamicObject taskInfo, Map<String, Object> inputParams) {

        Map<String, Object> params = new HashMap<>(16);
        DynamicObjectCollection paramObjects = taskInfo.getDynamicObjectCollection("params");
        // 动态参数的值的映射关系 Map<变量ID,变量值>
        Map<Long, Object> varBaseDataMap = new HashMap<>(8);
        for (DynamicObject row : paramObjects) {
            String paramNumber = row.getString("param_number");
            Object paramValue;
            if (inputParams.containsKey(paramNumber)) {
                paramValue = inputParams.get(paramNumber);
            } else {
                paramValue = row.get("param_value");
            }
            DynamicObject varBaseData = row.getDynamicObject("param_var_basedata");
            //如果变量有设置
            if (varBaseData != null && !EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                //放入基础资料Map中,后续有用
                varBaseDataMap.put(varBaseData.getLong("id"), paramValue);
            } else {
                //无动态参数,或者是脚本查询
                if (paramNumber.endsWith("_in") || paramNumber.endsWith("_not_in")) {
                    // The value is split on commas, so "A,B" becomes ["A","B"]. The list is
                    // mutable, because getParamValue may add mapped member values to it and remove
                    // others.
                    List<String> paramList = Lists.newArrayList(paramValue.toString().split(","));
                    if (EPDMETLTaskHelper.isMultiDsSrc(taskInfo)) {
                        // For a multidimensional source the trailing "_in" is cut off, three
                        // characters, so "entity_in" is sent as "entity".
                        paramNumber = paramNumber.substring(0, paramNumber.length() - "_in".length());
                    }
                    // 多维表映射转化逻辑方法
                    params.put(paramNumber, getParamValue(taskInfo, paramNumber, paramList));
                } else {
                    params.put(paramNumber, paramValue);
                }
            }
        }
        //如果有设置过滤条件,组装组合条件
        DynamicObjectCollection filters = taskInfo.getDynamicObjectCollection("filters");
        // Filter rows without variable basedata are skipped here and add no parameter. For the
        // others, each variable's value is looked up in varBaseDataMap by fbasedataid_id, split on
        // commas, and empty values are ignored.
        for (DynamicObject row : filters) {
            DynamicObjectCollection vars = row.getDynamicObjectCollection("vars_basedata");
            if (vars.isEmpty()) {
                continue;
            }
            List<List<String>> lists = new ArrayList<>(10);
            for (DynamicObject var : vars) {
                String varValue = D.s(varBaseDataMap.get(var.getLong("fbasedataid_id")));
                if (StringUtils.isNotEmpty(varValue)) {
                    lists.add(Lists.newArrayList(varValue.split(",")));
                }
            }
            //获取组合条件
            List<String> srcValueList = cartesianProduct(lists);
            // Worked case: variables with "A,B" and "1,2" give ["A1","A2","B1","B2"]. The column
            // name gets a "_" appended so that getParamValue, which cuts at the last underscore,
            // recovers the bare column.
            String paramNumber = row.getString("filter_column");
            // 多维表映射转化逻辑方法 【考虑成员映射赋值】
            List<String> resultList = getParamValue(taskInfo, paramNumber + "_", srcValueList);
            // Dots in the column become underscores and "_in" is appended, so a filter column
            // "a.b" is sent as the parameter "a_b_in" holding the combined list.
            params.put(paramNumber.replace(".", "_") + "_in", resultList);

        }
        String number = getTriggerNumber(taskInfo);
        try {
            // The engine returns the new process instance id. The cast and unboxing happen inside
            // the try, so a null or non-Long reply ends in the generic error below.
            return (Long) this.invokeBizService(remoteIscDataFlowService, "start", number, params);
        }catch (Exception e){
            // Business exceptions pass through unchanged so their message reaches the user. Any
            // other failure is logged with its stack trace and replaced by a localized message
            // asking the user to correct the parameters and run the collection again.
            if (e instanceof KDBizException) {
                throw e;
            }
            log.error("IscxService startWithParam error:",e);
            throw new KDBizException(ResManager.loadKDString("参数输入错误，请修正后再执行数据采集。","IscxService_1","epm-epml-business"));
        }


    }


    /**
     * 对传入的 数据集合做笛卡尔积
     * 例:【【a,b】,【1,2】】
     * => "a1" ,"a2" ,"b1","b2"
     *
     * @param lists 对传入的 数据集合做笛卡尔积
     * @return 举例数据 拼装前 【【a,b】,【1,2】】=> ["a1" ,"a2" ,"b1","b2"]
     */
    public List<String> cartesianProduct(List<List<String>> lists) {
        // The fold starts from a list holding one empty string and multiplies it by each list in
        // order, keeping the order of the first list outermost. An empty outer list gives [""],
        // and any empty inner list makes the whole result empty.
        return lists.stream()
                .reduce(Collections.singletonList(""), (acc, list) ->
                        acc.stream()
                                .flatMap(seq -> list.stream().map(item -> seq + item))
                                .collect(Collectors.toList())
                );
    }

    /**
     * 多维表映射转化逻辑方法
     * 外键的源-可能用到成员映射,则需要最终的头部也拥有对应的成员值
     */
    private List<String> getParamValue(DynamicObject taskInfo, String paramNumber, List<String> paramList) {
        // 如果目标为多维表或关系表
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.isEmrRelationTarget(taskInfo)) {
            // Only multidimensional or relation targets are processed. For any other target the
            // caller's list comes back untouched.
            DynamicObjectCollection mappingEntry = taskInfo.getDynamicObjectCollection("mapping_entries");
            // 获取到外键维度字段的名称
            String fieldNumber = paramNumber;
            // The suffix after the last underscore is dropped, so "entity_in" is matched as
            // "entity". A name whose underscore is missing or at position 0 is used whole.
            int index = paramNumber.lastIndexOf("_");
            if (index > 0) {
                fieldNumber = paramNumber.substring(0, index);
            }
            // 获取所有的成员映射中,对应srcValue在目标中是否设置了成员映射
            Set<String> srcValueSet = new HashSet<>(16);
            // Only mapping entries whose src_column equals the field and that carry a member map
            // are used. Their source ranges and group maps are loaded, and groups that yield
            // nothing are skipped.
            for (DynamicObject mapping : mappingEntry) {
                String srcColumn = mapping.getString("src_column");
                if (StringUtils.isEmpty(srcColumn) || !srcColumn.equals(fieldNumber)) {
                    continue;
                }
                DynamicObject member = mapping.getDynamicObject("membermap");
                if (member == null) {
                    continue;
                }
                List<Long> rangeIdList = DIMemberMapHelper.get().querySrcRangesIds(member.getLong("id"), null, null);
                List<DynamicObject> groupMapList = DIMemberMapHelper.get().loadGroupmap(rangeIdList);
                if (CollectionUtils.isEmpty(groupMapList)) {
                    continue;
                }
                for (DynamicObject m : groupMapList) {
                    srcValueSet.addAll(getMappingSrcValues(m, paramList));
                }
            }
            // Mapped source numbers are added after the surviving original values. This changes
            // the caller's list in place, and that same list is returned.
            if (!srcValueSet.isEmpty()) {
                paramList.addAll(srcValueSet);
            }
        }
        return paramList;
    }

    /**
     * 获取目标在源-设置的值
     */
    public Set<String> getMappingSrcValues(DynamicObject member, List<String> paramList) {
        // All target member numbers of one group are joined with no separator, so targets "T1" and
        // "T2" form "T1T2". The group applies only when paramList holds exactly that string.
        Set<String> srcValueSet = new HashSet<>(16);
        StringBuilder tarNumber = new StringBuilder();
        for (DynamicObject tarMapEntry : member.getDynamicObjectCollection("isgrouptargmapentry")) {
            tarNumber.append(tarMapEntry.getString("tarmembnumber"));
        }
        // For a group mapping sources "S1" and "S2" to target "T1", a list ["T1","X"] ends as
        // ["X"] and the method returns {"S1","S2"}. Blank source numbers are ignored.
        if (paramList.contains(tarNumber.toString())) {
            for (DynamicObject src : member.getDynamicObjectCollection("isgroupsrcmapentry")) {
                String srcMemNumber = src.getString("srcmembnumber");
                if (StringUtils.isEmpty(srcMemNumber)) {
                    continue;
                }
                srcValueSet.add(srcMemNumber);
                paramList.remove(tarNumber.toString());
            }
        }
        return srcValueSet;
    }

    /**
     * 获取状态
     */
    public Map<String, Object> getState(long procInstId) {
        // Returns whatever state map the engine reports for this process instance, without
        // translating it through STATUS_MAP.
        return (Map<String, Object>) this.invokeBizService(remoteIscDataFlowService, "getState", procInstId);
    }

    /**
     * 重试
     */
    public boolean retry(long procInstId) {
        // The reply is unboxed to boolean, so a null reply throws NullPointerException here.
        return (boolean) this.invokeBizService(remoteIscDataFlowService, "retry", procInstId);
    }

    /**
     * 调用接口
     */
    private <T> T invokeBizService(String serviceName, String methodName, Object... paras) {
        // Every instance-level engine call passes through this method. The result is cast to
        // whatever type the caller expects without a check, so a mismatch shows as
        // ClassCastException at the call site.
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }

    /**
     * 获取触发器的编码(方案编码)
     *
     * @param taskId 方案主键
     * @return 方案编码,需要重名处理（iscx要求触发器的编码要唯一）
     */
    private String getTriggerNumber(long taskId) {
        // Returns null when the task id has no record, and enable and disable treat that as
        // "nothing to do".
        DynamicObject taskInfo = getTask(taskId);
        if (null == taskInfo) {
            return null;
        }
        return getTriggerNumber(taskInfo);
    }

    /**
     * 获取触发器的编码(方案编码)
     *
     * @param taskInfo 方案对象
     * @return 方案编码,需要重名处理（iscx要求触发器的编码要唯一）
     */
    private String getTriggerNumber(DynamicObject taskInfo) {
        // The deployed trigger and every start, enable and disable call use this same derived
        // name, so changing a task's number also changes which engine trigger it addresses.
        String number = taskInfo.getString("number");
        return getTrigger(number);
    }

    /**
     * 当接入的通知发生变更时，对外层EPDM进行更新，也要同步数据流引擎中
     *
     * @param id 外层通知发送的id
     */
    public void updateNotice(long id) {
        // The LIKE pattern "%_N_%" only narrows the candidates, because "_" is itself a
        // one-character wildcard in SQL LIKE. The Java check below then keeps only resources that
        // start with "EPM_" and end with "_N_NoticeSuccess" or "_N_NoticeError".
        DynamicObject noticeObj = getDynamicObjectById(id, "epdm_etl_notice_send");
        if (null != noticeObj) {
            QFilter filter = new QFilter("number", "like", "%_" + noticeObj.getString("number") + "_%");
            filter.and(new QFilter("source_app", "=", "epm"));
            DynamicObject[] iscxResources = BusinessDataServiceHelper.load("iscx_resource", "id,number,name,details_tag", new QFilter[]{filter});
            if (null != iscxResources && iscxResources.length > 0) {
                String noticeSuffix = "_" + noticeObj.getString("number") + "_";
                for (DynamicObject res : iscxResources) {
                    String number = res.getString("number");
                    if (number.startsWith("EPM_") && (number.endsWith(noticeSuffix + CatalogEnum.NoticeSuccess.name())
                            || number.endsWith(noticeSuffix + CatalogEnum.NoticeError.name()))) {
                        JSONObject details = ModelUtils.getDataModelDetails(res);
                        details.put("ierp_user_list", noticeObj.getString("ierp_user_list"));
                        String json = noticeObj.getString("ierp_user_json");
                        // ierp_user_json is stored as a parsed JSON object when the text starts
                        // with "{", as a parsed array when it starts with "[", and as the raw
                        // string otherwise, including null.
                        if (null != json && json.startsWith("{")) {
                            details.put("ierp_user_json", EtlUtil.toJSONObject(json));
                        } else if (null != json && json.startsWith("[")) {
                            details.put("ierp_user_json", EtlUtil.toJSONArray(json));
                        } else {
                            details.put("ierp_user_json", json);
                        }
                        details.put("ierp_user_expr", noticeObj.getString("ierp_user_expr"));
                        details.put("header", noticeObj.getString("header"));
                        details.put("content", noticeObj.getString("content"));
                        // The updated details are stored as JSON text wrapped in parentheses.
                        res.set("details_tag", "(" + details.toJSONString() + ")");
                    }
                }
                // Every loaded resource is passed to update, including those that failed the name
                // check and so were left unchanged.
                SaveServiceHelper.update(iscxResources);
            }
        }
    }

    /**
     * 创建数据流引擎架构实体
     *
     * @param taskId   方案主键
     * @param flowType 流程
     * @return 数据流引擎架构实体
     */
    public IscxRequest buildRequest(long taskId, FlowType flowType) {
        // The MQ publisher must exist before the request is built, because the start and end
        // notice queues set below point at its id.
        initMqPublisher();
        //加载方案
        DynamicObject taskInfo = getTask(taskId);
        // 当前执行的方案, 设置默认处理脚本
        addDefaultScript(taskInfo);
        IscxRequest request = new IscxRequest();
        // The notices below are built from request.getNumber(), read after this call.
        NodeUtil.setBase(request, taskInfo, false);
        request.setEventType(flowType.getModel().getName());
        //基本属性1页签
        request.setMaxThreads(taskInfo.getInt("max_threads"));
        request.setWorkAreaSize(taskInfo.getInt("work_area_size"));
        request.setCheckpoint(taskInfo.getInt("checkpoint"));
        request.setMaxRetryTimes(taskInfo.getInt("max_retry_times"));
        request.setRetryInterval(taskInfo.getString("retry_interval"));
        request.setLogLevel(taskInfo.getString("log_level"));
        //消息页签
        request.setStartNoticeMq(EPM_ETL_QUEUE);
        request.setEndNoticeMq(EPM_ETL_QUEUE);
        request.setStartMqTopic(EPM_ETL_TOPIC_ID);
        request.setEndMqTopic(EPM_ETL_TOPIC_ID);

        // Each notice is reloaded in full from epdm_etl_notice_send by id before
        // NodeUtil.setNotice reads it. A task without a success or failure notice simply leaves
        // that notice unset.
        DynamicObject noticeObj = taskInfo.getDynamicObject("success_notice");
        if (null != noticeObj) {
            Notice successNotice = new Notice(CatalogEnum.NoticeSuccess);
            request.setSuccessNotice(successNotice);
            noticeObj = getDynamicObjectById(noticeObj.getLong("id"), "epdm_etl_notice_send");
            NodeUtil.setNotice(successNotice, noticeObj, request.getNumber());
        }
        noticeObj = taskInfo.getDynamicObject("failed_notice");
        if (null != noticeObj) {
            Notice errorNotice = new Notice(CatalogEnum.NoticeError);
            request.setErrorNotice(errorNotice);
            noticeObj = getDynamicObjectById(noticeObj.getLong("id"), "epdm_etl_notice_send");
            NodeUtil.setNotice(errorNotice, noticeObj, request.getNumber());
        }
        request.setConnectorRef(new HashMap<>(16));
        // These refs are the connector record ids. For multidimensional sources or targets they
        // come from the web API's data source link or the mid-table link rather than linksrc or
        // linktar.
        request.getConnectorRef().put("src", getLinkSrcItem(taskInfo, "linksrc", "src").getRef());
        request.getConnectorRef().put("tar", getLinkTarItem(taskInfo, "linktar", "tar").getRef());
        request.setCallback(new StatusCallback());
        request.setCallbackFunction(new HashMap<>(16));
        //EPM的回调函数的标识
        request.getCallbackFunction().put("id", "1944899105729920000");
        request.getCallbackFunction().put("is_referenced", "true");
        //设置数据流
        setDataFlow(request, taskInfo, flowType);
        return request;
    }

    /**
     * 类似一个占位符的作用,将需要动态生成的脚本,收集如此占位符脚本(保证不为空)
     */
    public void addDefaultScript(DynamicObject taskInfo) {
        // An empty script title becomes the literal "default_script". Then each generated script
        // that is not empty is appended to default_script_tag, joined by ";", in this order: field
        // collection, batch number, system key, create time. For example, tag "a" plus collect
        // script "b" gives "a;b".
        String defaultScript = taskInfo.getString("default_script");
        if (StringUtils.isEmpty(defaultScript)) {
            taskInfo.set("default_script", "default_script");
        }
        //组装设置到目标表的字段集合脚本
        String collectScript = TransferScriptService.get().collectTaskScript(taskInfo);
        if (StringUtils.isNotEmpty(collectScript)) {
            // These appends change only the task object loaded inside buildRequest, which is
            // fetched fresh on each build, so repeated builds do not stack the same scripts.
            taskInfo.set("default_script_tag", String.join(";", taskInfo.getString("default_script_tag"), collectScript));
        }
        //组装增加批次号的脚本
        String batchNoScript = TransferScriptService.get().batchNoScript(taskInfo);
        if (StringUtils.isNotEmpty(batchNoScript)) {
            taskInfo.set("default_script_tag", String.join(";", taskInfo.getString("default_script_tag"), batchNoScript));
        }
        //组装设置主键,系统保存的脚本
        String sysPrimaryScript = TransferScriptService.get().sysPrimaryScript(taskInfo);
        if (StringUtils.isNotEmpty(sysPrimaryScript)) {
            taskInfo.set("default_script_tag", String.join(";", taskInfo.getString("default_script_tag"), sysPrimaryScript));
        }
        //创建时间
        String createTimeScript = TransferScriptService.get().createTimeScript(taskInfo);
        if (StringUtils.isNotEmpty(createTimeScript)) {
            taskInfo.set("default_script_tag", String.join(";", taskInfo.getString("default_script_tag"), createTimeScript));
        }
    }


    /**
     * 加载方案
     */
    private DynamicObject getTask(long id) {
        // Used by start, getTriggerNumber and buildRequest. Each call loads the task again rather
        // than reusing an earlier object.
        return getDynamicObjectById(id, "epdm_etl_task");
    }

    /**
     * 根据 ID 加载对象
     *
     * @param entityName 实体编码
     */
    private DynamicObject getDynamicObjectById(long id, String entityName) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    /**
     * 设置数据流
     *
     * @param request  数据流引擎的架构对象实体
     * @param taskInfo 当前设置方案对象
     * @param flowType 当前方案执行的流程类型
     */
    public void setDataFlow(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        // Nodes are stored in a map keyed by the names FlowType gives each step, and connSetting
        // uses the same names to tell each node which connector is "$src" and which is "$tar". A
        // node whose key has no matching entry gets no connector assignment, so both sides must
        // use identical names.
        DataFlow dataFlow = new DataFlow(CatalogEnum.FlowType);
        //设置请求的数据流配置
        request.setDataFlow(dataFlow);
        //设置租户编码,账户ID..
        NodeUtil.setBase(dataFlow, taskInfo, true);
        /*
         *  设置数据源(获取源的配置项:{number:, name: ,ref: ,type: },目标项:{number:, name: ,ref: ,type: })
         */
        dataFlow.setConnectorItems(new ArrayList<>());
        // getNumber on these items returns the type argument, so each connSetting value below is
        // the literal "src" or "tar", matching the two connector items added here.
        setConnectorItems(dataFlow.getConnectorItems(), taskInfo);

        /*
         * 目的：根据引用关系,给每个节点指定使用的 源库,和目标库
         */
        Map<String, Map<String, String>> connSetting = new HashMap<>(16);
        dataFlow.setConnectorSetting(connSetting);

        // 入口节点 src
        connSetting.put(flowType.getModel().getName(), new HashMap<>(16));
        // The source connector is resolved again for every entry, and a multidimensional source
        // reloads two records each time.
        connSetting.get(flowType.getModel().getName()).put("$src", getLinkSrcItem(taskInfo, "linksrc", "src").getNumber());

        //查询节点 src
        connSetting.put(flowType.getDataQueryType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getDataQueryType().getName()).put("$src", getLinkSrcItem(taskInfo, "linksrc", "src").getNumber());

        //脚本查询节点 src
        connSetting.put(flowType.getScriptQueryType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getScriptQueryType().getName()).put("$src", getLinkSrcItem(taskInfo, "linksrc", "src").getNumber());

        //字段映射 src tar
        connSetting.put(flowType.getFieldMapping().getName(), new HashMap<>(16));
        connSetting.get(flowType.getFieldMapping().getName()).put("$src", getLinkSrcItem(taskInfo, "linksrc", "src").getNumber());
        connSetting.get(flowType.getFieldMapping().getName()).put("$tar", getLinkTarItem(taskInfo, "linktar", "tar").getNumber());

        //脚本加载 tar
        connSetting.put(flowType.getScriptLoad().getName(), new HashMap<>(16));
        connSetting.get(flowType.getScriptLoad().getName()).put("$tar", getLinkTarItem(taskInfo, "linktar", "tar").getNumber());

        // 脚本处理节点
        String scriptMappingName;
        // With batch scripting on, the script node's key gets an "X" suffix. The node itself is
        // stored under that same suffixed name further down, and the two must agree.
        if (D.x(taskInfo.get("batchscpt"))) {
            scriptMappingName = flowType.getScriptMapping().getName() + "X";
        } else {
            scriptMappingName = flowType.getScriptMapping().getName();
        }

        connSetting.put(scriptMappingName, new HashMap<>(16));
        connSetting.get(scriptMappingName).put("$src", getLinkSrcItem(taskInfo, "linksrc", "src").getNumber());
        connSetting.get(scriptMappingName).put("$tar", getLinkTarItem(taskInfo, "linktar", "tar").getNumber());

        // 数据加载 tar
        connSetting.put(flowType.getDataLoadType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getDataLoadType().getName()).put("$tar", getLinkTarItem(taskInfo, "linktar", "tar").getNumber());

        //数据流节点的信息
        dataFlow.setNodes(new HashMap<>(16));

        // 设置事件节点与查询节点
        if (EPDMETLTaskHelper.isNeedClearTableData(taskInfo)) {
            // When table data must be cleared first, the event node carries only the
            // parameter-echo script query and a separate delete step is added. The real script or
            // data query then becomes a node of its own rather than being embedded in the event
            // node, as happens in the other branch.
            dataFlow.getNodes().put(flowType.getModel().getName(), buildStartNodeEmptyScript(request, taskInfo, flowType));
            dataFlow.getNodes().put(flowType.getScriptLoadDelete().getName(), new ClearDataScriptLoadStep().genStepNode(taskInfo));
            // 脚本查询
            if (EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                dataFlow.getNodes().put(flowType.getScriptQueryType().getName(), buildScriptQuery(request, taskInfo));
            } else {
                dataFlow.getNodes().put(flowType.getDataQueryType().getName(), buildDataQuery(request, taskInfo));
            }
        } else {
            dataFlow.getNodes().put(flowType.getModel().getName(), buildStartNode(request, taskInfo, flowType));
        }

        // 如果是自定义数据实体,并且存在扩展脚本处理,并且是脚本处理 需要在查询后,添加一个脚本查询的节点
        if (EPDMETLTaskHelper.isEntitySearchAndNeedAddScript(taskInfo)) {
            // This node uses the script-query name, so it would take the place of a script query
            // already stored under that name.
            dataFlow.getNodes().put(flowType.getScriptQueryType().getName(), buildScriptQueryAfterEntityQuery(taskInfo));
        }

        // 字段转化
        Node fieldMapping = new MappingStep().genStepNode(taskInfo);
        boolean convertEntity = isNeedConvertEntity(taskInfo);
        if (convertEntity) {
            ((FieldMapping) fieldMapping).setOutput(String.valueOf(getRefEntityId(taskInfo)));
        }
        dataFlow.getNodes().put(flowType.getFieldMapping().getName(), fieldMapping);

        // 添加脚本处理节点
        if (D.x(taskInfo.get("batchscpt"))) {
            // The batch variant also sets the batch size from batchscpt_size. Both variants take
            // the timeout in seconds and the script text that addDefaultScript assembled.
            ScriptMappingX scriptMapping = new ScriptMappingX(CatalogEnum.DataMapping);
            dataFlow.getNodes().put(flowType.getScriptMapping().getName() + "X", scriptMapping);
            NodeUtil.setDataBase(scriptMapping, taskInfo);
            scriptMapping.setTimeout(taskInfo.getInt("timeout"));  //超时时间(秒)
            scriptMapping.setScriptTitle(taskInfo.getString("default_script")); //字段转化脚本标题
            scriptMapping.setScript(taskInfo.getString("default_script_tag"));
            scriptMapping.setBatchSize(taskInfo.getInt("batchscpt_size"));
        } else {
            ScriptMapping scriptMapping = new ScriptMapping(CatalogEnum.DataMapping);
            dataFlow.getNodes().put(flowType.getScriptMapping().getName(), scriptMapping);
            //设置脚本
            NodeUtil.setDataBase(scriptMapping, taskInfo);
            scriptMapping.setTimeout(taskInfo.getInt("timeout"));  //超时时间(秒)
            scriptMapping.setScriptTitle(taskInfo.getString("default_script"));
            scriptMapping.setScript(taskInfo.getString("default_script_tag"));
        }


        // 设置数据加载器的实体
        if (convertEntity) {
            // Entity conversion takes precedence and always registers an EntityAction under that
            // load type's name, whatever load type the flow uses. Otherwise the flow's own load
            // type picks a table or an entity loader, and any other load type adds no load node.
            EntityAction entityAction = getEntityAction(taskInfo);
            entityAction.setInput(String.valueOf(getRefEntityId(taskInfo)));
            dataFlow.getNodes().put(DataLoadType.EntityAction.getName(), entityAction);
        }
        // 如果数据加载类型为表加载
        else if (flowType.getDataLoadType().getName().equals(DataLoadType.TableAction.getName())) {
            //设置数据加载(向目标表插入数据的步骤)
            dataFlow.getNodes().put(flowType.getDataLoadType().getName(), getTableAction(taskInfo));
        } else if (flowType.getDataLoadType().getName().equals(DataLoadType.EntityAction.getName())) {
            dataFlow.getNodes().put(flowType.getDataLoadType().getName(), getEntityAction(taskInfo));
        }

        // 如果有成员映射、分录目标或者多维表数据流输出，需要分组和合并处理
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.hasMemberMap(taskInfo) || EPDMETLTaskHelper.isEntriesTarget(taskInfo)) {
            // These two nodes are added under the same three conditions that make
            // transferToEpmState report RUN_S1 on success.
            dataFlow.getNodes().put(flowType.getGroupingAggr().getName(), new GroupingAggrStep().genStepNode(taskInfo));
            dataFlow.getNodes().put(flowType.getScriptLoad().getName(), new ScriptLoadStep().genStepNode(taskInfo));
        }

        //排序
        dataFlow.sort();
    }


    /**
     * A manual flow gets a Manual event and any other model gets a Timer with the task's schedule.
     * Both embed either a script query or a data query, chosen by the task's query kind.
     */
    private EventModelNode buildStartNode(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        if (EventModel.EventModelManual == flowType.getModel()) {
            //手动触发
            Manual manual = new Manual(CatalogEnum.EventModel);
            NodeUtil.setBase(manual, taskInfo, true);
            if (EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                manual.setScriptQuery(buildScriptQuery(request, taskInfo));
            } else {
                manual.setDataQuery(buildDataQuery(request, taskInfo));
            }
            return manual;
        } else {
            //自动定时触发
            Timer timer = new Timer(CatalogEnum.EventModel);
            NodeUtil.setBase(timer, taskInfo, true);
            if (EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                timer.setScriptQuery(buildScriptQuery(request, taskInfo));
            } else {
                timer.setDataQuery(buildDataQuery(request, taskInfo));
            }
            timer.setSchedule(taskInfo.getString("schedule"));
            return timer;
        }
    }

    /**
     * Same split as buildStartNode, but the embedded query only echoes the input parameters
     * through a temporary struct model, and the real query is added as its own node by
     * setDataFlow.
     */
    public EventModelNode buildStartNodeEmptyScript(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        if (EventModel.EventModelManual == flowType.getModel()) {
            // 手动触发
            Manual manual = new Manual(CatalogEnum.EventModel);
            NodeUtil.setBase(manual, taskInfo, true);
            manual.setScriptQuery(buildEmptyScriptQuery(request, taskInfo));
            return manual;
        } else {
            // 自动定时触发
            Timer timer = new Timer(CatalogEnum.EventModel);
            NodeUtil.setBase(timer, taskInfo, true);
            timer.setScriptQuery(buildEmptyScriptQuery(request, taskInfo));
            timer.setSchedule(taskInfo.getString("schedule"));
            return timer;
        }
    }

    /**
     * 构建在自定义数据实体模型查询后的，用于提供脚本实体的脚本查询节点
     */
    private ScriptQuery buildScriptQueryAfterEntityQuery(DynamicObject taskInfo) {
        // Input and output are both the source data model id, so the generated script reads and
        // writes rows in that entity's shape.
        ScriptQuery scriptQuery = new ScriptQuery(CatalogEnum.ScriptQuery);
        NodeUtil.setDataBase(scriptQuery, taskInfo);

        // 输入参数设置为自定义数据实体模型
        scriptQuery.setInput(D.s(IDataModelUtils.getEntityValue(taskInfo, "datamodesrc", "id")));
        scriptQuery.setOutput(D.s(IDataModelUtils.getEntityValue(taskInfo, "datamodesrc", "id")));

        scriptQuery.setScriptTitle("script query");
        scriptQuery.setScript(EntityConvertToScriptService.getInstance(taskInfo).genScript());

        scriptQuery.setTsField(taskInfo.getString("ts_field"));
        return scriptQuery;
    }

    private DataQuery buildDataQuery(IscxRequest request, DynamicObject taskInfo) {
        // Each of buildDataQuery, buildScriptQuery and buildEmptyScriptQuery replaces
        // request.param with a new map, so the last builder called during one build decides the
        // parameters the request carries.
        DataQuery dataQuery = new DataQuery(CatalogEnum.DataQuery);
        NodeUtil.setDataBase(dataQuery, taskInfo);

        DynamicObjectCollection objects = EPDMETLTaskHelper.getEtlInputParam(taskInfo);
        //设置动态输入参数
        request.setParam(new HashMap<>(8));
        // Values are stored as strings keyed by param_number. A param_number that appears twice
        // keeps its last value.
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> request.getParam().put(obj.getString("param_number"), obj.getString("param_value")));
        }
        //数据流的输入参数设置
        if (EPDMETLTaskHelper.isNeedClearTableData(taskInfo)) {
            // 清除表头数据,使用临时构建的参数
            dataQuery.setInput(D.s(EPDMETLTaskHelper.qryTaskStructParamId(taskInfo.getString("number"))));
        } else {
            // Outside the clear-data path the query carries an inline InputParam, with one Param
            // per task input row.
            InputParam param = new InputParam(CatalogEnum.InputParam);
            param.setFields(new ArrayList<>(16));
            dataQuery.setParam(param);
            NodeUtil.setBase(param, taskInfo, true);
            if (null != objects && objects.size() > 0) {
                objects.forEach(obj -> param.getFields().add(new Param().init(obj)));
            }
        }
        //数据查询步骤的查询字段
        dataQuery.setQueryFields(new ArrayList<>(16));
        // Query fields come from result_fields in their stored order. The ClickHouse marker below
        // is appended after them.
        objects = taskInfo.getDynamicObjectCollection("result_fields");
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> dataQuery.getQueryFields().add(new QueryField().init(obj)));
        }

        // 判断是否为clickhouse数据库，如果为 ReplacingMergeTree 则执行语句增加 final
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(taskInfo.getLong("linksrc_id"), "isc_database_link");
        boolean srcIsClickHouse = EPDMConstant.isClickHouse(cfg);
        if (srcIsClickHouse) {
            // The source table name is resolved from the source data model and lower-cased before
            // the engine is asked whether it is a ReplacingMergeTree table. The marker field is
            // added only when that check returns true.
            AbsDataSource ds = DbQueryUtils.getDataSource(cfg, EPDMConstant.getDBRoute().getRouteKey());
            DynamicObject dataModelSrc = taskInfo.getDynamicObject("datamodesrc");
            String table = ModelUtils.getTableFormModel(dataModelSrc, ds);
            table = DbQueryUtils.lowTable(table);
            boolean isFinal = DbQueryUtils.isReplacingMergeTree(ds, table);
            if (isFinal) {
                QueryField queryField = new QueryField();
                queryField.setLabel("FINAL_ONLY");
                queryField.setName("#FINAL_ONLY");
                queryField.setType("varchar");
                dataQuery.getQueryFields().add(queryField);
            }
        }

        //数据查询步骤的过滤字段
        objects = taskInfo.getDynamicObjectCollection("filters");
        // Filter and order fields copy the task's rows one for one, and an empty collection leaves
        // an empty list rather than null.
        dataQuery.setFilterFields(new ArrayList<>(16));
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> dataQuery.getFilterFields().add(new FilterField().init(obj)));
        }

        //数据查询步骤的排序
        dataQuery.setOrderFields(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("order_by_fields");
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> dataQuery.getOrderFields().add(new OrderField().init(obj)));
        }
        return dataQuery;
    }

    /**
     * 构建脚本查询
     *
     * @param request  数据流引擎的架构对象
     * @param taskInfo 方案信息
     * @return 返回脚本查询对象
     */
    public ScriptQuery buildScriptQuery(IscxRequest request, DynamicObject taskInfo) {
        //设置动态输入参数
        request.setParam(new HashMap<>(8));
        // Unlike buildDataQuery, which uses getEtlInputParam, this takes every row of "params" for
        // the request parameters.
        DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("params");
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> request.getParam().put(obj.getString("param_number"), obj.getString("param_value")));
        }
        //创建脚本查询对象
        ScriptQuery scriptQuery = new ScriptQuery(CatalogEnum.ScriptQuery);
        //设置租户编码,账户ID..
        NodeUtil.setDataBase(scriptQuery, taskInfo);
        // In the clear-data path the input is the struct id looked up by task number. Otherwise an
        // inline input definition is built whose number and name are derived from scriptQuery's,
        // read after NodeUtil.setDataBase has run.
        if (EPDMETLTaskHelper.isNeedClearTableData(taskInfo)) {
            scriptQuery.setInput(D.s(EPDMETLTaskHelper.qryTaskStructParamId(taskInfo.getString("number"))));
        } else {
            //输入参数
            Map<String, Object> inputParam = new HashMap<>(8);
            scriptQuery.setInputParam(inputParam);
            //设置分组的ID,名称...
            inputParam.put("number", scriptQuery.getNumber() + "_input");
            inputParam.put("name", scriptQuery.getName() + "_input");
            inputParam.put("catalog", scriptQuery.getCatalog());
            inputParam.put("source_app", "epm");
            //输入参数的字段信息
            List<Param> inputFieldList = new ArrayList<>(16);
            objects = taskInfo.getDynamicObjectCollection("params");
            if (null != objects && objects.size() > 0) {
                objects.forEach(obj -> inputFieldList.add(new Param().init(obj)));
            }
            inputParam.put("fields", inputFieldList);
        }
        //输出结果
        Map<String, Object> outputResult = new HashMap<>(8);
        scriptQuery.setOutputResult(outputResult);
        //设置输出结果的标签,ID,名称...
        outputResult.put("number", scriptQuery.getNumber() + "_output");
        outputResult.put("name", scriptQuery.getName() + "_output");
        outputResult.put("catalog", scriptQuery.getCatalog());
        outputResult.put("source_app", "epm");
        //输出结构的字段明细
        List<ScriptModelOutputField> outputFieldList = new ArrayList<>(16);
        objects = taskInfo.getDynamicObjectCollection("api_result");
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> outputFieldList.add(new ScriptModelOutputField().init(obj)));
        }
        outputResult.put("fields", outputFieldList);
        // Web API dependencies are copied one for one from web_api_depends.
        scriptQuery.setWebapiDepends(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("web_api_depends");
        if (null != objects && objects.size() > 0) {
            objects.forEach(obj -> scriptQuery.getWebapiDepends().add(new WebapiDepends().init(obj)));
        }
        //脚本标题(API脚本标题),脚本标签(API脚本标签)
        scriptQuery.setScriptTitle(taskInfo.getString("query_script"));
        scriptQuery.setScript(taskInfo.getString("query_script_tag"));
        scriptQuery.setTsField(taskInfo.getString("ts_field"));
        return scriptQuery;
    }

    /**
     * 创建一个返回输入参数的查询脚本,查询的模型是根据方案参数临时构建的数据结构 (避免使用脚本处理后,对输入参数的覆盖)
     *
     * @param request  数据流引擎请求对象
     * @param taskInfo 当前的方案对象信息
     * @return 返回脚本查询实体对象
     */
    private ScriptQuery buildEmptyScriptQuery(IscxRequest request, DynamicObject taskInfo) {

        // 通过任务参数值构建请求信息
        request.setParam(new HashMap<>(8));
        // One field is created per input parameter. buildStructModelField marks names ending in
        // "_in" or "_not_in" as multi-valued.
        DynamicObjectCollection objects = EPDMETLTaskHelper.getEtlInputParam(taskInfo);
        if (!objects.isEmpty()) {
            objects.forEach(obj -> request.getParam().put(obj.getString("param_number"), obj.getString("param_value")));
        }
        // 通过方案参数来构建临时模型的字段
        List<Map<String, Object>> fields = new ArrayList<>(10);
        if (!objects.isEmpty()) {
            objects.forEach(obj -> fields.add(buildStructModelField(
                    obj.getString("param_number"),
                    obj.getString("param_name"),
                    obj.getString("param_type"))
            ));
        }
        // 此处的模型id,用于生成数据结构模型,与后续无关联关系
        Long dataModelId = ID.genLongId();
        // A task numbered "T01" yields a struct model numbered "T01_param", named like the task
        // and saved in a fixed catalog.
        String number = taskInfo.getString("number") + "_param";
        String name = taskInfo.getString("name");

        Map<String, Object> structParam = buildStructModelParams(dataModelId, number, name, "", 7686577343970153157L, fields);
        // 调用远程服务,保存并返回 数据模型id
        Map<String, Object> resultMap = saveStructModel(structParam);
        // The id the engine returns for the saved struct is used as both the input and the output
        // of the query.
        String structId = D.s(resultMap.get("id"));

        ScriptQuery scriptQuery = new ScriptQuery(CatalogEnum.ScriptQuery);
        NodeUtil.setDataBase(scriptQuery, taskInfo);

        //输入参数/输出参数 设置为构建的临时数据结构(注意无须加更多前缀)
        scriptQuery.setInput(structId);
        scriptQuery.setOutput(structId);
        scriptQuery.setWebapiDepends(new ArrayList<>(16));
        scriptQuery.setScriptTitle("empty_script");
        //设置成返回 输入参数进行入库
        scriptQuery.setScript("return [params];");
        // 找到首个字段编号
        String tsField = "";
        // The first parameter field serves as the timestamp field, and the field is left empty
        // when the task has no parameters.
        if (CollectionUtils.isNotEmpty(fields)) {
            tsField = D.s(fields.get(0).get("field"));
        }
        scriptQuery.setTsField(tsField);
        return scriptQuery;
    }

    /**
     * 是否需要转化为实体
     */
    public boolean isNeedConvertEntity(DynamicObject taskInfo) {
        // 目标为clickhouse
        DynamicObject linkTar = taskInfo.getDynamicObject("linktar");
        // Conversion is needed only when both hold: the target link number is recognised as
        // ClickHouse, and the target model is the preset voucher, balance or cash-flow model. Any
        // other combination returns false.
        boolean isClickHouse = EPDMConstant.isClickHouse(linkTar.getString("number"));
        if (!isClickHouse) {
            return false;
        }
        // 目标模型为凭证、余额或现金流量预置模型
        Long modelId = taskInfo.getLong("datamodetar_id");
        if (!DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(modelId) &&
                !DataModelPresetEnum.T_EPM_BALANCE.getId().equals(modelId) &&
                !DataModelPresetEnum.T_EPM_CASHFLOW.getId().equals(modelId)
        ) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for a model id with no matching preset. setDataFlow calls it only after
     * isNeedConvertEntity has accepted one of the three preset ids.
     */
    private Long getRefEntityId(DynamicObject taskInfo) {
        Long modelId = taskInfo.getLong("datamodetar_id");
        DataModelPresetEnum presetEnum = DataModelPresetEnum.getDataModelPreset(modelId);

        if (presetEnum == null) {
            return 0L;
        }
        return presetEnum.getRefEntityId();
    }


    /**
     * 获取表
     *
     * @param taskInfo 方案信息
     */
    public TableAction getTableAction(DynamicObject taskInfo) {
        // A null data_action falls back to "_SAVE". The batch size is raised to at least 1, so 0
        // or a negative value becomes 1 and 500 stays 500.
        TableAction tAction = new TableAction(CatalogEnum.DataLoad);
        //设置数据加载器
        NodeUtil.setDataBase(tAction, taskInfo);
        //保存动作(保存/更新/清空)
        if (null == taskInfo.getString("data_action")) {
            tAction.setDataAction("_SAVE");
        } else {
            tAction.setDataAction(taskInfo.getString("data_action"));
        }
        //批次大小
        tAction.setBatchSize(Math.max(taskInfo.getInt("batch_size"), 1));
        tAction.setResultFields(new ArrayList<>());
        // Multidimensional, member-map and entries targets take their fields from the target data
        // model. Every other target uses the task's tar_fields, and either way the extension
        // fields are appended afterwards.
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.hasMemberMap(taskInfo) || EPDMETLTaskHelper.isEntriesTarget(taskInfo)) {
            //设置结果字段信息(取EPDM的模型字段)
            tAction.getResultFields().addAll(getMultiDsTarResultField(taskInfo));
        } else {
            //设置结果字段信息
            DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("tar_fields");
            if (null != objects && objects.size() > 0) {
                objects.forEach(obj -> tAction.getResultFields().add(new ResultField().init(obj)));
            }
        }
        addExtendResultField(taskInfo, tAction.getResultFields());
        return tAction;
    }

    /**
     * Each model field gets a freshly generated id and a name lower-cased with Locale.ROOT, so the
     * result does not depend on the server's default locale. Only the field named "fid" becomes a
     * candidate key.
     */
    private List<ResultField> getMultiDsTarResultField(DynamicObject taskInfo) {
        List<ResultField> resultFieldList = new ArrayList<>(10);
        JSONArray srcArray = DataModelServiceHelper.get().getDataModelFields(EPDMETLTaskHelper.getTargetDataModel(taskInfo).getLong("id"));
        for (Object object : srcArray) {
            JSONObject jsonObject = (JSONObject) object;
            ResultField resultField = new ResultField();
            resultField.setId(D.s(ID.genLongId()));
            resultField.setFieldName(jsonObject.getString("field").toLowerCase(Locale.ROOT));
            resultField.setFieldLabel(jsonObject.getString("label"));
            resultField.setDataType(jsonObject.getString("data_type"));
            resultField.setCandidateKey(resultField.getFieldName().equals("fid"));
            resultFieldList.add(resultField);
        }
        return resultFieldList;
    }

    /**
     * Extension fields already present by name are skipped. The others are appended as varchar
     * fields that are not keys, labelled with their own name.
     */
    private void addExtendResultField(DynamicObject taskInfo, List<ResultField> resultFieldList) {
        Set<String> extendResultFieldSet = getExtendResultFieldSet(taskInfo);
        for (String extendResultField : extendResultFieldSet) {
            if (isInResultFields(resultFieldList, extendResultField)) {
                continue;
            }
            ResultField resultField = new ResultField();
            resultField.setId(D.s(ID.genLongId()));
            resultField.setFieldName(extendResultField);
            resultField.setFieldLabel(extendResultField);
            resultField.setDataType("varchar");
            resultField.setCandidateKey(false);
            resultFieldList.add(resultField);
        }
    }

    /**
     * The set collects the target model fields listed in tarIgnoreFields, plus the system key
     * field when one is configured. Being a HashSet, it merges duplicate names but gives no fixed
     * order to the appended fields.
     */
    private Set<String> getExtendResultFieldSet(DynamicObject taskInfo) {
        Set<String> extendResultFieldSet = new HashSet<>(8);
        DynamicObject targetDataModel = EPDMETLTaskHelper.getTargetDataModel(taskInfo);
        JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(targetDataModel.getLong("id"));
        for (Object object : dataModelFields) {
            JSONObject jsonObject = (JSONObject) object;
            String fieldName = jsonObject.getString("field").toLowerCase(Locale.ROOT);
            if (EPDMETLTaskHelper.tarIgnoreFields.contains(fieldName)) {
                extendResultFieldSet.add(fieldName);
            }
        }
        String sysPkField = EPDMETLTaskHelper.getSysPKField(taskInfo);
        if (StringUtils.isNotEmpty(sysPkField)) {
            extendResultFieldSet.add(sysPkField);
        }
        return extendResultFieldSet;
    }

    private boolean isInResultFields(List<ResultField> resultFieldList, String searchFieldName) {
        for (ResultField resultField : resultFieldList) {
            if (kd.epm.epbs.common.util.StringUtils.equals(resultField.getFieldName(), searchFieldName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike getTableAction, only a multidimensional target takes its fields from the data model
     * here. Member-map and entries targets use tar_fields.
     */
    public EntityAction getEntityAction(DynamicObject taskInfo) {
        EntityAction action = new EntityAction(CatalogEnum.DataLoad);
        //设置数据加载器
        NodeUtil.setDataBase(action, taskInfo);
        //保存动作(保存/更新/清空)
        if (null == taskInfo.getString("data_action")) {
            action.setAction("_SAVE");
        } else {
            action.setAction(taskInfo.getString("data_action"));
        }
        //批次大小
        action.setBatchSize(Math.max(taskInfo.getInt("batch_size"), 1));
        action.setResultFields(new ArrayList<>(16));
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo)) {
            action.getResultFields().addAll(getMultiDsTarResultField(taskInfo));
        } else {
            //设置结果字段信息
            DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("tar_fields");
            if (null != objects && objects.size() > 0) {
                objects.forEach(obj -> action.getResultFields().add(new ResultField().init(obj)));
            }
        }
        addExtendResultField(taskInfo, action.getResultFields());
        return action;
    }

    /**
     * 设置 源/目标 的数据源/目标源
     *
     * @param connectorItems 需要设置的源/目标列表
     * @param taskInfo       方案实体信息
     */
    private void setConnectorItems(List<ConnectorItem> connectorItems, DynamicObject taskInfo) {
        //源
        connectorItems.add(getLinkSrcItem(taskInfo, "linksrc", "src"));
        //目标
        connectorItems.add(getLinkTarItem(taskInfo, "linktar", "tar"));
    }

    /**
     * 获取连接器的信息
     *
     * @param taskInfo 方案配置信息
     * @param linkId   连接器字段的标识
     * @param type     数据流引擎设置到方案中的类型
     * @return 返回连接器对象
     */
    private ConnectorItem getConnectorItem(DynamicObject taskInfo, String linkId, String type) {
        // The item's number is the type argument ("src" or "tar"), its ref is the link record id,
        // and its type is the number of the link's dum_link.
        ConnectorItem cItem = new ConnectorItem();
        DynamicObject subObj = taskInfo.getDynamicObject(linkId);
        cItem.setNumber(type);
        cItem.setName(subObj.getString("name"));
        cItem.setRef(subObj.getString("id"));
        cItem.setType(subObj.getDynamicObject("dum_link").getString("number"));
        return cItem;
    }

    /**
     * 获取源连接器的信息
     *
     * @param taskInfo 方案配置信息
     * @param linkId   连接器字段的标识
     * @param type     数据流引擎设置到方案中的类型
     * @return 返回连接器对象
     */
    private ConnectorItem getLinkSrcItem(DynamicObject taskInfo, String linkId, String type) {
        // For a multidimensional source the link is found through a chain: the task's web API,
        // then its group as an isc_data_source, then that source's database link. Each call loads
        // both records again.
        if (EPDMETLTaskHelper.isMultiDsSrc(taskInfo)) {
            DynamicObject webapi = taskInfo.getDynamicObject("webapi");
            DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(webapi.get("group.id"), "isc_data_source");
            DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(dataSource.getLong("dblink.id"), "isc_database_link");
            ConnectorItem cItem = new ConnectorItem();
            cItem.setNumber(type);
            cItem.setName(dbLink.getString("name"));
            cItem.setRef(dbLink.getString("id"));
            cItem.setType(dbLink.getDynamicObject("dum_link").getString("number"));
            return cItem;
        } else {
            return getConnectorItem(taskInfo, linkId, type);
        }
    }

    /**
     * 获取目标连接器的信息
     *
     * @param taskInfo 方案配置信息
     * @param linkId   连接器字段的标识
     * @param type     数据流引擎设置到方案中的类型
     * @return 返回连接器对象
     */
    private ConnectorItem getLinkTarItem(DynamicObject taskInfo, String linkId, String type) {
        // For a multidimensional target the mid-table link from EPDMETLTaskHelper is used, and the
        // task's linktar is ignored.
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo)) {
            DynamicObject dbLink = EPDMETLTaskHelper.getMidTableDbLink();
            ConnectorItem cItem = new ConnectorItem();
            cItem.setNumber(type);
            cItem.setName(dbLink.getString("name"));
            cItem.setRef(dbLink.getString("id"));
            cItem.setType(dbLink.getDynamicObject("dum_link").getString("number"));
            return cItem;
        } else {
            return getConnectorItem(taskInfo, linkId, type);
        }
    }

    /**
     * 创建数据流消息引擎服务器对象
     */
    public DynamicObject newMqServer() {
        // The id 9999 must match the publisher's group and the existence check in initMqPublisher.
        // The object is only built here, and initMqPublisher saves it.
        DynamicObject mq_server = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        //ID --> 固定为:9999
        mq_server.set("id", 9999L);
        //编码 --> 使用内置的
        mq_server.set("number", "InternalMQ");
        //名称 --> 内部MQ
        mq_server.set("name", ResManager.loadKDString("内部MQ", "IscxService_2", "epm-epml-business"));
        //类型 --> 内部RabbitMQ
        mq_server.set("type", "InternalRabbit");
        //状态 --> 使用中
        mq_server.set("status", "A");
        //是否启用 --> 启用
        mq_server.set("enable", "1");
        //所属账户 --> 当前账户
        mq_server.set("current_account", RequestContext.get().getAccountId());
        //创建/修改人
        mq_server.set("creator", RequestContext.get().getCurrUserId());
        mq_server.set("modifier", RequestContext.get().getCurrUserId());
        return mq_server;
    }

    /**
     * 创建发布者对象
     */
    public DynamicObject newMqPublisher() {
        // The id is parsed from EPM_ETL_QUEUE, so the publisher is the queue that buildRequest
        // names for start and end notices.
        long mqPublisherId = LongUtil.toLong(EPM_ETL_QUEUE);
        //创建发布者对象
        DynamicObject mqPublisher = BusinessDataServiceHelper.newDynamicObject("isc_mq_publisher");
        //--> 发布者的id , 固定值:1959480839792249856
        mqPublisher.set("id", mqPublisherId);
        //--> 所属服务器的ID   , 固定值:9999
        mqPublisher.set("group", 9999L);
        //--> 编码
        mqPublisher.set("number", "fi.di");
        //--> 名称 EPM反写
        mqPublisher.set("name", ResManager.loadKDString("EPM反写", "IscxService_3", "epm-epml-business"));
        //--> 所属ISV
        mqPublisher.set("isv", String.format(ResManager.loadKDString("%1$s.绩效服务云", "IscxService_4", "epm-epml-business"), "kingdee"));
        //--> 安全等级 [只允许读取/可修改...]
        mqPublisher.set("protect_level", "READ_ONLY");
        //--> 描述
        mqPublisher.set("format_script", ResManager.loadKDString("用于绩效服务云采集任务回调。", "IscxService_5", "epm-epml-business"));
        //脚本
        mqPublisher.set("format_script_tag", "var data={\n" +
                "\"consumerType\":\"msService\",\n" +
                "\"cloudId\": \"epm\",\n" +
                "\"appId\": \"epdm\",\n" +
                "\"serviceName\":\"EtlCallbackService\",\n" +
                "\"methodName\":\"iscxRunningStatus\",\n" +
                "\"paras\":\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"ommitted\":$data.ommitted ,\n" +
                "\t\t\t\t\"total\":$data.total ,\n" +
                "\t\t\t\t\"trigger_number\":$data.trigger_number,\n" +
                "\t\t\t\t\"stream_id\":$data.stream_id,\n" +
                "\t\t\t\t\"success\":$data.success ,\n" +
                "\t\t\t\t\"trigger_id\":$data.trigger_id,\n" +
                "\t\t\t\t\"stream_number\":$data.stream_number,\n" +
                "\t\t\t\t\"state\":$data.state,\n" +
                "\t\t\t\t\"type\":$data.type,\n" +
                "\t\t\t\t\"terminated\":$data.terminated\n" +
                "\t\t\t}\n" +
                "};\n" +
                "return String.FormatJson(data);");
        //消息摘要
        mqPublisher.set("msg_digest", ResManager.loadKDString("启动方案编码：#{$data.paras.trigger_number}，流程实例编码：#{$data.paras.stream_number}。", "IscxService_6", "epm-epml-business"));
        mqPublisher.set("charset", "UTF-8"); //--> 字节集.数据编码
        mqPublisher.set("status", "C");//--> 状态
        // The publisher is saved disabled, and initMqPublisher switches it on through the "enable"
        // operation straight after saving.
        mqPublisher.set("enable", 0);//--> 是否启用
        mqPublisher.set("creator", RequestContext.get().getCurrUserId());//--> 创建人
        mqPublisher.set("modifier", RequestContext.get().getCurrUserId()); //--> 修改人
        return mqPublisher;
    }


    /**
     * 初始化发布者对象
     * 不存在时根据固定的 ID 创建并启用内部使用的发布者
     */
    private void initMqPublisher() {

        // The publisher is created only when it is missing, and the server goes first because the
        // publisher's group refers to it. If the enable operation fails, its message is thrown as
        // KDBizException, and a publisher that already exists is neither changed nor re-enabled.
        long mqPublisherId = LongUtil.toLong(EPM_ETL_QUEUE);
        boolean exists = QueryServiceHelper.exists("isc_mq_publisher", new QFilter[]{new QFilter("id", "=", mqPublisherId)});
        if (!exists) {
            //判断服务器是否存在
            if (!QueryServiceHelper.exists("isc_mq_server", new QFilter[]{new QFilter("id", "=", 9999L)})) {
                DynamicObject mq_server = this.newMqServer();
                SaveServiceHelper.save(new DynamicObject[]{mq_server});
            }
            //保存发布者对象
            DynamicObject mqPublisher = newMqPublisher();
            SaveServiceHelper.save(new DynamicObject[]{mqPublisher});
            //启用
            OperateOption option = OperateOption.create();
            OperationResult result = OperationServiceHelper.executeOperate(
                    "enable", "isc_mq_publisher", new Object[]{mqPublisher.getLong("id")}, option);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }

        }

    }

    /**
     * The params ask the engine to build or update models for the named tables of one database
     * link inside the given catalog, tagged with source_app "epm".
     */
    private static Map<String, Object> buildTableModelParams(
            Long databaselinkId, List<String> tables,
            Long catalogId
    ) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("dbLink", databaselinkId);
        params.put("tableNames", tables);
        params.put("catalog", catalogId);
        params.put("isUpdate", "1");
        params.put("source_app", "epm");
        return params;
    }


    /**
     * Static counterpart of invokeBizService, sending buildTableModel to the model-building
     * service. The reply is cast without a check.
     */
    private static List<Map<String, Object>> buildTableModel(Map<String, Object> params) {
        List<Map<String, Object>> res = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                cloudId, appId, remoteIscxMsService, "buildTableModel", params);
        return res;
    }

    /**
     * 构建数据实体模型
     */
    public static List<Map<String, Object>> buildTableModel(
            Long databaselinkId, List<String> tables,
            Long catalogId
    ) {
        // Public entry point that composes the parameter map and the remote call.
        List<Map<String, Object>> res = buildTableModel(buildTableModelParams(databaselinkId, tables, catalogId));
        return res;
    }

    /**
     * 需要用到的字段: table(作为编码) name remark catalog (数据实体所属目录) fields
     */
    public static Map<String, Object> buildEntityModelParams(Long datamodelId,
                                                             DynamicObject dmMainDyn,
                                                             JSONArray fields,
                                                             boolean isClickHouse) {
        // The data model's table name serves as the entity number, and name, remark and catalog
        // are read from the same record.
        return buildEntityModelParams(
                datamodelId,
                dmMainDyn.getString(EpdmDatamodelEnum.table.s()),
                dmMainDyn.getString(EpdmDatamodelEnum.name.s()),
                dmMainDyn.getString(EpdmDatamodelEnum.remark.s()),
                dmMainDyn.getLong(EpdmDatamodelEnum.catalog.s()),
                fields,
                isClickHouse);
    }

    public static Map<String, Object> buildEntityModelParams(Long datamodelId,
                                                             String number,
                                                             String name,
                                                             String remark,
                                                             Long catalogId,
                                                             JSONArray fields,
                                                             boolean isClickHouse) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("id", IDUtils.toLong(datamodelId));
        params.put("number", number);
        params.put("name", name);
        params.put("remark", remark);
        params.put("digest_format", "#{name}(#{number})");
        params.put("catalog", catalogId); // 数据实体所属目录
        params.put("fields", buildEntityModelFields(fields));
        params.put("source_app", "epm");
        // The operation numbers depend on isClickHouse, so the same model produces different
        // operation codes for ClickHouse.
        params.put("operations", buildOperations(datamodelId, isClickHouse));

        return params;
    }

    public static List<Map<String, Object>> buildEntityModelFields(JSONArray fieldsArray) {
        // Each field copies every key of its JSON object and converts data_type to the engine's
        // type. pid, is_private, data_model and enum_values are then overwritten with empty
        // strings, whatever the copy held.
        List<Map<String, Object>> fields = new ArrayList<>(fieldsArray.size());
        for (Object o : fieldsArray) {
            Map<String, Object> params = new HashMap<>(10);
            JSONObject preset = (JSONObject) o;

            params.putAll(preset);
            params.put("data_type", DataModelEntityDataTypeEnum.epdmToIscxType((String) preset.get("data_type")));
            params.put("pid", "");
            params.put("is_private", "");
            params.put("data_model", "");
            params.put("enum_values", "");
            fields.add(params);
        }
        return fields;
    }

    /**
     * Always lists three operations, insert, delete and save, in that order.
     */
    private static List<Map<String, String>> buildOperations(Long datamodelId, boolean isClickHouse) {
        List<Map<String, String>> operations = new ArrayList<>(4);
        Map<String, String> insert = new HashMap<>(2);
        insert.put("operation_number", DataModelEntityOpeEnum._INSERT.getNumber(isClickHouse));
        insert.put("operation_label", DataModelEntityOpeEnum._INSERT.getLabel());
        operations.add(insert);

        Map<String, String> delete = new HashMap<>(2);
        delete.put("operation_number", DataModelEntityOpeEnum._DELETE.getNumber(isClickHouse));
        delete.put("operation_label", DataModelEntityOpeEnum._DELETE.getLabel());
        operations.add(delete);

        Map<String, String> save = new HashMap<>(2);
        save.put("operation_number", DataModelEntityOpeEnum._SAVE.getNumber(isClickHouse));
        save.put("operation_label", DataModelEntityOpeEnum._SAVE.getLabel());
        operations.add(save);

        return operations;
    }


    public static Map<String, Object> saveEntityModel(Map<String, Object> params) {
        // The engine returns only the new entity id, which is wrapped in a one-entry map under
        // "id", the same shape saveStructModel returns.
        Long id = (Long) DispatchServiceHelper.invokeBizService(
                cloudId, appId, remoteIscxMsService, "saveEntityModel", params);
        Map<String, Object> res = new HashMap<>(1);
        res.put("id", id);

        return res;
    }

    /**
     * 同步ISC元数据
     *
     * @param iscnumber ISC编码
     */
    public static void syncIscMetaData(String iscnumber) {
        // The sync runs through TXUtils.requiresNew with a fixed source code and kind "TABLE". Any
        // failure is logged and swallowed, so the caller never learns whether it succeeded.
        try {
            TXUtils.requiresNew(tx ->
                    DispatchServiceHelper.invokeBizService(
                            "isc", "iscb", "ISCDataCopyService", "syncMetaData",
                            new Object[]{"epdm_epml_epm", "TABLE", iscnumber}
                    ));
        } catch (Exception e) {
            log.error("syncIscMetaData error: ", e);
        }
    }


    /**
     * 构建临时数据结构
     *
     * @param dataModelId 数据结构模型的ID
     * @param number      数据结构模型的编号
     * @param name        数据结构模型的名称
     * @param remark      数据结构模型的备注
     * @param catalogId   数据结构模型的目录ID
     * @param fields      数据结构模型的字段
     * @return 返回构建的数据结构模型
     */
    public static Map<String, Object> buildStructModelParams(Long dataModelId, String number, String name,
                                                             String remark, Long catalogId, List<Map<String, Object>> fields) {
        // Same shape as the entity parameters, but the fields are passed on as given and no
        // operations are attached.
        Map<String, Object> params = new HashMap<>(16);
        params.put("id", IDUtils.toLong(dataModelId));  // 主键ID
        params.put("number", number);                    // 数据模型编码
        params.put("name", name);                        // 数据模型名称
        params.put("remark", remark);                    // 描述
        params.put("digest_format", "#{name}(#{number})"); // 用于在需要单个对象做描述时使用
        params.put("catalog", catalogId);                // 数据目录ID
        params.put("fields", fields);                     // 数据结构模型的字段
        params.put("source_app", "epm");

        return params;
    }


    /**
     * 构建数据模型字段 field,label,data_type,is_multiple,is_required,is_primary_key
     * is_multiple / is_required / is_primary_key 取值：'0' - 否 '1' - 是
     *
     * @param field     字段
     * @param label     标签
     * @param dataType  数据类型
     * @return 返回构建的数据模型字段
     */
    public static Map<String, Object> buildStructModelField(String field, String label, String dataType) {
        // The data type is converted to the engine's type. Only names ending in "_in" or "_not_in"
        // are multi-valued, so "org_in" gives "1" and "period" gives "0", and every other flag is
        // fixed at "0".
        Map<String, Object> fieldMap = new HashMap<>(16);
        fieldMap.put("field", field);
        fieldMap.put("label", label);
        fieldMap.put("data_type", DataModelEntityDataTypeEnum.epdmToIscxType(dataType));
        // 判断是否为多选 _in , _not_in 为多选
        String isMultiple = "0";
        if (field.endsWith("_in") || field.endsWith("_not_in")) {
            isMultiple = "1";
        }
        fieldMap.put("is_multiple", isMultiple);
        fieldMap.put("is_required", "0");
        fieldMap.put("is_primary_key", "0");
        fieldMap.put("is_private", "0");
        fieldMap.put("enum_values", "");
        return fieldMap;
    }

    public static Map<String, Object> saveStructModel(Map<String, Object> params) {
        // The returned id is wrapped under "id". buildEmptyScriptQuery reads it from that key as
        // the input and output of its query.
        Long id = (Long) DispatchServiceHelper.invokeBizService(
                cloudId, appId, remoteIscxMsService, "saveStructModel", params);
        Map<String, Object> res = new HashMap<>(1);
        res.put("id", id);
        return res;
    }
}
