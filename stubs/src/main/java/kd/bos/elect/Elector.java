// Stand-in for the platform's elector: in one JVM the node that starts an election is its master until it stops.
package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.instance.Instance;

public class Elector {

    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean master;

    Elector() {
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void start() {
        synchronized (this) {
            if (master) {
                return;
            }
            master = true;
        }
        for (ElectorListener l : listeners) {
            l.notifyMaster();
        }
    }

    public void stop() {
        synchronized (this) {
            if (!master) {
                return;
            }
            master = false;
        }
        for (ElectorListener l : listeners) {
            l.notifyLostMaster();
        }
    }

    public boolean isMaster() {
        return master;
    }

    public ElectNodeInfo getMaster() {
        return new ElectNodeInfo(master ? Instance.getInstanceId() : null);
    }
}
