/*
 * Stand-in for the VPN engine's profile store (the device VPN engine is not rebuilt): keeps
 * profiles by id, each saved to a file and listed in preferences, so they survive a restart.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import shared.vpn.profile.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class ProfileManager {
    private static ProfileManager instance;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String id : prefs(context).getStringSet("vpnlist", new java.util.HashSet<String>())) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, id)))) {
                    instance.addProfile((VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException ignored) {
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile.getUUID().toString())))) {
            out.writeObject(profile);
        }
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putStringSet("vpnlist", new java.util.HashSet<>(profiles.keySet())).apply();
    }

    /**
     * The newest profile of that name, or null.
     */
    public synchronized VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) {
                found = profile;
            }
        }
        return found;
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString("lastConnectedProfile", profile.getUUID().toString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove("lastConnectedProfile").apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    private static File file(Context context, String id) {
        return new File(context.getFilesDir(), id + ".vp");
    }
}
