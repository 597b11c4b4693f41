package app.provision;

import java.util.ArrayList;

/**
 * What a provisioning reply holds: its error code (0 on success), the SNIs, messages and servers.
 */
public class ProvisionResult {
    public int errorCode = 0;
    public ArrayList<String> snis = new ArrayList<>();
    public ArrayList<String> messages = new ArrayList<>();
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
