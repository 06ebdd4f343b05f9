// Stand-in for the Kingdee Cosmic platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable error);

    void info(String format, Object... args);

    void error(String message, Throwable error);

    void error(String message);

    void error(Throwable error);
}
