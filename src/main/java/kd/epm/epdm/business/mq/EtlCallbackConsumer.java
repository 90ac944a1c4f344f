/*
 * Forwards each queue message unchanged to a remote business service and then acknowledges it. The
 * cloud, app, service and method of that service come from a new StatusCallback. On success, the
 * result map is logged as JSON together with the message's trigger_number. Any exception,
 * including a failed remote call or a failed JSON conversion, discards the message instead and
 * logs the error.
 */
package kd.epm.epdm.business.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;

public class EtlCallbackConsumer implements MessageConsumer {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,EtlCallbackConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        // The message is read as a Map; only its trigger_number entry is used here, and only for
        // logging.
        Map<?,?> msg = (Map<?, ?>)message;
        try {
            log.startWatch();
            //cloudId,appId,service,method
            // 调用远程服务
            StatusCallback statusCallback = new StatusCallback();
            Map<String,Object> rs = (Map<String, Object>) DispatchServiceHelper.invokeBizService(statusCallback.getCloudId(),
                    statusCallback.getAppId(),statusCallback.getRemoteService(),statusCallback.getMethod(), new Object[]{message});

            ObjectMapper mapper = new ObjectMapper();
            log.infoEnd(String.format("epbs-consumer message-->%1$s:%2$s",msg.get("trigger_number"),mapper.writeValueAsString(rs)));
            // 消息确认
            messageAcker.ack(messageId);
        } catch (Exception e) {
            messageAcker.discard(messageId);
            log.error(String.format("epbs-consumer-error,message is::%s",msg.get("trigger_number")),e);

        }
    }
}
