package com.fenmeza.Tunnel;

/**
 * Settings of one local tunnel: the remote host and port it relays to, and the SNI it names.
 */
public class TunnelConfig {
    private String localAddress;
    private int port;
    private int mode;
    private int timeout;
    private String remoteHost;
    private int remotePort;
    private String sni;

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

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }
}
