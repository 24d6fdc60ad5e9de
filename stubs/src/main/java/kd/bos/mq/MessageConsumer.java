// Stand-in for the platform's MQ consumer interface: called for each message taken from a queue.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
