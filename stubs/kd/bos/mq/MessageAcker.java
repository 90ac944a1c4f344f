// Stand-in for the Cosmic platform's MessageAcker: how a consumer confirms (ack) or drops (discard) a delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
