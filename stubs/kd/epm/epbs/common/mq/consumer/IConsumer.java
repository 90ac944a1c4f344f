// Stand-in for the EPBS base module's IConsumer: handler of one type of EPBS message.
package kd.epm.epbs.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.epm.epbs.common.mq.MQMessage;

public interface IConsumer<T extends MQMessage> {

    void onMessage(T message, String messageId, boolean redelivery, MessageAcker acker);
}
