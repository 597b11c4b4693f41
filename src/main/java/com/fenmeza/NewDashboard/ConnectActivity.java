package com.fenmeza.NewDashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.list.AppListActivity;
import app.parcel.ServerListFragment;
import app.provision.ProvisionManager;
import app.vpn.VpnPrefs;

import com.fenmeza.Tunnel.RequestType;
import com.pritelor.TpSmartSocial.R;

import de.blinkt.openvpn.core.OpenVPNService;

import util.logging.AppLog;

import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The VPN dashboard: provisions the server list at start, shows it and follows the VPN engine's
 * state.
 */
public class ConnectActivity extends AppCompatActivity {

    public enum ConnectionState { NOT_CONNECTED, CONNECTING, CONNECTED }

    /**
     * 1 hides servers whose name holds "social".
     */
    public static int SOCIAL_FILTER = 0;
    /**
     * Optional provisioning log; null writes none.
     */
    public static PrintWriter logWriter = null;

    /**
     * Settings: where provisioning requests go, when not to the stored domain names.
     */
    public static final String PREF_PROVISION_HOST = "pref_key_provision_host";
    public static final String PREF_PROVISION_PORT = "pref_key_provision_port";

    private ServerListFragment serverListFragment;
    private TextView statusText;
    private VpnPrefs vpnPrefs;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnection(OpenVPNService.STATE_CONNECTED.equals(intent.getStringExtra(OpenVPNService.EXTRA_STATE)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        vpnPrefs = new VpnPrefs(this);
        statusText = findViewById(R.id.connection_status);
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list_container);
        if (serverListFragment == null) {
            serverListFragment = new ServerListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.server_list_container, serverListFragment).commitNow();
        }
        findViewById(R.id.random_connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverListFragment.connectRandomServer();
            }
        });
        findViewById(R.id.app_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConnectActivity.this, AppListActivity.class));
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter(OpenVPNService.ACTION_STATE));
        showState(vpnPrefs.getConnectionState(), vpnPrefs.getConnectionWithServer());
        provision();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    public void connectServer(String serverName, int attempt) {
        showState(ConnectionState.CONNECTING, serverName);
    }

    public void updateConnection(boolean connected) {
        ConnectionState state = connected ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED;
        vpnPrefs.setConnectionState(state);
        showState(state, vpnPrefs.getConnectionWithServer());
        serverListFragment.reloadList();
    }

    private void showState(ConnectionState state, String serverName) {
        statusText.setText(state == ConnectionState.NOT_CONNECTED ? getString(R.string.not_connected)
                : getString(state == ConnectionState.CONNECTED ? R.string.connected_to : R.string.connecting_to, serverName));
    }

    /**
     * Sends the provisioning request off the UI thread, stores the reply and reloads the list. An
     * unreachable server leaves the stored list as it was.
     */
    private void provision() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String domain = vpnPrefs.getDomainName().split(";")[0];
        final String host = settings.getString(PREF_PROVISION_HOST, domain.isEmpty() ? "app.service.example" : domain);
        final int port = settings.getInt(PREF_PROVISION_PORT, 20000);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] request = ProvisionManager.buildRequest(context, RequestType.PROV, lineNumber(),
                            "", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                    socket.setSoTimeout(10000);
                    socket.connect(InetAddress.getByName(host), port);
                    socket.send(new DatagramPacket(request, request.length));
                    DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
                    socket.receive(reply);
                    ProvisionManager.handleProvisionResponse(context, Arrays.copyOf(reply.getData(), reply.getLength()));
                    serverListFragment.reloadList();
                } catch (Exception e) {
                    AppLog.logger.debug("ConnectActivity", "Provisioning failed: " + e);
                }
            }
        }).start();
    }

    private String lineNumber() {
        try {
            String number = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }
}
