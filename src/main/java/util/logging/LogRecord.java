package util.logging;

/**
 * One log entry as AppLog hands it to a handler: the text written is prefix followed by message.
 */
public class LogRecord {
    public String tag;
    public String prefix = "";
    public String message;
    public Throwable throwable;

    public LogRecord(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }
}
