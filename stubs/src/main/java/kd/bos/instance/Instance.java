// Stand-in for the platform's node description: cluster, instance id and deployment flags from system properties.
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("cluster.name", "local");
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "node1");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.app.split");
    }

    /** Comma list from instance.appids; null when unset. */
    public static String[] getAppIds() {
        String s = System.getProperty("instance.appids");
        if (s == null) {
            return null;
        }
        String[] ids = s.split(",");
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
        }
        return ids;
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.parseBoolean(System.getProperty("instance.webmservice.inone", "true"));
    }
}
