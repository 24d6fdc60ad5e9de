// Stand-in for the platform's resource bundles: formats the default text.
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {

    public static String get(String project, String key, String defaultText, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return MessageFormat.format(defaultText, args);
    }
}
