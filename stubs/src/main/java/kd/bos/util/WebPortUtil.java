// Stand-in for the platform's web node check: read from a system property.
package kd.bos.util;

public class WebPortUtil {

    public static boolean isWebNode() {
        return Boolean.getBoolean("instance.web.node");
    }
}
