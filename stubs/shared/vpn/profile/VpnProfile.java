/*
 * Stand-in for the VPN engine's profile (the device VPN engine is not rebuilt): the settings that
 * ConfigParser reads from a client config, a name, the apps routed through it and an id.
 */
package shared.vpn.profile;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String name = "";
    public HashSet<String> allowedApps = new HashSet<>();
    public String serverName;
    public int serverPort;
    public boolean useUdp;
    public String cipher;
    public String caCertificate;
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}
