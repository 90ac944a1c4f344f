/*
 * Applies a run configuration to an ETL task and starts it: setRunningParams validates the input,
 * loads the task, accepts only deployed or stopped tasks, rebuilds its params entry from the
 * supplied values, starts it through IscxService and, when a positive deploy id comes back,
 * records a running-status row. setEntry and toMapParam do the parameter merge, and
 * saveRunningStatus writes the status record. Failures come back as RunningStatus codes, 500 for
 * missing input, a missing task or an exception and 400 for a task in another state, rather than
 * as thrown exceptions.
 */
package kd.epm.epdm.business.etl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class EtlRunningConfigService {

    public static final String paramFields = "params.id,params.param_number,params.param_name,params.param_type,params.param_value,params.param_desc,"
                    +"params.ismultiple,params.param_var_basedata";

    /**
     * 设置任务运行参数
     */
    public RunningStatus setRunningParams(RunningConfig conf) {
        if(null == conf) {
            return RunningStatus.build(500,null).setMessage(ResManager.loadKDString("运行配置参数不能为空。", "EtlRunningConfigService_1", "epm-epml-business", new Object[0]));
        }
        // A task id of 0 is treated as not supplied.
        if(0 == conf.getTaskId()) {
            return RunningStatus.build(500,null).setMessage(ResManager.loadKDString("运行配置参数“任务ID”不能为空。", "EtlRunningConfigService_2", "epm-epml-business", new Object[0]));
        }

        try {
            QFilter filter = new QFilter("id", "=", conf.getTaskId());
            // Loads the full task record so its params entry can be rebuilt and passed on to the
            // start call.
            DynamicObject update = BusinessDataServiceHelper.loadSingle("epdm_etl_task",new QFilter[]{filter});
            if(null == update) {
                // The text is formatted after localisation, so any translation must keep the %1$s
                // placeholder that receives the task id.
                final String message = "ID为%1$s任务不存在。";
                return RunningStatus.build(500,null).setMessage(String.format(ResManager.loadKDString(message, "EtlRunningConfigService_3", "epm-epml-business", new Object[0]), conf.getTaskId()));
            }else{
                String status = update.getString("status");
                // Only these two states reach the empty branch; every other status returns 400
                // with that status's display name.
                if(ETLStatusEnum.Deployed.getNumber().equals(status)
                    || ETLStatusEnum.Stopped.getNumber().equals(status) ){
                    // 已部署或已停止的任务可修改
                }else{
                    final String message = "任务状态为%1$s不可修改。";
                    return RunningStatus.build(400,null).setMessage(String.format(ResManager.loadKDString(message, "EtlRunningConfigService_4", "epm-epml-business", new Object[0]), ETLStatusEnum.getName(status)));
                }

                // Merges the supplied values into the loaded task before starting, so
                // startWithParam receives the updated params entry.
                setEntry("params", update,conf);

                IscxService iscxService = new IscxService();
                long id = update.getLong("id");

                // Passed empty; the merged values reach startWithParam only through the task
                // object.
                Map<String,Object> inputParams = new HashMap<>(16);

                long deployId = iscxService.startWithParam(update, inputParams);
                // A deploy id of 0 or less gets no status record, yet the method still reports
                // ToBeRunning with that id.
                if(deployId > 0L) {
                    // 保存状态,entity
                    saveRunningStatus(id,deployId,conf.getParams(),conf.getRemark());
                }

                return RunningStatus.buildSuccess(ETLStatusEnum.ToBeRunning,deployId);
            }

        } catch (Exception e) {
            // Any exception while loading, merging, starting or saving becomes a 500 status
            // carrying the exception message instead of propagating.
            return RunningStatus.build(500, null, e.getMessage());
        }

    }

    /**
     * Writes one new status row marked Running, with the current user as both creator and modifier
     * and the run parameters serialised to JSON; the remark is stored as given, null included.
     */
    public void saveRunningStatus(long taskId,long deployId
        ,List<RunningConfig.Param> params,String remark) {
        DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");

        oState.set("task", taskId);
        oState.set("deployid", deployId);
        oState.set("status", ETLStatusEnum.Running.getNumber());
        oState.set("creater", UserUtils.getUserId());
        oState.set("modifier", UserUtils.getUserId());

        oState.set("runningparam", JSONUtils.toJson(params));
        oState.set("remark", remark);

        SaveServiceHelper.save(new DynamicObject[]{oState});
    }

    /**
     * 设置params
     */
    private DynamicObjectCollection setEntry(String entryId, DynamicObject update, RunningConfig conf) {
        DynamicObjectCollection dynamicObjectCollection = update.getDynamicObjectCollection(entryId);

        List<DynamicObject> tmpList = new ArrayList<>(8);

        Map<String, RunningConfig.Param> paramMap = toMapParam(conf);

        for(DynamicObject dynamicObject:dynamicObjectCollection) {
            // 新建一行，按传入的参数设置值
            DynamicObject sub = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            String number = dynamicObject.getString("param_number");
            if(paramMap.containsKey(number)) {
                sub.set("param_number", paramMap.get(number).getNumber());
                sub.set("param_name", paramMap.get(number).getName());
                sub.set("param_type", paramMap.get(number).getType());
                sub.set("param_value", paramMap.get(number).getValue());
                sub.set("param_desc", paramMap.get(number).getDesc());
            } else {
                sub.set("param_number", dynamicObject.get("param_number"));
                sub.set("param_name", dynamicObject.get("param_name"));
                sub.set("param_type", dynamicObject.get("param_type"));
                sub.set("param_value", dynamicObject.get("param_value"));
                sub.set("param_desc", dynamicObject.get("param_desc"));
            }
            // ismultiple and the base-data reference always come from the existing row, never from
            // the supplied param.
            sub.set("ismultiple",dynamicObject.getString("ismultiple"));
            sub.set("param_var_basedata",dynamicObject.getDynamicObject("param_var_basedata"));

            tmpList.add(sub);
        }

        // 设置到entry
        dynamicObjectCollection.clear();
        dynamicObjectCollection.addAll(tmpList);
        return dynamicObjectCollection;
    }

    private Map<String, RunningConfig.Param> toMapParam(RunningConfig conf) {
        Map<String,RunningConfig.Param> rs = new HashMap<>(16);

        if(null != conf && null != conf.getParams()) {
            // Keyed by param number; if two params share a number, the later one wins.
            conf.getParams().forEach(item-> rs.put(item.getNumber(),item));
        }

        return rs;
    }

}
