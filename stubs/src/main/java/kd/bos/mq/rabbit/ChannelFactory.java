// Stand-in for the platform's MQ channel factory: hands out new open channels.
package kd.bos.mq.rabbit;

public class ChannelFactory {

    private static final Connection connection = new Connection();

    public static Channel getChannel(String region) {
        return new Channel(connection);
    }
}
