/*
 * Robolectric tests for the SSL tunnel side. AndroidLogHandler must pass only error and warning
 * records to android.util.Log, checked through ShadowLog. An SslTunnel on local port 11950 must
 * relay a client to a local TLS echo server, send the configured SNI, and release the port on
 * stop.
 */
package fenmeza.hu.blint.ssldroid;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.TestHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import util.logging.AppLog;
import util.logging.LogRecord;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SslDroidTest {

    @Test
    public void androidLogHandlerWritesErrorsAndWarningsOnly() {
        AndroidLogHandler handler = new AndroidLogHandler();
        LogRecord record = new LogRecord("Handler", "text");
        record.prefix = "[p] ";
        handler.logError(record);
        handler.logErrorEvent(record);
        handler.logWarning(record);
        handler.logInfo(record);
        handler.logVerbose(record);
        record.throwable = new RuntimeException();
        handler.logWithCause(record);
        AppLog.logger.debug("Handler", "debug");
        AppLog.logger.info("Handler", "info");

        List<String> written = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Handler")) {
            written.add(item.type + " " + item.msg);
        }
        // Six handler calls and two logger calls use this tag, yet only logError, logErrorEvent
        // and logWarning may write. That gives three entries in call order, each the prefix
        // followed by the text.
        assertEquals(3, written.size());
        assertEquals(Log.ERROR + " [p] text", written.get(0));
        assertEquals(Log.ERROR + " [p] text", written.get(1));
        assertEquals(Log.WARN + " [p] text", written.get(2));
    }

    @Test
    public void tunnelRelaysToTheTlsServerWithTheSniAndStopFreesThePort() throws Exception {
        TestHost.TlsEchoServer server = new TestHost.TlsEchoServer(0);
        int serverPort = server.port();
        SslTunnel tunnel = new SslTunnel("test", 11950, "127.0.0.1", "front.test", "", "", serverPort, null);
        tunnel.start();
        assertEquals("echo:hello", TestHost.TlsEchoServer.exchange(11950, "hello"));
        assertEquals("front.test", server.sni);
        tunnel.stop();
        // Binding a new ServerSocket to 11950 throws if the tunnel still holds the port, so this
        // line checks that stop released it.
        new ServerSocket(11950).close();
        server.close();
    }
}
