/*
 * Runs one data-integration execution from start to finish and records how it ended. execute first
 * calls executeBefore, which under a distributed lock moves the execution record from ready or
 * queued to running and then creates the plan. It then calls doExecute, which builds the service
 * class named by the context and runs it, and finally executeAfter, which writes the success
 * records and marks the ETL run successful. Start and end times pass between these steps as custom
 * context parameters, so the success log only works after doExecute has stored the start time. Any
 * exception instead marks the ETL run failed and writes a failure log carrying the error text.
 */
package kd.epm.epdm.business.di.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.enums.CollectStatusEnum;
import kd.epm.epdm.business.di.enums.ExecuteOperationEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class DIIntegrationNewServiceHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(DIIntegrationNewServiceHelper.class);

    /**
     * Keys for custom context parameters. The start time is stored just before the service runs,
     * and the end time when a success or failure record is written. Both hold epoch milliseconds
     * from System.currentTimeMillis.
     */
    private static final String STARTTIME = "startTime";
    private static final String ENDTIME = "endtime";
    private static final Integer maxRemain = 10000000;
    /**
     * Resource project name passed to every ResManager.loadKDString call here to look up the
     * localized text.
     */
    private static final String DISCHEME_EPML_BUSINESS = "epm-epml-business";

    /**
     * Always returns null. Failures are not thrown to the caller; they are recorded through the
     * ETL status and the failure log.
     */
    public static Object execute(DIIIntegrateContext context) {
        log.startWatch();

        try {
            executeBefore(context);
            doExecute(context);
            executeAfter(context);
            log.warn("--execute--");
        } catch (Exception e) {
            // A business exception keeps its own message. Any other exception is reduced by
            // ThrowableHelper to first-cause information, with 80 passed as its limit.
            String errorStr = (e instanceof KDBizException) ? e.getMessage() : ThrowableHelper
                    .generateFirstThreadCauseMessageInfo(e,80);
            log.error("--execute--\n" + e);
            // The batch number is turned into a long by D.l for the ETL status update.
            DIIntegrationUtil.updateEtlRunningStatus(D.l(context.getBatNo()), ETLStatusEnum.RUN_F);
            writeErrorLog(context, errorStr);
        }

        return null;
    }

    private static void doExecute(DIIIntegrateContext context) {
        AbstractDIIntegrateService servive = null;
        try {
            // The service class needs a public constructor that takes the context. A missing
            // constructor, or one that throws, lands in the catch below.
            servive = (AbstractDIIntegrateService)context.getServiceClass()
                    .getConstructor(DIIIntegrateContext.class).newInstance(context);
        }
        catch (final Throwable e) {
            log.error("getServiceClass error", e);
            // The message names the model and scheme by their second pair values, joined by two
            // dashes.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("未找到服务：%s。", "EPMDIIntegrationNewServiceHelper_1",
                            DISCHEME_EPML_BUSINESS,
                            new Object[0]), (String) context.getModel().p2 + "--" + (String) context.getSchema().p2));
        }

        if (servive == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("未找到服务：%s。", "EPMDIIntegrationNewServiceHelper_1",
                            DISCHEME_EPML_BUSINESS,
                            new Object[0]), (String) context.getModel().p2 + "--" + (String) context.getSchema().p2));
        }

        // Stored right before the service runs, so the measured time leaves out plan creation and
        // service construction.
        context.putCustomParam(STARTTIME, System.currentTimeMillis());
        servive.execute();
    }


    private static void executeAfter(DIIIntegrateContext ctx) {
        // The success records are written under the batch lock, and the ETL status is set only
        // after that returns.
        mutexLog(DIIntegrationNewServiceHelper::writeSuccessLog, ctx);
        DIIntegrationUtil.updateEtlRunningStatus(D.l(ctx.getBatNo()), ETLStatusEnum.RUN_S);
    }

    private static void writeSuccessLog(DIIIntegrateContext ctx) {
        // Must run first, because it stores the end time that the spend calculation below reads.
        addSuccessLog(ctx);
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("epdm_dischemeexecutelog");
        Long id = GlobalIdUtil.genGlobalLongId();
        logObj.set("id", id);
        logObj.set("model", ctx.getModel().p1);
        logObj.set("busmodel", ctx.getBusModel().p1);
        logObj.set("scheme", ctx.getSchema().p1);
        // A missing optional message becomes an empty string, so the joined text does not get the
        // literal word null from string concatenation.
        String spendTimeMessage = ctx.getCustomParam("spendTimeMessage")==null?"":(String)ctx.getCustomParam("spendTimeMessage");
        Integer insertCount = (Integer)ctx.getCustomParam(DIContextParam.INSERTOLAP_COUNT);
        String countStr = String.format(ResManager.loadKDString("集成条数：%s;",
                "EPMDIIntegrationNewServiceHelper_2",
                DISCHEME_EPML_BUSINESS,
                new Object[0]), insertCount);
        String msg = countStr.concat(spendTimeMessage);
        String traceMsg = getTraceIdMsg();
        String clearDataScope = ctx.getCustomParam("clearDataScope")==null?"":(String)ctx.getCustomParam("clearDataScope");
        logObj.set("error", msg + traceMsg + clearDataScope);
        logObj.set("collector", RequestContext.get().getCurrUserId());
        logObj.set("collecttime", getCurrentDate());
        Long exeId = (Long)ctx.getCustomParam(DIContextParam.EXEID);
        logObj.set("batch", ctx.getBatNo());
        logObj.set("executerec", exeId);
        logObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());

        //计算耗时(毫秒)
        Long spend = (Long)(ctx.getCustomParam(ENDTIME)) - (Long)(ctx.getCustomParam(STARTTIME));
        //把毫秒转成时间,毫秒,秒
        StringBuilder sb = calculate(spend);
        StringBuilder spendString = new StringBuilder();
        // Reloads the execution record that addSuccessLog just saved, so the info log shows its
        // stored end time and modify date beside the measured cost.
        DynamicObject schemeLog = BusinessDataServiceHelper.loadSingle(exeId,"epdm_dischemeexecuterec");
        log.info(spendString.append("cost and starttime endtime:")
                .append(spend)
                .append(",")
                .append(schemeLog.getDate("endtime").getTime())
                .append(",")
                .append(schemeLog.getDate("modifydate").getTime())
                .append(",")
                .append(sb).toString());
        logObj.set("spend", sb.toString());
        logObj.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    private static void addSuccessLog(DIIIntegrateContext ctx) {
        Long executeRecId = (Long)ctx.getCustomParam(DIContextParam.EXEID);
        DynamicObject schemeLog = getExecuteRec(executeRecId);
        // Marks the record successful and sets modifydate to the context start time, so the stored
        // record carries the run's start.
        schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
        schemeLog.set("modifydate",ctx.getCustomParam(STARTTIME));
        // The end time goes into the context before it is saved, so writeSuccessLog computes the
        // spend from the same value.
        ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
        schemeLog.set("endtime",ctx.getCustomParam(ENDTIME));
        SaveServiceHelper.save(new DynamicObject[]{schemeLog});
    }

    /**
     * Formats a millisecond duration as hours, minutes, seconds and milliseconds, leaving out each
     * part that is not positive; hours are never folded into days. For 3723456 ms the parts are
     * 456 ms, 3723 mod 60 = 3 s, 62 mod 60 = 2 min and 1 h, giving 1小时2分钟3秒456毫秒. A value of 0, or
     * any value with no positive part, gives 0秒.
     */
    public static StringBuilder calculate(Long spend){
        long mi = (spend % 1000);
        long se = (spend / 1000 % 60);
        long min = (spend / 1000 / 60 % 60);
        long hour = (spend / 1000 / 60/ 60);
        StringBuilder sb = new StringBuilder();
        if (hour > 0){
            sb.append(hour).append(ResManager.loadKDString("小时", "EPMDIIntegrationNewServiceHelper_3",
                    DISCHEME_EPML_BUSINESS,
                    new Object[0]));
        }
        if (min > 0){
            sb.append(min).append(ResManager.loadKDString("分钟", "EPMDIIntegrationNewServiceHelper_4",
                    DISCHEME_EPML_BUSINESS,
                    new Object[0]));
        }
        if (se > 0){
            sb.append(se).append(ResManager.loadKDString("秒", "EPMDIIntegrationNewServiceHelper_5",
                    DISCHEME_EPML_BUSINESS,
                    new Object[0]));
        }
        if (mi > 0){
            sb.append(mi).append(ResManager.loadKDString("毫秒", "EPMDIIntegrationNewServiceHelper_6",
                    DISCHEME_EPML_BUSINESS,
                    new Object[0]));
        }
        if (StringUtils.isEmpty(sb.toString())){
            sb.append(ResManager.loadKDString("0秒", "EPMDIIntegrationNewServiceHelper_7",
                    DISCHEME_EPML_BUSINESS,
                    new Object[0]));
        }
        return sb;
    }

    /**
     * Runs the consumer while holding a distributed lock. The lock key joins the model and scheme
     * second values, the batch number and a log suffix, so record and log writes for the same
     * model, scheme and batch run one at a time. It waits up to 10 seconds; if the lock is not
     * acquired, the consumer is skipped and an IllegalArgumentException is thrown.
     * Try-with-resources closes the lock on every path.
     */
    private static void mutexLog(Consumer<DIIIntegrateContext> consumer, DIIIntegrateContext ctx) {
        try(DLock lock = DLock
                .create("fi.bcm.DIIntegrationNewServiceHelper." + (String) ctx.getModel().p2 + (String) ctx.getSchema().p2 + ctx
                        .getBatNo() + "log")) {
            if(lock.tryLock(10_000L)) {
                consumer.accept(ctx);
            }
            else {
                throw new IllegalArgumentException(
                        ResManager.loadKDString("获取锁失败", "EPMDIIntegrationNewServiceHelper_8",
                                DISCHEME_EPML_BUSINESS,
                                new Object[0]));
            }
        }
    }

    public static void writeErrorLog(DIIIntegrateContext context, String errorMsg) {
        // The insert count defaults to 0 when it is absent. It is copied to an effectively final
        // variable so the lambda can capture it.
        int count = context.getCustomParam(DIContextParam.INSERTOLAP_COUNT) == null?0:(Integer)context
                .getCustomParam(DIContextParam.INSERTOLAP_COUNT);
        Integer countFinal = count;
        mutexLog(ctx -> {
            int failStatus = CollectStatusEnum.FAIL.getValue();
            Long schemeLogId = (Long)ctx.getCustomParam(DIContextParam.EXEID);
            DynamicObject schemeExecuteRec = getExecuteRec(schemeLogId);
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("epdm_dischemeexecutelog");
            // The row that gets saved is dyObj, created with logObj's entity type.
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            Long id = GlobalIdUtil.genGlobalLongId();
            dyObj.set("id", id);
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("busmodel", ctx.getBusModel().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            // The count is formatted with its own trailing semicolon, so a count of 5 reads
            // 集成条数：5;; ahead of the trace id and error text.
            String errorMsgTotal = String.format(ResManager.loadKDString("集成条数：%s;",
                    "EPMDIIntegrationNewServiceHelper_9",
                    DISCHEME_EPML_BUSINESS,
                    new Object[0]), countFinal + ";");
            String traceMsg = getTraceIdMsg();
            String clearDataScope = ctx.getCustomParam("clearDataScope")==null?"":(String)ctx.getCustomParam("clearDataScope");
            dyObj.set("error", errorMsgTotal + traceMsg + errorMsg + clearDataScope);
            dyObj.set("collector", RequestContext.get().getCurrUserId());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", schemeExecuteRec.getLong("id"));
            dyObj.set("batch", ctx.getBatNo());
            dyObj.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
            logObj.set("batch", ctx.getBatNo());
            dyObj.set("collectorstate", failStatus);
            schemeExecuteRec.set("collectstatus", failStatus);
            // The end time is stored in the context and on the record. The spend is measured from
            // the record's stored modifydate, because the context start time is only set once
            // doExecute reaches the service call.
            ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
            schemeExecuteRec.set("endtime",ctx.getCustomParam(ENDTIME));
            Long spend = (Long)(ctx.getCustomParam(ENDTIME)) - schemeExecuteRec.getDate("modifydate").getTime();
            //把毫秒转成时间,毫秒,秒
            StringBuilder sb = calculate(spend);
            dyObj.set("spend", sb.toString());
            // The option with updateModifyDate set to false goes only with the execution-record
            // save; the log row is saved without it.
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            logObj.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
            SaveServiceHelper.save(new DynamicObject[] { dyObj });
            SaveServiceHelper.save(new DynamicObject[] { schemeExecuteRec }, op);
        }, context);
    }

    private static DynamicObject getExecuteRec(Long schemeLogId) {
        return BusinessDataServiceHelper.loadSingle(schemeLogId, "epdm_dischemeexecuterec");
    }

    private static String getTraceIdMsg() {
        return String.format(ResManager.loadKDString("TraceId是[%s]。",
                "EPMDIIntegrationNewServiceHelper_10",
                DISCHEME_EPML_BUSINESS,
                new Object[0]), RequestContext.get().getTraceId());
    }

    private static void executeBefore(DIIIntegrateContext context) {
        // The status update runs under the batch lock. Plan creation runs outside it, through the
        // data-handling service chosen by the source product number, for the business model,
        // scheme, fiscal year and period.
        mutexLog(ctx->updateExeRec(ctx), context);
        DIDataHandleFactory.getDataHandleService(context.getSrcProduct().getNumber()).createPlan(context.getApp(),
                (Long) context.getBusModel().p1, (Long) context.getSchema().p1,
                context.getFy(), context.getPeriod());
    }

    private static void updateExeRec(DIIIntegrateContext ctx) {
        Long executeRecId = (Long)ctx.getCustomParam(DIContextParam.EXEID);
        //排队更新为执行中
        DynamicObject existCol = getExecuteRec(executeRecId);
        // A missing record, or one with any status other than ready or queued, is left unchanged.
        if(existCol != null) {
            int status = existCol.getInt("collectstatus");
            if(CollectStatusEnum.READY.getValue() == status || CollectStatusEnum.LINEUP.getValue() == status) {
                existCol.set("modifier", RequestContext.get().getCurrUserId());
                existCol.set("collectstatus",CollectStatusEnum.RUNNING.getValue());
                // Records the local IP of the node running the integration and clears the end
                // time, which the success or failure path sets again.
                existCol.set("exeip",NetAddressUtils.getLocalIpAddress());
                existCol.set("endtime",null);
                SaveServiceHelper.save(new DynamicObject[]{existCol});
            }
        }
    }

    private static Date getCurrentDate() {
        // Current time in the system default zone as a Date, used for the success log's collect
        // time; the failure log uses TimeServiceHelper.now instead.
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }
}
