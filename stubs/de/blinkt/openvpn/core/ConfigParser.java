/*
 * Stand-in for the VPN engine's config parser (the device VPN engine is not rebuilt): reads an
 * OpenVPN client config, inline <tag> blocks included, and turns remote, proto, cipher and <ca>
 * into a VpnProfile.
 */
package de.blinkt.openvpn.core;

import shared.vpn.profile.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder inline = new StringBuilder();
                while ((line = lines.readLine()) != null && !line.trim().equals("</" + tag + ">")) {
                    inline.append(line).append('\n');
                }
                if (line == null) {
                    throw new IOException("Missing </" + tag + ">");
                }
                options.put(tag, new String[]{tag, inline.toString()});
            } else {
                String[] words = line.split("\\s+");
                // A repeated option keeps only its last line here, though OpenVPN accepts several
                // remote lines and tries them in turn.
                options.put(words[0], words);
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new IOException("No remote in config");
        }
        VpnProfile profile = new VpnProfile();
        profile.serverName = remote[1];
        profile.serverPort = remote.length > 2 ? Integer.parseInt(remote[2]) : 1194;
        String[] proto = options.get("proto");
        profile.useUdp = proto == null || proto[1].equals("udp");
        String[] cipher = options.get("cipher");
        profile.cipher = cipher == null ? null : cipher[1];
        String[] ca = options.get("ca");
        profile.caCertificate = ca == null ? null : ca[1];
        return profile;
    }
}
