/*
 * Routes queue messages to type-specific consumers. The message text is parsed into an MQMessage,
 * and MessageConsumerFactory picks the consumer. The message is acknowledged if that consumer
 * returns normally, or discarded if it throws.
 */
package kd.epm.epdm.business.mq;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.mq.MQMessage;

public class MQConsumerFacade implements MessageConsumer {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,MQConsumerFacade.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        MQMessage msg = MQMessage.cast(message.toString());
        //将消息委托给对应的服务处理
        try {
            log.startWatch();
            // An unsupported message type makes the factory throw, which ends in discard.
            MessageConsumerFactory.getConsumer(msg).onMessage(msg, messageId, resend, acker);
            log.infoEnd(String.format("epbs-consumer message-->%s",msg.genSendMQFormatMessage()));
            // 消息确认
            acker.ack(messageId);
        } catch (Exception e) {
            acker.discard(messageId);
            log.error(String.format("epbs-consumer-error,message is::%s",msg.genSendMQFormatMessage()),e);
        }
    }
}
