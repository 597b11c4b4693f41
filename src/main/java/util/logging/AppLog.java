package util.logging;

import fenmeza.hu.blint.ssldroid.AndroidLogHandler;

/**
 * The app's logger. Each call builds a LogRecord and hands it to the handler method of its level,
 * which a subclass such as AndroidLogHandler decides to write or drop.
 */
public abstract class AppLog {

    private static final String DEFAULT_TAG = "AppLog";

    public static AppLog logger = new AndroidLogHandler();

    public void debug(String message) {
        debug(DEFAULT_TAG, message);
    }

    public void debug(String tag, String message) {
        logVerbose(new LogRecord(tag, message));
    }

    public void info(String tag, String message) {
        logInfo(new LogRecord(tag, message));
    }

    protected abstract void logWithCause(LogRecord logRecord);

    protected abstract void logError(LogRecord logRecord);

    protected abstract void logErrorEvent(LogRecord logRecord);

    protected abstract void logInfo(LogRecord logRecord);

    protected abstract void logVerbose(LogRecord logRecord);

    protected abstract void logWarning(LogRecord logRecord);
}
