// Stand-in for the platform's app deployment helper: tells whether the given apps are deployed alone.
package kd.bos.util;

public class AppUtils {

    public static boolean isDeployAloneApps(String[] appids) {
        return appids != null && appids.length > 0 && Boolean.getBoolean("instance.deploy.alone");
    }
}
