// Stand-in for the platform's election node info: the master node's instance id.
package kd.bos.elect;

public class ElectNodeInfo {

    private final String instanceId;

    ElectNodeInfo(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
