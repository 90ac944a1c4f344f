// Stand-in for the Cosmic platform's MessageConsumer: the class registered for a queue that receives its messages.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
