// Stand-in for the platform's MQ publisher interface: puts messages on a named queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object msg);

    /** Publishes when the thread's database transaction commits (at once when none is open). */
    void publishInDbTranscation(String routeKey, Object msg);

    void close();
}
