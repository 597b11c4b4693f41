/*
 * Stand-in for the VPN engine's service (the device VPN engine is not rebuilt): started with a
 * profile id it counts as connected, stopVPN ends it; each change is broadcast as ACTION_STATE.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import shared.vpn.profile.VpnProfile;

public class OpenVPNService extends Service {
    public static final String ACTION_STATE = "de.blinkt.openvpn.VPN_STATUS";
    public static final String EXTRA_STATE = "status";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_NOT_CONNECTED = "NOPROCESS";

    private final IBinder binder = new LocalBinder();
    private VpnProfile profile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reports connected at once and sets up no tunnel, unlike the real engine service, a
        // VpnService that connects first.
        profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            ProfileManager.setConnectedVpnProfile(this, profile);
            report(STATE_CONNECTED);
        }
        return START_NOT_STICKY;
    }

    /**
     * The running connection's controls; null while none runs.
     */
    public OpenVPNService getManagement() {
        return profile == null ? null : this;
    }

    public boolean stopVPN(boolean replaceConnection) {
        profile = null;
        report(STATE_NOT_CONNECTED);
        stopSelf();
        return true;
    }

    private void report(String state) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE).putExtra(EXTRA_STATE, state));
    }
}
