// Stand-in for the Kingdee Cosmic platform: loggers writing to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(format + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void info(String message, Throwable error) {
                logger.info(message + ": " + error);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.WARNING, message + ": " + error);
            }

            @Override
            public void error(String message) {
                logger.log(Level.WARNING, message);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.WARNING, String.valueOf(error));
            }
        };
    }
}
