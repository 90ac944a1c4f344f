/*
 * Remote operations on collection tasks stored in the epdm_etl_task form. createEtlTask builds and
 * saves a new task from a parameter map. The two runningEtlTask methods start runs, through
 * EtlRunningConfigService or through IscxService. The last two public methods hand data
 * integration batches to the message queue or to DIIntegrateDispatcher2. createEtlTask and
 * runningEtlTask2 catch RuntimeException and answer 500 with message(e); the other methods return
 * the callee's result or let exceptions propagate.
 */
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.service.DIIntegrateDispatcher2;
import kd.epm.epdm.business.di.service.IntegrateEntity;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 采集任务服务：创建任务、带参数运行、提交数据集成批次
 */
public class EtlTaskMsService {

    private static final Log log = LogFactory.getLog(EtlTaskMsService.class);

    private static final String TASK = "epdm_etl_task";

    /**
     * 按参数创建采集任务：基本信息、源与目标、过滤条件；设为变量的过滤条件生成运行参数
     */
    @SuppressWarnings("unchecked")
    public EPDMDataResponse<Long> createEtlTask(Map<String, Object> createParam) {
        try {
            String number = D.s(createParam.get("number"));
            // A blank or missing number is rejected before the uniqueness check, which rejects any
            // existing task with the same number.
            if (number == null || number.trim().isEmpty()) {
                throw new KDBizException("采集任务编码不能为空。");
            }
            if (QueryServiceHelper.exists(TASK, new QFilter[]{new QFilter("number", "=", number)})) {
                throw new KDBizException(String.format("编码为%s的采集任务已存在。", number));
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
            // Plain fields are copied as given, including nulls for absent keys; the reference ids
            // in the next loop are set only when present and are converted with D.l.
            for (String key : new String[]{"number", "name", "sourcetype", "tartype", "remark", "apptar"}) {
                task.set(key, createParam.get(key));
            }
            for (String key : new String[]{"linksrc", "linktar", "datamodesrc", "modeltar"}) {
                if (createParam.get(key) != null) {
                    task.set(key, D.l(createParam.get(key)));
                }
            }
            // A new task always starts in the UnDeployed status.
            task.set("status", ETLStatusEnum.UnDeployed.getNumber());
            DynamicObjectCollection filters = task.getDynamicObjectCollection("filters");
            DynamicObjectCollection params = task.getDynamicObjectCollection("params");
            List<Map<String, Object>> filterList = (List<Map<String, Object>>) createParam.get("filters");
            if (filterList != null) {
                for (Map<String, Object> filter : filterList) {
                    DynamicObject row = filters.addNew();
                    // Every key of the filter map is set onto the new filter row, so the keys must
                    // be the row's field names.
                    filter.forEach(row::set);
                    // A filter flagged isvar also becomes a run parameter: its number is derived
                    // from the column and comparison, the label becomes its name, and the fixed
                    // filter value becomes its value.
                    if (D.x(filter.get("isvar"))) {
                        DynamicObject param = params.addNew();
                        param.set("param_number", EPDMETLTaskHelper.getParamNumber(D.s(filter.get("filter_column")),
                                D.s(filter.get("filter_compare"))));
                        param.set("param_name", filter.get("filter_label"));
                        param.set("param_type", filter.get("filter_type"));
                        param.set("param_value", filter.get("filter_value_fixed"));
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{task});
            EPDMDataResponse<Long> response = new EPDMDataResponse<>(200, "OK");
            response.setData(task.getLong("id"));
            return response;
        } catch (RuntimeException e) {
            log.error("createEtlTask error", e);
            return new EPDMDataResponse<>(500, message(e));
        }
    }

    /**
     * 设置运行参数并运行（参数项：number/name/type/value/desc）
     */
    public EPDMDataResponse<Long> runningEtlTask(Long taskId, List<Map<String, Object>> params) {
        // A null task id becomes 0; listToParams converts the number/name/type/value/desc maps
        // into the config's parameters.
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId == null ? 0L : taskId);
        conf.setParams(conf.listToParams(params));
        RunningStatus status = new EtlRunningConfigService().setRunningParams(conf);
        // The service's status code and message pass through unchanged; data, when present, is
        // converted to a long.
        EPDMDataResponse<Long> response = new EPDMDataResponse<>(status.getCode(), status.getMessage());
        if (status.getData() != null) {
            response.setData(D.l(status.getData()));
        }
        return response;
    }

    /**
     * 按输入参数运行任务并记录运行状态，返回执行批次
     */
    public EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String remark) {
        try {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK);
            if (task == null) {
                throw new KDBizException(String.format("ID为%s任务不存在。", taskId));
            }
            // A positive deploy id triggers storing the inputs as running parameters, with values
            // converted to strings and saved together with the remark. A non-positive id is still
            // returned as data with code 200.
            long deployId = new IscxService().startWithParam(task, params);
            if (deployId > 0L) {
                List<RunningConfig.Param> runningParams = new ArrayList<>(params.size());
                params.forEach((k, v) -> {
                    RunningConfig.Param p = new RunningConfig.Param();
                    p.setNumber(k);
                    p.setValue(D.s(v));
                    runningParams.add(p);
                });
                new EtlRunningConfigService().saveRunningStatus(taskId, deployId, runningParams, remark);
            }
            EPDMDataResponse<Object> response = new EPDMDataResponse<>(200, "OK");
            response.setData(deployId);
            return response;
        } catch (RuntimeException e) {
            log.error("runningEtlTask2 error", e);
            return new EPDMDataResponse<>(500, message(e));
        }
    }

    /**
     * 数据集成批次消息交由本应用的批次队列处理
     */
    public String exeDIIntegrationBat(String mqMapStr) {
        // The message string is passed unchanged to the publisher, and its result is returned.
        return MQCommonPublisher.publishDIDataIntegrationBat(mqMapStr);
    }

    /**
     * 脚本加载节点提交：按任务编码找到启用的集成方案，以数据流批次号提交集成
     */
    public Long submitDITask(Map<String, Object> params) {
        String number = D.s(params.get("number"));
        // Only a scheme whose number equals the task number and whose status is "1" qualifies; if
        // none is found, a KDBizException is thrown to the caller, because this method does not
        // catch it.
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number,model",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("status", "=", "1")});
        if (scheme == null) {
            throw new KDBizException(String.format("采集任务%s没有启用的集成方案。", number));
        }
        IntegrateEntity entity = new IntegrateEntity();
        // The model pair carries only the model id, and the scheme pair carries both the id and
        // the number. The batch number comes from "batchNo", and the app is fixed to "epdm".
        entity.setModel(Pair.onePair(scheme.getLong("model"), null));
        entity.setScheme(Pair.onePair(scheme.getLong("id"), number));
        entity.setBatNo(D.s(params.get("batchNo")));
        entity.setApp("epdm");
        return DIIntegrateDispatcher2.submitTaskDistribute(entity);
    }

    /**
     * Falls back to toString when the exception has no message, so the 500 responses built here
     * always carry a message.
     */
    private static String message(Throwable e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
}
