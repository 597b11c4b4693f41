package com.fenmeza.Tunnel;

/**
 * Settings of one local tunnel: username carries the remote host and password its port.
 */
public class TunnelConfig {
    private String localAddress;
    private int port;
    private int mode;
    private int timeout;
    private String username;
    private int password;
    private String server;

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
