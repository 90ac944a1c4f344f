/*
 * Maps an MQMessage's type to a new consumer instance on each call; Type_DIIntegrationBat is the
 * only mapped type.
 */
package kd.epm.epdm.business.mq;

import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.MQMessageTypeEnum;
import kd.epm.epbs.common.mq.consumer.IConsumer;
import kd.epm.epdm.business.di.consumer.DIIntegrationBatConsumer;

public class MessageConsumerFactory {

    @SuppressWarnings("rawtypes")
    public static IConsumer getConsumer(MQMessage msg){
        IConsumer consumer = null;
        MQMessageTypeEnum type = msg.getMessageType();
        switch (type){
            case Type_DIIntegrationBat:
                consumer = new DIIntegrationBatConsumer();
                break;
            default:
                break;
        }

        // Every other type leaves consumer null and raises a RuntimeException naming the type,
        // rather than returning null.
        if(null == consumer) {
            throw new RuntimeException(String.format("not fount %s's consumer ",msg.getMessageType()));
        }

        return consumer;
    }
}
