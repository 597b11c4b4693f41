package app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenmeza.Tunnel.LaunchVPN;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part where Robolectric leaves it to the test: runs the main looper while work
 * on other threads finishes, binds the VPN engine service and hands it the intents started for it.
 */
public class TestHost {

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static OpenVPNService bindEngine() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts what the app asked the device to start: LaunchVPN, then the engine with its profile.
     */
    public static void deliverStarted(OpenVPNService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (LaunchVPN.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildActivity(LaunchVPN.class, intent).create();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * A TLS server on loopback for one connection: records the SNI it was asked for and answers
     * the first line with "echo:" and that line.
     */
    public static class TlsEchoServer {
        public volatile String sni;
        private final SSLServerSocket socket;

        public TlsEchoServer(int port) throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(TestHost.class.getResourceAsStream("/tls-server.p12"), "secret".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "secret".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                try (SSLSocket client = (SSLSocket) socket.accept()) {
                    client.startHandshake();
                    // Conscrypt, the TLS provider under Robolectric, tells the SNI by this name.
                    Method requested = client.getSession().getClass().getMethod("getRequestedServerName");
                    requested.setAccessible(true);
                    sni = (String) requested.invoke(client.getSession());
                    String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    client.getOutputStream().write(("echo:" + line + "\n").getBytes());
                    client.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            }).start();
        }

        public int port() {
            return socket.getLocalPort();
        }

        /** Sends a line to the local port and returns the answer that came back. */
        public static String exchange(int localPort, String line) throws Exception {
            try (Socket local = new Socket("127.0.0.1", localPort)) {
                local.setSoTimeout(5000);
                local.getOutputStream().write((line + "\n").getBytes());
                return new BufferedReader(new InputStreamReader(local.getInputStream())).readLine();
            }
        }

        public void close() throws Exception {
            socket.close();
        }
    }
}
