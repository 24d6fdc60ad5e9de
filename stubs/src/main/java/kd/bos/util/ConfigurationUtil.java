// Stand-in for the platform's configuration observer: hands the current system property value at once.
package kd.bos.util;

import java.util.function.Consumer;

public class ConfigurationUtil {

    public static void observeBoolean(String key, boolean def, Consumer<Boolean> c) {
        c.accept(Boolean.parseBoolean(System.getProperty(key, String.valueOf(def))));
    }
}
