/*
 * Queues an integration run for a scheme. submitTaskDistribute resolves the enabled scheme id,
 * saves an execution record in the queued collect state, stores the record id in the entity's
 * custom parameters, and calls submitTaskConsume. That method builds a DIIntegrateContext from the
 * entity and the scheme settings. It then runs DIIntegrationNewServiceHelper.execute on the
 * integrate thread pool, so the caller gets the record id before the integration finishes.
 */
package kd.epm.epdm.business.di.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.ctx.MappingContext;
import kd.epm.epdm.business.di.enums.CollectStatusEnum;
import kd.epm.epdm.business.di.enums.ExecuteOperationEnum;

/**
 * 集成数据分发器,该类主要履行消费与生产的职责
 * 消费方法：execute(DIIIntegrateContext ctx)
 * 生产方法：submitTaskDistribute(IntegrateEntity intEntity)
 */
public class DIIntegrateDispatcher2 {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(DIIntegrateDispatcher2.class);

    private static void execute(DIIIntegrateContext ctx) {
        // The work runs asynchronously, and this method returns once the task is handed to the
        // pool.
        Runnable runner = () -> DIIntegrationNewServiceHelper.execute(ctx);
        EpbsThreadPools.runInIntegrateThread(runner);
    }

    /**
     * 在执行方案级别记录执行日志
     *
     * @return 执行记录id
     */
    private static Long setLogSchemeMapping(IntegrateEntity intEntity) {
        // The record starts at the collect step with status LINEUP and no end time, stamped with
        // the current user and time. It is saved immediately so its id exists before the task
        // runs.
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("epdm_dischemeexecuterec");
        Long id = GlobalIdUtil.genGlobalLongId();
        dynaObj.set("id", id);
        dynaObj.set("model", intEntity.getModel().p1);
        dynaObj.set("busmodel", intEntity.getBusModel().p1);
        dynaObj.set("scheme", intEntity.getScheme().p1);
        dynaObj.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
        dynaObj.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
        dynaObj.set("modifier", RequestContext.get().getCurrUserId());
        dynaObj.set("optime", new Date());
        dynaObj.set("endtime", null);
        dynaObj.set("batno", intEntity.getBatNo());
        dynaObj.set("app", intEntity.getApp());
        SaveServiceHelper.save(new DynamicObject[]{dynaObj});
        return id;
    }

    /**
     * 方案方案任务提交
     *
     * @return id 执行方案表的扩展实体根id
     */
    public static Long submitTaskDistribute(IntegrateEntity intEntity) {
        // The scheme id must be resolved first because the log record and the context both read
        // getScheme().p1. The record id is then put under EXEID, where submitTaskConsume reads it
        // back.
        rePairScheme(intEntity);
        Long id = setLogSchemeMapping(intEntity);
        intEntity.getCustomParams().put(DIContextParam.EXEID, id);
        submitTaskConsume(intEntity);
        return id;
    }

    private static void rePairScheme(IntegrateEntity intEntity) {
        // Replaces the scheme pair's id with that of the scheme matching the model and number with
        // status 1, keeping the number. A matching scheme must exist, otherwise getLong is called
        // on null.
        Long modelId = (Long) intEntity.getModel().p1;
        String schemeNum = (String) intEntity.getScheme().p2;
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter schemeQf = new QFilter("number", "=", schemeNum);
        QFilter statusQf = new QFilter("status", "=", "1");
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id", new QFilter[]{modelQf, schemeQf, statusQf});
        intEntity.setScheme(Pair.onePair(scheme.getLong("id"), schemeNum));
    }

    public static boolean submitTaskConsume(IntegrateEntity intEntity) {

        Map<String, List<String>> year = intEntity.getYear();
        Map<String, List<String>> period = intEntity.getPeriod();
        Map<String, List<String>> org = intEntity.getOrg();
        Map<String, List<String>> otherTarDim = intEntity.getOtherTarDim();
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> busModel = intEntity.getBusModel();
        Pair<Long, String> schemePair = intEntity.getScheme();
        Long exeId = (Long) intEntity.getCustomParams().get(DIContextParam.EXEID);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemePair.p1, "epdm_discheme");
        // Only the first service class from the scheme's mapping goes into the context.
        List<Class<? extends AbstractDIIntegrateService>> integrateService = getDIIntegrateService(scheme);
        String app = intEntity.getApp();
        String batNo = intEntity.getBatNo();
        DIIntegrateContext context = new DIIntegrateContext(model, busModel, schemePair, org, year, period, integrateService.get(0), app, batNo);
        context.setOtherTarDim(otherTarDim);
        // The scheme's issrc number, singlemetric and textfield settings are copied into custom
        // parameters, and the insert counter starts at 0.
        context.putCustomParam("issrc", scheme.getString("issrc.number"));
        context.putCustomParam(DIContextParam.INSERTOLAP_COUNT, 0);
        context.putCustomParam("singlemetric",scheme.getString("singlemetric"));
        context.putCustomParam("textfield",scheme.getString("textfield"));
        context.putCustomParam(DIContextParam.EXEID, exeId);
        execute(context);

        // Returns true as soon as the task is queued, so failures in the asynchronous run are not
        // reflected here.
        return true;
    }

    private static List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(DynamicObject schemeObj) {
        MappingContext context = new MappingContext(schemeObj);
        return context.getDIIntegrateService();
    }

}
