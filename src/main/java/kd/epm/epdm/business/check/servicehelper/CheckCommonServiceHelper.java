/*
 * Runs organisation graph task nodes in parallel on a thread pool and keeps them under a JVM-wide
 * limit of 200 concurrent nodes. Progress and stop callbacks are invoked while the run proceeds.
 * The file also has helpers to fetch document numbers from coding rules in batch and to format
 * numbers for display.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.IThreadPoolDef;
import kd.epm.epbs.common.util.CodeRuleUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.business.check.model.orgstruct.OrgOrientGraphTaskNode;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

public class CheckCommonServiceHelper {
    /**
     * The semaphore is static, so its 200 permits are shared by every concurrent call to
     * batchRunOrgOrientGraphTaskNode, not granted per call.
     */
    private final static Semaphore semaphore = new Semaphore(200);

    /**
     * This overload uses the common check pool and passes no progress or stop listener.
     */
    public static int batchRunOrgOrientGraphTaskNode(Deque<? extends OrgOrientGraphTaskNode> toRunTaskNodeDeque, Consumer<OrgOrientGraphTaskNode> consumerNode) {
        return batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON, toRunTaskNodeDeque, consumerNode, null, null);
    }

    /**
     * Returns the sum of getProcess() over nodes that have finished, not a count of nodes, and
     * empties the caller's deque as nodes are dispatched.
     */
    public static int batchRunOrgOrientGraphTaskNode(IThreadPoolDef threadPoolDefEnum, Deque<? extends OrgOrientGraphTaskNode> toRunTaskNodeDeque, Consumer<OrgOrientGraphTaskNode> consumerNode,
                                                     Consumer<Integer> processListener, Function<Integer, Boolean> stopListener) {
        AtomicInteger successCount = new AtomicInteger();
        if (CollectionUtils.isNotEmpty(toRunTaskNodeDeque)) {
            Set<OrgOrientGraphTaskNode> runningTaskNodeSet = new HashSet<>(10);

            // The stop listener is asked once with progress 0, before any node is dispatched.
            if (isStop(stopListener, 0)) {
                return successCount.get();
            }

            // The loop keeps going while nodes are waiting or still running. If it exits on stop,
            // tasks already submitted keep running and the partial total is returned.
            while ((!toRunTaskNodeDeque.isEmpty() || !runningTaskNodeSet.isEmpty()) && !isStop(stopListener, successCount.get())) {
                // 进度更新
                updateProgress(processListener, successCount.get());
                // A node that gets a permit is removed from the deque, and the rest stay for the
                // next pass. acquire can still block if another caller takes the last permit after
                // the availablePermits check.
                toRunTaskNodeDeque.removeIf(mergeOrgNode -> {
                    updateProgress(processListener, successCount.get());
                    if (semaphore.availablePermits() > 0) {
                        try {
                            semaphore.acquire();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        runningTaskNodeSet.add(mergeOrgNode);
                        // startCal is called before submission, so the node counts as running
                        // until calFinish is called in the task.
                        mergeOrgNode.startCal();
                        ThreadPoolService.getInstance(threadPoolDefEnum).execute(() -> {
                            try {
                                if (consumerNode != null) {
                                    consumerNode.accept(mergeOrgNode);
                                }
                            } finally {
                                // The finally block adds to the total and releases the permit even
                                // if the consumer throws. For example, nodes with process 3 and 5
                                // add 8.
                                successCount.getAndAdd(mergeOrgNode.getProcess());
                                mergeOrgNode.calFinish();
                                semaphore.release();
                            }
                        });
                        return true;
                    }
                    return false;
                });

                // Finished nodes are dropped here, and the outer loop waits until this set and the
                // deque are both empty.
                runningTaskNodeSet.removeIf(orgOrientGraphTaskNode -> {
                    // 进度更新
                    updateProgress(processListener, successCount.get());
                    return orgOrientGraphTaskNode.isCalFinish();
                });
            }

            // 进度更新
            updateProgress(processListener, successCount.get());
        }
        return successCount.get();
    }

    private static boolean isStop(Function<Integer, Boolean> stopListener, int process) {
        return stopListener != null && stopListener.apply(process);
    }

    private static void updateProgress(Consumer<Integer> processListener, Integer successCount) {
        if (processListener != null) {
            processListener.accept(successCount);
        }
    }


    /**
     * 根据编码规则 批量获取单据编号 并设置字段值
     *
     * @param entityId       单据标识
     * @param field          编号写入字段
     * @param entityDataList 批量数据
     */
    public static void batchSetNumbers(String entityId, String field, List<DynamicObject> entityDataList) {
        // The i-th number goes to the i-th object, which relies on batchGetNumbers returning at
        // least as many numbers as there are objects.
        List<String> batchNumberResult = batchGetNumbers(entityId, entityDataList);
        for (int i = 0; i < entityDataList.size(); i++) {
            entityDataList.get(i).set(field, batchNumberResult.get(i));
        }
    }

    /**
     * 根据编码规则 批量获取单据编号
     *
     * @param entityId       单据标识
     * @param entityDataList 批量数据
     */
    public static List<String> batchGetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // An empty list returns no numbers without calling the coding-rule service.
        if (CollectionUtils.isEmpty(entityDataList)) {
            return Collections.emptyList();
        }
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        // Only the first object is used to check whether a rule exists, and that rule is then
        // applied to the whole batch.
        if (codeRuleService.isExist(entityId, entityDataList.get(0), null)) {
            List<String> batchNumberResult = CodeRuleUtil.getCodeRuleService().getNumbers(entityId, entityDataList);
            // Fewer numbers than objects throws; extra numbers are accepted, and batchSetNumbers
            // ignores them.
            if (batchNumberResult.size() < entityDataList.size()) {
                throw new KDBizException(ResManager.loadKDString("当前编码规则没有足够的编码可以获取，请检查编码规则配置。", "CheckRecordHelper_2", "epm-epml-business"));
            }
            return batchNumberResult;
        } else {
            throw new KDBizException(ResManager.loadKDString("当前编码规则不可用，请检查编码规则配置。", "CheckRecordHelper_3", "epm-epml-business"));
        }
    }


    /**
     * With a null scale, this groups digits and shows up to 15 fractional digits with no trailing
     * zeros, so 1234.5 gives "1,234.5". With scale 2 it gives "1,234.50", and BigDecimal 1.005
     * rounds HALF_UP to "1.01". A value that is not a Number makes DecimalFormat throw.
     */
    public static String formatValue(Integer scale, Object value) {
        if (value == null) {
            return "";
        }

        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        if (scale != null) {
            decimalFormat.setMaximumFractionDigits(scale);
            decimalFormat.setMinimumFractionDigits(scale);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        return decimalFormat.format(value);
    }

}
