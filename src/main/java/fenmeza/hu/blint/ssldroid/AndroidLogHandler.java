package fenmeza.hu.blint.ssldroid;

import android.util.Log;
import util.logging.AppLog;
import util.logging.LogRecord;

/**
 * Only error, error-event and warning records reach android.util.Log; info, verbose and
 * cause-bearing records produce no output.
 */
public class AndroidLogHandler extends AppLog {

    // Not written to the system log.
    @Override
    protected void logWithCause(LogRecord logRecord) {
    }

    @Override
    protected void logError(LogRecord logRecord) {
        // The text is the prefix followed directly by the message.
        Log.e(logRecord.tag, logRecord.prefix + logRecord.message);
    }

    @Override
    protected void logErrorEvent(LogRecord logRecord) {
        Log.e(logRecord.tag, logRecord.prefix + logRecord.message);
    }

    // Not written to the system log.
    @Override
    protected void logInfo(LogRecord logRecord) {
    }

    // Not written to the system log.
    @Override
    protected void logVerbose(LogRecord logRecord) {
    }

    @Override
    protected void logWarning(LogRecord logRecord) {
        Log.w(logRecord.tag, logRecord.prefix + logRecord.message);
    }
}
