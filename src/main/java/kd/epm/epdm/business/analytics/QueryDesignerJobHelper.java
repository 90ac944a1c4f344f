/*
 * Runs a grouped aggregation query over a data model table as one compute job on the epdm
 * ComputeService and returns the result rows keyed by display names. executeJob loads the model's
 * field metadata into a map keyed by field name, and every builder uses that map to resolve data
 * types and labels. It assembles an input (row metadata plus a SQL source), one reduce transfer
 * and one dataset output, serializes them to JSON, and then calls "create" and "submit" in that
 * order. The rows from the submit response are then re-keyed from field names to display names. A
 * non-200 service code, an unknown data type or an unsupported group action raises KDBizException.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.bean.JobConfig;
import kd.epm.epbs.business.dataengine.schedule.entity.DbInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceDbParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntity;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;

public class QueryDesignerJobHelper {


    public static List<Map<String,Object>> executeJob(EPDMDataRequest request,String table){
        Long modelId=D.l(request.getModel());
        List<Map<String,Object>> fieldList= EtlFieldSelectFormPluginHelper.getFieldsByDataModel(modelId,null,null);
        // When two metadata entries share a field name, the merge function keeps the first one.
        Map<String,Map<String,Object>> fieldMap=fieldList.stream().collect(Collectors.toMap(f->f.get("field").toString(),f-> f,(k1,k2)->k1));
        //请求大Map
        Map<String, Object> requestMap = new HashMap<>(16);
        //config
        requestMap.put("config", getConfig());
        //input
        requestMap.put("input", getInput(request,table,fieldMap));
        //transfers
        String number=ID.genStringId();
        requestMap.put("transfers", Lists.newArrayList(getTransfers(request,fieldMap,number)));
        //outputs
        requestMap.put("outputs", Lists.newArrayList(getOutputs(request,fieldMap,number)));

        // This JSON string is the whole job definition sent to the create call.
        String json= JSONObject.toJSONString(requestMap);
        /**
         * 1 提交任务
         */
        Long taskId=null;
        // Holds only the job created below; buildLinkTrees turns it into the "trees" entry for
        // submit.
        List<String> jobNumbers=new ArrayList<>();
        // taskId is still null at this point, so the create request carries no task id; the id
        // comes back in the response.
        EPDMComputeRequest computeRequest=new EPDMComputeRequest(json, JobTypeEnum.SINGLE.name(),taskId,null);
        EPDMComputeResponse response=invokeBizService("create",computeRequest);
        // After a successful create, its task id and job number feed the submit parameters.
        if (null!=response){
            taskId=response.getTaskId();
            jobNumbers.add(response.getJobNumber());
        }
        // The submit parameters are a plain Map, so invokeBizService passes them through without
        // the JSON round trip used for EPDMComputeRequest.
        Map<String,Object> params=new HashMap<>();
        params.put("taskId",taskId);
        params.put("trees", JobServiceHelper.get().buildLinkTrees(jobNumbers));
        params.put("func_env",new HashMap<>(16));

        /**
         * 2 触发执行
         */
        //触发执行
        response=invokeBizService("submit",params);

        // Only the submit response's data is read; the create response is used just for its task
        // id and job number.
        return getResponseData(response,request,fieldMap);
    }
    
    /**
     * Each call gets a freshly generated id as its job title.
     */
    private static JobConfig getConfig(){
        JobConfig config=new JobConfig();
        config.setTitle(ID.genStringId());
        return config;
    }

    /**
     * 输入
     */
    private static Map<String,Object> getInput(EPDMDataRequest request,String table,Map<String,Map<String,Object>> fieldMap){
        //input
        Map<String,Object> input= new HashMap<>(16);
        // Row metadata lists group-by fields and then aggregated fields, the same order as the
        // SELECT columns built by getInputSource.
        input.put("rowMeta",getInputRowMetaList(request,fieldMap));
        input.put("sources",Lists.newArrayList(getInputSource(request,table)));
        

        return input;
    }

    /**
     * Matches the group action case-insensitively, so "sum" and "SUM" both give SUM; MAX and MIN
     * map to the STRMAX and STRMIN reduce functions, and any other action throws.
     */
    private static TransferEntity getTransfers(EPDMDataRequest request,Map<String,Map<String,Object>> fieldMap,String number){
        TransferEntity transferEntity=new TransferEntity();
        transferEntity.setType(TransferTypeEnum.REDUCE);
        transferEntity.setNumber(number);
        transferEntity.setLongnumber(number);

        String action = request.getGroup().getAction();
        if (DataQueryGroupActionEnum.SUM.name().equalsIgnoreCase(action)) {
            transferEntity.setFunc(ReduceFuncTypeEnum.SUM.name());
        } else if (DataQueryGroupActionEnum.MAX.name().equalsIgnoreCase(action)) {
            transferEntity.setFunc(ReduceFuncTypeEnum.STRMAX.name());
        } else if (DataQueryGroupActionEnum.MIN.name().equalsIgnoreCase(action)) {
            transferEntity.setFunc(ReduceFuncTypeEnum.STRMIN.name());
        } else if (DataQueryGroupActionEnum.COUNT.name().equalsIgnoreCase(action)) {
            transferEntity.setFunc(ReduceFuncTypeEnum.COUNT.name());
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持字符串的操作类型：%s。", "QueryDesignerJobHelper_1", "epm-epml-business", new Object[0]), action));
        }

        Map<String,Object> express=new HashMap<>();
        transferEntity.setExpress(express);
        //rowmeta
        transferEntity.setRowMeta(getInputRowMetaList(request,fieldMap).toArray(new RowMetaEntity[0]));
        //params
        List<FuncParamEntity> paramEntityList=new ArrayList<>(10);
        // Each comma-separated name in the group param becomes one function parameter typed from
        // fieldMap, so "amount,qty" yields two ROWX parameters; unlike getInputRowMetaList, empty
        // names are not skipped here.
        List<String> aggFieldList= Arrays.asList(request.getGroup().getParam().split(","));
        for (String aggField :aggFieldList){
            String dtType = fieldMap.get(aggField).get("data_type").toString();
            DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
            if (null == type) {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。", "ScheduleUtils_5", "epm-epml-business", new Object[0]), dtType));
            }

            paramEntityList.add(new FuncParamEntity(type.toAlgoDataType(),aggField, FuncParamRefEnum.ROWX.name()));
        }
        //groupby
        express.put("groupby",request.getGroup().getFields().split(","));
        express.put("params",paramEntityList);

        return transferEntity;
    }

    /**
     * The output takes its parent from the transfer number and repeats the input row metadata, so
     * its columns match the reduce input.
     */
    private static OutputEntity getOutputs(EPDMDataRequest request,Map<String,Map<String,Object>> fieldMap,String number){
        OutputEntity outputEntity=new OutputEntity();
        outputEntity.setNumber(ID.genStringId());
        outputEntity.setParent(number);
        outputEntity.setType(OutputTypeEnum.DATASET);
        //rowmeta
        outputEntity.setRowMeta(getInputRowMetaList(request,fieldMap).toArray(new RowMetaEntity[0]));

        return outputEntity;
    }

    /**
     * Builds one RowMetaEntity per selected field, with the field name as both name and alias and
     * the type converted from the model's data_type.
     */
    private static List<RowMetaEntity> getInputRowMetaList(EPDMDataRequest request,Map<String,Map<String,Object>> fieldMap){
        List<RowMetaEntity> rowMetaEntityList=new ArrayList<>(10);
        for (String field:getSelectFields(request)) {
            // Skips empty names such as the one a trailing comma produces, e.g. "org,".
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            String dtType = fieldMap.get(field).get("data_type").toString();
            DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
            // An unrecognized data_type string stops the whole job before anything is submitted.
            if (null == type) {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。", "ScheduleUtils_5", "epm-epml-business", new Object[0]), dtType));
            }

            RowMetaEntity entity=new RowMetaEntity();
            entity.setName(field);
            entity.setAlias(field);
            entity.setType(type.toAlgoDataType());

            rowMetaEntityList.add(entity);
        }

        return rowMetaEntityList;
    }

    /**
     * Group fields come first and param fields after, with no de-duplication; fields "org,period"
     * and param "amount" give [org, period, amount].
     */
    private static List<String> getSelectFields(EPDMDataRequest request){
        List<String>  fields= Lists.newArrayList(request.getGroup().getFields().split(","));
        fields.addAll(Lists.newArrayList(request.getGroup().getParam().split(",")));

        return fields;
    }

    /**
     * Builds the database source: a SELECT over the selected fields from the given table, followed
     * by the request's where clause and its bind values.
     */
    private static DbInputSourceEntity getInputSource(EPDMDataRequest request,String table){
        DbInputSourceEntity sourceEntity=new DbInputSourceEntity();
        InputSourceDbParamEntity param=new InputSourceDbParamEntity();
        sourceEntity.setParams(param);

        //sql
        StringJoiner joiner= new StringJoiner(",");
        for (String field:getSelectFields(request)){
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            joiner.add(field);
        }

        EpdmWhere where = request.where();
        // The where object is appended through its string form, so fields "org,amount" and table t
        // give "select org,amount from t " followed by that text.
        String sql= "select "+joiner+" from "+table+" "+where;
        //param
        if (null!=where.getVars()&&where.getVars().length>0) {
            ParamEntity[] paramEntities = new ParamEntity[where.getVars().length];
            int i = 0;
            for (Object o : where.getVars()) {
                ParamEntity entity = new ParamEntity();

                entity.setByDataType(ScheduleUtils.getObjectDataType(o));

                entity.setValue(o);
                paramEntities[i++] = entity;
            }
            param.setParams(paramEntities);
        }

        param.setSql(sql);
        // Uses the request's database route when it is non-empty, otherwise the default EPDM route
        // key.
        param.setRoute(StringUtils.isNotEmpty(request.getDbRoute())?request.getDbRoute(): EPDMConstant.getDBRoute().getRouteKey());
        // Every source gets a freshly generated algo key.
        param.setAlgoKey(ID.genStringId());

        return sourceEntity;
    }

    /**
     * An EPDMComputeRequest is converted to a Map through a JSON round trip; any other argument
     * must already be a Map, because the else branch casts it directly.
     */
    private static EPDMComputeResponse invokeBizService(String methodName, Object request) {
        Map param;
        if (request instanceof EPDMComputeRequest) {
            param = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(request), Map.class);
        } else {
            param = (Map) request;
        }
        Map<String, Object> responseMap = (Map) DispatchServiceHelper.invokeBizService("epm", "epdm", "ComputeService", methodName, new Object[]{param});
        EPDMComputeResponse response = new EPDMComputeResponse((Integer) responseMap.get("code"), (String) responseMap.get("message"));
        // Any code other than 200 is raised as a KDBizException carrying the service's message, so
        // callers only ever receive successful responses.
        if (response.getCode() != 200) {
            throw new KDBizException(response.getMessage());
        }

        response.setJobNumber((String) responseMap.get("jobNumber"));
        response.setTaskId((Long) responseMap.get("taskId"));
        response.setData(responseMap.get("data"));
        return response;
    }

    /**
     * When the response data is not a List, an empty list is returned instead of failing.
     */
    private static List<Map<String,Object>> getResponseData(EPDMComputeResponse response,EPDMDataRequest request,Map<String,Map<String,Object>> fieldMap){
        List<Map<String,Object>> resultList=new ArrayList<>(10);
        Object dataObject = response.getData();
        if (!(dataObject instanceof List)) {
            return resultList;
        }
        List<Map<String,Object>> dataList = (List<Map<String,Object>>)dataObject ;

        for(Map<String,Object> map:dataList){
            // Each row is copied into a new map whose keys are display names; two source keys that
            // resolve to the same display name overwrite each other.
            Map<String,Object> resultMap=new HashMap<>(map.size());
            for(Map.Entry<String,Object> entry:map.entrySet()){
                //key 转换为显示名
                String aliasName = getOutputFieldAliasName(entry.getKey(), request, fieldMap);
                resultMap.put(aliasName, entry.getValue());
            }
            resultList.add(resultMap);
        }

        return resultList;
    }

    /**
     * Keys missing from the group's fieldContentMap are plain model fields and take their model
     * label. Keys present there are computed fields and take the group alias for the action.
     */
    private static String getOutputFieldAliasName(String fieldName, EPDMDataRequest request, Map<String, Map<String, Object>> fieldMap) {
        Map<String,String> contentMap = request.getGroup().getFieldContentMap();
        if (!contentMap.containsKey(fieldName)) {
            //通过字段
            return fieldMap.get(fieldName).get("label").toString();
        } else {
            //计算字段
            DataQueryGroupActionEnum actionEnum = DataQueryGroupActionEnum.get(request.getGroup().getAction());
            // Lowercasing with Locale.ROOT keeps computed aliases the same whatever the server
            // locale.
            return request.getGroupFieldAlias(actionEnum, fieldName, false).toLowerCase(Locale.ROOT);
        }
    }
}
