/*
 * Stand-in for the VPN engine's launcher activity (the device VPN engine is not rebuilt): finds the
 * profile named by the shortcut extra and starts the engine service with it.
 */
package com.fenmeza.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra("com.example.vpnapp.shortcutProfileUUID");
        if (uuid != null && ProfileManager.get(this, uuid) != null) {
            startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, uuid));
        }
        finish();
    }
}
