package fenmeza.hu.blint.ssldroid;

import android.util.Log;
import util.logging.AppLog;
import util.logging.LogRecord;

/**
 * Only error, error-event and warning records reach android.util.Log; info, verbose and
 * cause-bearing records produce no output.
 */
public class AndroidLogHandler extends AppLog {

    // Builds the entry but does not write it to the system log.
    @Override
    protected void logWithCause(LogRecord logRecord) {
        if (logRecord.throwable != null) {
            String tag = (String) logRecord.tag;
            String message = logRecord.prefix + logRecord.message;
            Throwable throwable = logRecord.throwable;
        } else {
            String tag = (String) logRecord.tag;
            String message = logRecord.prefix + logRecord.message;
        }
    }

    @Override
    protected void logError(LogRecord logRecord) {
        // The tag is cast to String, so a tag of any other type throws ClassCastException; the
        // text is the prefix followed directly by the message.
        Log.e((String) logRecord.tag, logRecord.prefix + logRecord.message);
    }

    @Override
    protected void logErrorEvent(LogRecord logRecord) {
        Log.e((String) logRecord.tag, logRecord.prefix + logRecord.message);
    }

    // Builds the entry but does not write it to the system log.
    @Override
    protected void logInfo(LogRecord logRecord) {
        String tag = (String) logRecord.tag;
        String message = logRecord.prefix + logRecord.message;
    }

    // Builds the entry but does not write it to the system log.
    @Override
    protected void logVerbose(LogRecord logRecord) {
        String tag = (String) logRecord.tag;
        String message = logRecord.prefix + logRecord.message;
    }

    @Override
    protected void logWarning(LogRecord logRecord) {
        Log.w((String) logRecord.tag, logRecord.prefix + logRecord.message);
    }
}
