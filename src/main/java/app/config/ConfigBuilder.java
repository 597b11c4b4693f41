package app.config;

import android.content.Context;

/**
 * Collects the settings of an OpenVPN client connection; a later call replaces an earlier one.
 * build() writes them out as the client config text.
 */
public class ConfigBuilder {
    private String mode = "client";
    private String proto = "udp";
    private String host;
    private int port;
    private String cipher;
    private boolean compression;
    private boolean persist;
    private int verbosity = 3;
    private String netmask;
    private String identity;

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    /**
     * Whether LZO compression is on.
     */
    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    /**
     * Whether the key and tun device persist across restarts.
     */
    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * The config text; certificate, when not empty, becomes its &lt;ca&gt; block.
     */
    public String build(Context context, String certificate) {
        StringBuilder config = new StringBuilder();
        config.append(mode).append('\n');
        config.append("dev tun\n");
        config.append("proto ").append(proto).append('\n');
        config.append("remote ").append(host).append(' ').append(port).append('\n');
        config.append("cipher ").append(cipher).append('\n');
        config.append("comp-lzo ").append(compression ? "yes" : "no").append('\n');
        if (persist) {
            config.append("persist-key\npersist-tun\n");
        }
        config.append("verb ").append(verbosity).append('\n');
        if (netmask != null) {
            config.append("setenv NETMASK ").append(netmask).append('\n');
        }
        if (identity != null) {
            config.append("setenv IDENTITY ").append(identity).append('\n');
        }
        if (certificate != null && certificate.trim().length() > 0) {
            config.append("<ca>\n").append(certificate.trim()).append("\n</ca>\n");
        }
        return config.toString();
    }
}
