package fenmeza.hu.blint.ssldroid;

import android.content.Context;

import util.logging.AppLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Listens on a local port and relays each accepted connection over TLS, with the given SNI, to the
 * remote host. The TLS layer only carries the VPN, which checks the server against its own
 * certificate.
 */
public class SslTunnel {
    private final String name;
    private final int localPort;
    private final String remoteHost;
    private final String sni;
    private final String keyFile;
    private final String keyPass;
    private final int remotePort;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public SslTunnel(String name, int localPort, String remoteHost, String sni, String keyFile,
                     String keyPass, int remotePort, Context context) {
        this.name = name;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.sni = sni;
        this.keyFile = keyFile;
        this.keyPass = keyPass;
        this.remotePort = remotePort;
    }

    public void start() throws Exception {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        serverSocket = new ServerSocket(localPort);
        final ServerSocket listening = serverSocket;
        acceptor = new Thread(new Runnable() {
            @Override public void run() {
                while (!listening.isClosed()) {
                    try {
                        Socket local = listening.accept();
                        sockets.add(local);
                        // Layered over a plain connection so that the TLS hello names sni, not remoteHost.
                        Socket remote = sslContext.getSocketFactory().createSocket(new Socket(remoteHost, remotePort), sni, remotePort, true);
                        sockets.add(remote);
                        relay(local, remote);
                        relay(remote, local);
                    } catch (IOException e) {
                        AppLog.logger.debug(name, "Tunnel: " + e);
                    }
                }
            }
        }, name);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // The port is released once the accepting thread has left accept().
                acceptor.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }

    private KeyManager[] keyManagers() throws Exception {
        if (keyFile == null || keyFile.isEmpty()) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, keyPass.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, keyPass.toCharArray());
        return factory.getKeyManagers();
    }

    private void relay(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        out.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        from.close();
                        to.close();
                    } catch (IOException ignored) {
                    }
                    sockets.remove(from);
                    sockets.remove(to);
                }
            }
        }).start();
    }
}
