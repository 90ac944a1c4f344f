// Stand-in for the Cosmic platform's Log: the logger of a class (the stand-in drops info/debug, writes warn/error to stderr).
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);
}
