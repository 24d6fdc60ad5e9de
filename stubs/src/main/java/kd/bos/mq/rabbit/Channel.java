// Stand-in for the platform's MQ channel: an open/closed flag over the in-JVM connection.
package kd.bos.mq.rabbit;

public class Channel {

    private final Connection connection;
    private volatile boolean open = true;

    Channel(Connection connection) {
        this.connection = connection;
    }

    public boolean isOpen() {
        return open;
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        open = false;
    }
}
