// Stand-in for the platform's queue definition: a named queue of an app and its consumers.
package kd.bos.mq.config;

import java.util.List;

public class QueueDef {

    private String appid;
    private String name;
    private boolean lazyInit;
    private List<ConsumerDef> consumers;
    private boolean duration;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    public List<ConsumerDef> getConsumers() {
        return consumers;
    }

    public void setConsumers(List<ConsumerDef> consumers) {
        this.consumers = consumers;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }
}
