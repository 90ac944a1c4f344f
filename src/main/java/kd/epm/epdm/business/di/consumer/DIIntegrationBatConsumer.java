/*
 * Runs one batch of a data integration job taken from the message queue. It deserializes the
 * "mqMap" payload and rebuilds a DIIntegrateContext from its "contentMap". It copies three values
 * from "paramMap" into the context's custom params. It then holds the consumer thread, checking
 * every five seconds, until the target batch pool is no busier than the configured limit. Last, it
 * submits a task that picks a service by "targtype" and calls doOutput when batchType is "output"
 * and dohand otherwise.
 */
package kd.epm.epdm.business.di.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.consumer.IConsumer;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.service.DIEntriesIntegrationService;
import kd.epm.epdm.business.di.service.DIExBcmIntegrationService;
import kd.epm.epdm.business.di.service.DIExIntegrationService;
import kd.epm.epdm.business.di.service.DIIntegrationService;
import kd.epm.epdm.business.di.service.DITableIntegrationService;

public class DIIntegrationBatConsumer implements IConsumer {
    private static final Log LOG = LogFactory.getLog(DIIntegrationBatConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(MQMessage message, String id, boolean redelivery, MessageAcker messageAcker) {
        Map<String, Object> messageBody = message.getSendMessage();
        String mqMapStr = (String) messageBody.get("mqMap");
        // The payload is a serialized map with two entries: "contentMap" holds the run's scope and
        // "paramMap" holds the batch parameters.
        Map<String, Map<String, Object>> mqMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(mqMapStr);
        Map<String, Object> contentMap = mqMap.get("contentMap");
        LOG.info("DIIntegrationBatConsumer consume message: "+JSONObject.toJSONString(mqMap));
        // The id/name pairs, the org/year/period filters, app and batNo are cast straight from
        // contentMap. A value of another type fails here with ClassCastException. The service
        // class is passed as null because the service is chosen later by targtype.
        DIIntegrateContext context = new DIIntegrateContext(Pair.onePair((Long)contentMap.get("modelId"), (String)contentMap.get("modelName")), Pair.onePair((Long)contentMap.get("busModelId"), (String)contentMap.get("busModelName")),
                Pair.onePair((Long)contentMap.get("schemeId"), (String)contentMap.get("schemeName")),
                (Map<String, List<String>>) contentMap.get("org"), (Map<String, List<String>>) contentMap.get("year"), (Map<String, List<String>>) contentMap.get("period"),
                null, (String)contentMap.get("app"), (String)contentMap.get("batNo"));
        Map<String, Object> paramMap = mqMap.get("paramMap");
        // These three keys are read back by the services through getCustomParam.
        context.putCustomParam("singlemetric", paramMap.get("singlemetric"));
        context.putCustomParam("textfield", paramMap.get("textfield"));
        context.putCustomParam(DIContextParam.EXEID, paramMap.get(DIContextParam.EXEID));
        // batchType picks the pool twice: once for the load check and once for submission. Only
        // "output" is told apart; any other value, including null, goes to the detail pool.
        String batchType = (String) paramMap.get("batchType");
        //已经提交过来到queue的根据负载情况，等待执行
        while (checkIsTooMuch(batchType)) {
            try {
                // The wait blocks the consumer thread itself, so no further messages are taken on
                // this thread until the pool size falls to or below the limit.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop keeps polling.
                LOG.error("DIIntegrationBatConsumer consume error",e);
            }
        }
        String targtype = (String) paramMap.get("targtype");
        // offset and batchNumber must be stored as Integer in the deserialized map; a Long there
        // fails the cast.
        Integer offset = (Integer) paramMap.get("offset");
        String mark = (String) paramMap.get("mark");
        String convertTable =(String) paramMap.get("convertTable");
        Integer batchNumber = (Integer) paramMap.get("batchNumber");
        // Codes map to services as "1" DIIntegrationService, "2" DIExBcmIntegrationService, "3"
        // DIExIntegrationService, "5" DITableIntegrationService and "6"
        // DIEntriesIntegrationService. Any other targtype gives a task that does nothing.
        Runnable runner = () -> {
            // Only the output path passes convertTable.
            if ("output".equals(batchType)) {
                if ("1".equals(targtype)) {
                    new DIIntegrationService(context).doOutput(offset, mark, batchNumber,convertTable);
                } else if ("3".equals(targtype)) {
                    new DIExIntegrationService(context).doOutput(offset, mark, batchNumber,convertTable);
                } else if ("2".equals(targtype)) {
                    new DIExBcmIntegrationService(context).doOutput(offset, mark, batchNumber,convertTable);
                } else if ("6".equals(targtype)){
                    new DIEntriesIntegrationService(context).doOutput(offset, mark, batchNumber,convertTable);
                }
                else if ("5".equals(targtype)){
                    new DITableIntegrationService(context).doOutput(offset, mark, batchNumber,convertTable);
                }
            } else {
                if ("1".equals(targtype)) {
                    new DIIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("3".equals(targtype)) {
                    new DIExIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("2".equals(targtype)) {
                    new DIExBcmIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("6".equals(targtype)){
                    new DIEntriesIntegrationService(context).dohand(offset, mark, batchNumber);
                }
                else if ("5".equals(targtype)){
                    new DITableIntegrationService(context).dohand(offset, mark, batchNumber);
                }
            }
        };
        // This is the same test as in checkIsTooMuch, so the pool that was checked for load is the
        // pool that takes the task.
        if ("output".equals(batchType)) {
            EpbsThreadPools.runInIntegrateOutPutBatThread(runner);
        } else {
            EpbsThreadPools.runInIntegrateBatThread(runner);
        }
    }

    /**
     * Reads the global "DIIntegrationLineSize" setting under id 0. An empty or negative value
     * means no limit. Otherwise the result is true while the pool's current thread count is
     * greater than the limit. For example, with a limit of "4", a pool of 5 threads returns true
     * and the caller sleeps, while a pool of 4 returns false. A non-numeric value throws
     * NumberFormatException from parseInt.
     */
    protected boolean checkIsTooMuch(String batchType){
        String configSize = ParamSettingServiceHelper.getString(0l, "DIIntegrationLineSize");
        //暂无配置或者是无效配置不限制
        if (StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0) {
            return false;
        }
        String treadName = "di_Integrate-detail_bat";
        if("output".equals(batchType)){
            treadName = "di_Integrate-output_bat";
        }
        ThreadPoolExecutor integrateTreadPool = EpbsThreadPools.getTreadPoolByName(treadName);
        // getPoolSize counts live threads, not queued tasks, so a long queue alone does not make
        // this true.
        return integrateTreadPool.getPoolSize() > Integer.parseInt(configSize);
    }


}
