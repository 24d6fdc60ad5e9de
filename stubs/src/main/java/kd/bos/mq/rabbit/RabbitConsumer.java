// Stand-in for the platform's broker consumer: a Consumer that holds a channel while it runs.
package kd.bos.mq.rabbit;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;

public class RabbitConsumer extends Consumer {

    private volatile Channel channel;
    private final String region;

    public RabbitConsumer(String region, QueueDef def) {
        super(region, def);
        this.region = region;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public synchronized void start() {
        if (channel == null || !channel.isOpen()) {
            channel = ChannelFactory.getChannel(region);
        }
        super.start();
    }

    @Override
    public void $$stop() {
        super.$$stop();
        Channel c = channel;
        if (c != null) {
            c.close();
        }
    }
}
