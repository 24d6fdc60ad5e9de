// Stand-in for the platform's logger factory: loggers over slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        final Logger l = LoggerFactory.getLogger(clazz);
        return new Log() {
            public void debug(String msg) { l.debug(msg); }
            public void debug(String msg, Throwable t) { l.debug(msg, t); }
            public void info(String msg) { l.info(msg); }
            public void info(String msg, Throwable t) { l.info(msg, t); }
            public void warn(String msg) { l.warn(msg); }
            public void warn(String msg, Throwable t) { l.warn(msg, t); }
            public void error(String msg) { l.error(msg); }
            public void error(String msg, Throwable t) { l.error(msg, t); }
        };
    }
}
