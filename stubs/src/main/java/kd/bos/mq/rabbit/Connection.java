// Stand-in for the platform's MQ connection: the in-JVM broker is always reachable.
package kd.bos.mq.rabbit;

public class Connection {

    Connection() {
    }

    public boolean isOpen() {
        return true;
    }
}
