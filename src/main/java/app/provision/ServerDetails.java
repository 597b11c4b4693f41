/*
 * Holds one server entry from the configuration reply: name, address, port, protocol number,
 * certificate text and its own SNI list. parseServerConfig fills it through the setters and public
 * fields.
 */
package app.provision;

import java.util.ArrayList;

public class ServerDetails {
    private String name;
    private String ip;


    private int protocol;

    public boolean active = false;

    public ArrayList<String> snis =  new ArrayList<String>();

    public String certificate = "";

  /**
   * Stays -1 until setPort is called, which parseServerConfig does for every entry it builds.
   */
  public int port = -1;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }


    public void setPort(int port) {
        this.port = port;
    }


    public void setActive(boolean active) {
        this.active = active;
    }

    public String getIp() {
        return ip;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSnis() {
        return snis;
    }
}
