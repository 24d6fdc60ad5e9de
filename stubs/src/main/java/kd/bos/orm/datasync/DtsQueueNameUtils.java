// Stand-in for the platform's sync queue naming: queue names are prefixed with the cluster name.
package kd.bos.orm.datasync;

import kd.bos.instance.Instance;

public class DtsQueueNameUtils {

    public static String getQueueName(String base) {
        return Instance.getClusterName() + "_" + base;
    }
}
