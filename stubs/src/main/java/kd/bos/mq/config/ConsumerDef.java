// Stand-in for the platform's consumer definition: the MessageConsumer class of a queue and its thread count.
package kd.bos.mq.config;

public class ConsumerDef {

    private boolean autoAck;
    private int concurrency = 1;
    private String className;

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
