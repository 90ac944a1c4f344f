/*
 * Runs one batch of balance computation plans as a scheduled or on-demand job and reports progress
 * and per-plan results back to the scheduler. execute builds the plan-to-contexts map and init
 * sizes the overall and per-plan totals from it. Each plan then runs under a helper lock through
 * executeBalancePlan. That method queues each context's organization beans and dispatches at most
 * orgThreadcount of them at a time, tracking them by log ID in runningOrgLogIds.
 * checkRunningStatus polls the cached log status to free slots and count finished work. The queue,
 * the running set and the finish/total counters are instance state shared by all of these methods.
 */
package kd.epm.epdm.business.balance;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 实时计算任务服务
 *
 */
public class RealTimeJobBalanceComputePlanHandler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RealTimeJobBalanceComputePlanHandler.class);

    /**
     * 计算方案执行结果
     */
    Map<Long, BalancePlanTaskResult> resultMap;

    /**
     * 计算总条数
     */
    long total;

    /**
     * 计算完成条数
     */
    long finish;

    /**
     * 进度ID
     */
    long progress;

    /**
     * 并发执行计算组织的线程数
     */
    int orgThreadcount = BalanceComputeHelper.getOrgThreadcount();

    /**
     * 未执行的组织维度队列
     */
    Deque<BalanceComputeOrgBean> orgBeanQueue = new ArrayDeque<>();

    /**
     * 正在执行的日志ID
     */
    Set<Long> runningOrgLogIds = new HashSet<>(orgThreadcount);

    /**
     * Any exception after init is recorded on the plan being run and swallowed, so the result map
     * is still sent back. Only a failure before init created resultMap is rethrown.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        BalancePlanTaskResult planTaskResult = null;
        try {
            // Scheduled runs get a fresh progress ID and build their contexts from the schedule.
            // Manual runs take both the progress ID and the contexts from the job parameters.
            boolean scheduleTask = Boolean.TRUE.toString().equals(map.get("scheduletask"));
            progress = !scheduleTask ? D.l(map.get("progress")) : ID.genLongId();

            LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = !scheduleTask ? getContext(map) : BalanceComputeHelper.getTaskContext(map, progress, getScheduleId());
            // Must run before the loop: it creates resultMap and sets total, which getCurProgress
            // divides by.
            init(contextsMap);

            for (Map.Entry<Long, List<BalanceComputeContext>> entry : contextsMap.entrySet()) {
                planTaskResult = getPlanResult(entry.getKey());
                // The helper takes the plan lock around the callback, so executeBalancePlan sees
                // only this plan's context list.
                BalanceComputeHelper.balancePlanLock(entry.getValue(), contexts -> executeBalancePlan(contexts));
                if (isStop()) {
                    break;
                }
            }
        } catch (Exception e) {
            // planTaskResult points at the plan that was running when the exception was thrown, so
            // the message lands on that plan's result only.
            if (null != planTaskResult) {
                planTaskResult.setMessage(e.getMessage());
            }
            log.error("RealTimeJobBalanceComputePlanHandler error", e);
            // A null resultMap means init never ran, so there is nothing to report and the error
            // must reach the scheduler.
            if (null == resultMap) {
                throw e;
            }
        } finally {
            // Clearing the queue keeps organizations left over from a failed or stopped plan out
            // of a later run on this instance.
            orgBeanQueue.clear();
        }

        // This is reached on success and on swallowed errors alike, so the caller always gets the
        // result map when init succeeded.
        BalanceComputeHelper.buildResultMsg(resultMap);
        feedbackCustomdata(Collections.singletonMap("result", resultMap));
    }

    /**
     * 执行计算方案
     *
     * @param contexts
     */
    protected void executeBalancePlan(List<BalanceComputeContext> contexts) {

        // Empty context list: nothing is dispatched and the plan result keeps success false.
        if (!CollectionUtils.isNotEmpty(contexts)) {
            return;
        }
        BalancePlanTaskResult planTaskResult = getPlanResult(contexts.get(0).getPlan().getLong("id"));
        // An organization check failure stops the whole plan before any context is dispatched, and
        // its message becomes the plan's result message.
        Optional<String> checkResult = BalanceComputeHelper.checkOrg(contexts.get(0).getOrgIdNumbers());
        if (checkResult.isPresent()) {
            log.info(String.format("executeBalancePlan: planNumber=%s, %s", planTaskResult.getPlanNumber(), checkResult.get()));
            planTaskResult.setMessage(checkResult.get());
            return;
        }

        //计算开始
        for (BalanceComputeContext context : contexts) {
            // Each context gets this job's task ID before its compute service is built.
            context.setTaskId(taskId);

            //计算服务
            BalanceComputeService computeService = BalanceComputeServiceFactory.get(context);

            //初始化计算组织维度队列
            computeService.getOrgInfos().entrySet().stream().forEach(e -> orgBeanQueue.add(e.getValue()));

            // A stop request leaves the remaining queued organizations undispatched.
            while (!orgBeanQueue.isEmpty() && !isStop()) {

                // Dispatch only when a slot is free. Otherwise the loop just polls status, which
                // sleeps 100 ms each time.
                if (runningOrgLogIds.size() < orgThreadcount) {

                    BalanceComputeOrgBean orgBean = orgBeanQueue.poll();

                    //进度回调
                    feedbackProgress(getCurProgress(), getCurDesc(context, orgBean), null);

                    //记录运行中的组织维度日志ID
                    runningOrgLogIds.add(orgBean.getLogId());

                    //设置日志初始状态，记录到缓存
                    BalanceComputeHelper.setLogStatusCache(orgBean.getLogId(), EPMDBalanceConstant.ComputeStatus.A);

                    //执行计算
                    computeService.commitComputeOrg(orgBean.getOrgNumber());

                    //分发计算
                    BalanceComputeHelper.computeDispatch(orgBean);
                }
                // This runs on every pass, dispatched or not, so finished organizations free their
                // slots while the queue still has entries.
                checkRunningStatus(planTaskResult);
            }
            // On stop, the service's compute is halted and later contexts are skipped. Running log
            // IDs are not waited for in this case.
            if (isStop()) {
                computeService.stopCompute();
                break;
            }
            // Drains the running set before the next context, so contexts of one plan never
            // overlap.
            while (!runningOrgLogIds.isEmpty()) {
                checkRunningStatus(planTaskResult);
            }
        }

        // Success requires every planned org-and-context unit to reach status C. Any other end
        // status frees the slot without adding to finish.
        if (planTaskResult.getFinish() == planTaskResult.getTotal()) {
            planTaskResult.setSuccess(true);
        }
    }

    /**
     * 初始化数据
     *
     * @param contextsMap
     */
    protected void init(LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap) {
        // Plans whose context list is empty get no entry here, so getPlanResult returns a detached
        // default for them.
        resultMap = new HashMap<>(contextsMap.size());

        contextsMap.entrySet().stream()
                .filter(e -> CollectionUtils.isNotEmpty(e.getValue()))
                .forEach(e -> {
                            // Per-plan total is the context count times the organizations of the
                            // first context; for example 2 contexts and 3 organizations give 6.
                            int totalByPlan = e.getValue().size() * e.getValue().get(0).getOrgIdNumbers().size();
                            total += totalByPlan;
                            DynamicObject plan = e.getValue().get(0).getPlan();

                            resultMap.put(e.getKey(), new BalancePlanTaskResult(Long.valueOf(plan.getLong("id")), plan.getString("number"), totalByPlan, progress));
                        }
                );
    }

    /**
     * 获取计算进度
     *
     * @return
     */
    protected int getCurProgress() {
        // The 4 is BigDecimal's ROUND_HALF_UP mode with the dividend's scale of 0, so for example
        // finish 1 of total 3 gives 33 and 2 of 3 gives 67.
        return new BigDecimal(finish).multiply(new BigDecimal(100)).divide(new BigDecimal(total), 4).intValue();
    }

    /**
     * 获取进度描述
     *
     * @param context
     * @param orgBean
     * @return
     */
    protected String getCurDesc(BalanceComputeContext context, BalanceComputeOrgBean orgBean) {
        String planName = context.getPlan().getString("name");
        String period = context.getPeriod().getString("number");
        return String.format(ResManager.loadKDString("正在计算：方案“%1$s”，期间“%2$s”，组织“%3$s”", "RealTimeJobBalanceComputePlanHandler_1", "epm-epml-business", new Object[]{}), planName, period, orgBean.getOrgNumber());
    }

    /**
     * 根据计划ID获取BalancePlanTaskResult
     *
     * @param planId
     * @return
     */
    protected BalancePlanTaskResult getPlanResult(Long planId) {
        // The default object is not put into resultMap, so updates made to it are not reported.
        return resultMap.getOrDefault(planId, new BalancePlanTaskResult());
    }

    /**
     * 移除已结束的组织维度日志ID
     *
     * @param planTaskResult
     */
    protected void checkRunningStatus(BalancePlanTaskResult planTaskResult) {
        Set<Long> finishLogIds = new HashSet<>(orgThreadcount);
        for (Long logId : runningOrgLogIds) {
            String status = BalanceComputeHelper.getLogStatusCache(logId);
            // Only status C counts as finished, both in the job-wide finish count and in the plan
            // result.
            boolean isFinish = EPMDBalanceConstant.ComputeStatus.C.getCode().equals(status);
            if (isFinish) {
                finish++;
                planTaskResult.incFinish();
            }
            // Every status other than A or B, including an empty one, ends tracking for that log
            // ID.
            if (!EPMDBalanceConstant.ComputeStatus.A.getCode().equals(status) && !EPMDBalanceConstant.ComputeStatus.B.getCode().equals(status)) {
                finishLogIds.add(logId);
            }

            // An empty cached status is logged as a timeout, and the log ID is still dropped
            // above.
            if (StringUtils.isEmpty(status)) {
                log.info(String.format("checkRunningStatus: logId=%s, timeout", logId));
            }
        }
        // Removal happens after the loop because the set cannot be changed while it is being
        // iterated.
        runningOrgLogIds.removeAll(finishLogIds);
        // The 100 ms pause keeps the callers' wait loops from spinning on the status cache.
        sleep(100L);
    }

    protected void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, which execute catches and records on
            // the current plan.
            throw new RuntimeException(e);
        }
    }

    protected String getScheduleId() {
        // The scheduler is asked for the schedule that owns this task ID.
        return JobClient.queryTask(taskId).getScheduleId();
    }

    /**
     * 获取本次执行的计算方案上下文
     *
     * @return
     */
    protected LinkedHashMap<Long, List<BalanceComputeContext>> getContext(Map<String, Object> map) {
        // When idtype is "true", only the plan IDs from the builder's map are kept, and the
        // contexts are rebuilt from them with this run's progress ID.
        boolean idtype = Boolean.TRUE.toString().equals(map.get("idtype"));

        LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = (LinkedHashMap<Long, List<BalanceComputeContext>>) RealTimeJobBuilder.getContext(map);

        List<Object> planIds = contextsMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
        contextsMap = !idtype ? contextsMap : BalanceComputeHelper.createContexts(progress, planIds, null);

        return contextsMap;
    }
}
