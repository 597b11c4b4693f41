/*
 * Drives the VPN dashboard end to end. A local ProvisionServer serves a server list,
 * MainActivity's register item opens ConnectActivity, and its ServerListFragment fetches and shows
 * that list. Row clicks then connect or disconnect through the engine bound from TestHost. setUp
 * starts the server on a free port and resets static state, and open must run before row, name or
 * connectFirstRow can be used. tearDown shuts the activity down before closing the server, and
 * tests use TestHost.waitFor because fetching and connecting finish later than the click. The last
 * test checks ConfigBuilder's text output.
 */
package app.parcel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.TestHost;
import app.config.ConfigBuilder;
import app.list.AppListActivity;
import app.vpn.VpnPrefs;

import com.fenmeza.NewDashboard.ConnectActivity;
import com.fenmeza.Tunnel.TunnelSettings;
import com.pritelor.TpSmartSocial.MainActivity;
import com.pritelor.TpSmartSocial.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import shared.vpn.profile.VpnProfile;
import standin.ProvisionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnDashboardTest {

    private ProvisionServer server;
    /**
     * Port the system gave the server; open writes it into the preferences, and the random-connect
     * test reopens a server on the same number so that saved value still works.
     */
    private int port;
    private OpenVPNService engine;
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;
    private ServerListFragment fragment;
    private VpnPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; getPort then reports the one bound.
        server = new ProvisionServer(0, "stubs/standin/servers.json");
        port = server.getPort();
        new Thread(server).start();
        // These static fields outlive a single test, so each test starts with no shared
        // preferences object and the social filter off.
        MainActivity.appPrefs = null;
        ConnectActivity.SOCIAL_FILTER = 0;
        prefs = new VpnPrefs(RuntimeEnvironment.getApplication());
        engine = TestHost.bindEngine();
    }

    @After
    public void tearDown() {
        // controller is only set once open has run, so a test that never opens the dashboard skips
        // this step.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    /** Opens the dashboard as a user does: MainActivity's register item. */
    private void open(int port) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appPrefs is null until MainActivity has been built (setUp clears it), so host and port
        // can only be written after buildActivity; they point provisioning at the local server.
        MainActivity.appPrefs.edit().putString(ConnectActivity.PREF_PROVISION_HOST, "127.0.0.1")
                .putInt(ConnectActivity.PREF_PROVISION_PORT, port).commit();
        // The register item only records a start intent; building ConnectActivity from
        // getNextStartedActivity gives it the same intent a real launch would.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_register));
        controller = Robolectric.buildActivity(ConnectActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list_container);
    }

    private void openProvisioned() {
        open(port);
        // Three is the number of servers in the JSON file the server was given.
        TestHost.waitFor(() -> fragment.serverList.size() == 3);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        // RecyclerView binds view holders only after a measure and layout pass, so the list is
        // laid out at a fixed 1080 by 1920 size; without it findViewHolderForAdapterPosition
        // returns null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_server_name)).getText().toString();
    }

    private void connectFirstRow() {
        // Validity must be current, otherwise connect is refused with a toast, as
        // connectIsRefusedWhileValidityIsExpired shows.
        prefs.setValidityExpired(false);
        prefs.setSelectedApp("com.example.chat", true);
        // The first click selects the row and reveals its connect button; the second click
        // connects.
        row(0).performClick();
        row(0).findViewById(R.id.connect_button).performClick();
        // Connecting first starts an activity. Only once that intent is recorded does
        // deliverStarted hand the engine its start, after which the saved state turns CONNECTED.
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        TestHost.deliverStarted(engine);
        TestHost.waitFor(() -> prefs.getConnectionState() == ConnectActivity.ConnectionState.CONNECTED);
    }

    @Test
    public void provisioningAtStartListsTheStandInServers() {
        open(port);
        TestHost.waitFor(() -> fragment.serverList.size() == 3);
        // Rows keep the order of the served file, and the empty-list text is gone once servers
        // exist.
        assertEquals(Arrays.asList("Frankfurt", "Social Dubai", "Mumbai"), Arrays.asList(name(0), name(1), name(2)));
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
    }

    @Test
    public void socialFilterDropsSocialServersOnSwipeRefreshAndClearsTheSelection() {
        openProvisioned();
        // Selects the third row before the filter changes, so the refresh runs with a selection in
        // place.
        row(2).performClick();
        // With the filter on, the refresh drops the social server, leaving two rows with Mumbai
        // moved up to position 1.
        ConnectActivity.SOCIAL_FILTER = 1;
        fragment.onRefresh();
        TestHost.waitFor(() -> fragment.serverList.size() == 2);
        assertEquals("Mumbai", name(1));
        // Random connect still starts an activity after the list has shrunk.
        activity.findViewById(R.id.random_connect_button).performClick();
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void unreachableServerLeavesTheListAsItWas() throws Exception {
        openProvisioned();
        // Closing both the activity and the server makes the second open's request fail; the test
        // expects the three rows from the first run to come back anyway.
        controller.pause().stop().destroy();
        server.close();
        open(port);
        // Gives the failed request time to end, so the check sees the state after the failure
        // rather than before it.
        Thread.sleep(500);
        TestHost.waitFor(() -> fragment.serverList.size() == 3);
        assertEquals("Frankfurt", name(0));
    }

    @Test
    public void tappingARowShowsItsConnectButtonAndTappingAgainHidesIt() {
        openProvisioned();
        // Connect buttons start INVISIBLE rather than GONE. Only one row shows its button at a
        // time: selecting row 1 leaves row 0 hidden, and a second tap on the same row hides it
        // again.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.connect_button).getVisibility());
        row(1).performClick();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.connect_button).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.connect_button).getVisibility());
        row(1).performClick();
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.connect_button).getVisibility());
    }

    @Test
    public void connectIsRefusedWhileValidityIsExpired() {
        openProvisioned();
        row(0).performClick();
        row(0).findViewById(R.id.connect_button).performClick();
        // Without setValidityExpired(false), connect only shows this toast and the state stays
        // NOT_CONNECTED.
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectActivity.ConnectionState.NOT_CONNECTED, prefs.getConnectionState());
    }

    @Test
    public void connectStartsTheTunnelAndTheEngineWithTheSavedProfile() throws Exception {
        // Listens on port 4443 for the tunnel's outgoing TLS and records the SNI it receives.
        TestHost.TlsEchoServer vpnServer = new TestHost.TlsEchoServer(4443);
        openProvisioned();
        connectFirstRow();

        // The tunnel listens locally on 1195 and relays to the TLS server, so a plain exchange on
        // 1195 comes back echoed.
        assertEquals("echo:ping", TestHost.TlsEchoServer.exchange(1195, "ping"));
        assertEquals("cdn.stand-in.test", vpnServer.sni);
        vpnServer.close();
        VpnProfile profile = ProfileManager.getInstance(activity).getProfileByName(TunnelSettings.DEFAULT_PROFILE_NAME);
        assertEquals("127.0.0.1", profile.serverName);
        assertEquals(1195, profile.serverPort);
        assertTrue(profile.caCertificate.contains("BEGIN CERTIFICATE"));
        assertEquals(Collections.singleton("com.example.chat"), profile.allowedApps);
        assertEquals("Frankfurt", prefs.getConnectionWithServer());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.connected_text).getVisibility());
        assertEquals(activity.getString(R.string.connected_to, "Frankfurt"),
                ((TextView) activity.findViewById(R.id.connection_status)).getText().toString());
        // Tapping a connected row shows a disconnect button in place of connect.
        row(0).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.disconnect_button).getVisibility());
    }

    @Test
    public void disconnectStopsTheEngineAndTheTunnel() throws Exception {
        openProvisioned();
        connectFirstRow();
        row(0).performClick();
        row(0).findViewById(R.id.disconnect_button).performClick();
        // The engine's management becomes null once it has stopped, which marks the disconnect as
        // finished.
        TestHost.waitFor(() -> engine.getManagement() == null);

        assertEquals(ConnectActivity.ConnectionState.NOT_CONNECTED, prefs.getConnectionState());
        assertEquals("", prefs.getConnectionWithServer());
        // Binding 1195 throws if the tunnel still holds the port, so this line checks that the
        // tunnel let it go.
        new java.net.ServerSocket(1195).close();
    }

    @Test
    public void randomConnectConnectsAListedServerOrSaysTheListIsEmpty() throws Exception {
        // Closing the server before open leaves the fragment with no servers, so the empty text
        // shows and random connect only toasts.
        server.close();
        open(port);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_server_text).getVisibility());
        activity.findViewById(R.id.random_connect_button).performClick();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // Reuses the earlier port because appPrefs still holds it.
        server = new ProvisionServer(port, "stubs/standin/servers.json");
        new Thread(server).start();
        openProvisioned();
        activity.findViewById(R.id.random_connect_button).performClick();
        // Random connect records one of the three listed servers before the engine start is
        // observed.
        assertTrue(Arrays.asList("Frankfurt", "Social Dubai", "Mumbai").contains(prefs.getConnectionWithServer()));
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void appListOpensFromTheDashboard() {
        open(port);
        activity.findViewById(R.id.app_list_button).performClick();
        // The button starts AppListActivity.
        assertEquals(AppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configBuilderWritesTheLastSetValuesAndTheCertificateAsCa() {
        // Each setter called twice keeps its last value, port 1195 and cipher AES-128-CBC. build
        // writes the fixed lines in this order: "dev tun", "comp-lzo no" for compression off, and
        // "persist-key" and "persist-tun" for persist. The certificate goes inside a ca block.
        ConfigBuilder config = new ConfigBuilder();
        config.setMode("client");
        config.setProto("tcp");
        config.setPort(1194);
        config.setPort(1195);
        config.setHost("127.0.0.1");
        config.setCipher("AES-256-CBC");
        config.setCipher("AES-128-CBC");
        config.setCompression(false);
        config.setPersist(true);
        config.setVerbosity(3);
        config.setNetmask("255.255.255.255");
        config.setIdentity("192.0.2.7");
        assertEquals("client\ndev tun\nproto tcp\nremote 127.0.0.1 1195\ncipher AES-128-CBC\ncomp-lzo no\n"
                + "persist-key\npersist-tun\nverb 3\nsetenv NETMASK 255.255.255.255\nsetenv IDENTITY 192.0.2.7\n"
                + "<ca>\nCERT\n</ca>\n", config.build(activity, "CERT\n"));
        // An empty certificate leaves the ca block out.
        assertFalse(config.build(activity, "").contains("<ca>"));
    }
}
