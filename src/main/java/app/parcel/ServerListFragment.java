/*
 * Shows the provisioned servers in a swipe-to-refresh list and connects the device to a chosen one
 * through a local SslTunnel and a VPN profile. loadServers reads the servers, filters them if
 * required and rebuilds the adapter. Tapping a row toggles its selection, and the row's connect
 * button calls connectServer. connectServer first tears down any earlier session with disconnect,
 * then runs a background task: connectTunnel starts the SslTunnel, configureVpn builds a config
 * text, parseProfile saves it as a profile and startVpnProfile launches it. The bound
 * OpenVPNService lets stopVpn halt the running VPN, and VpnPrefs holds the connection state and
 * server name that rows read when they draw.
 */
package app.parcel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ConfigBuilder;
import app.provision.ProvisionManager;
import app.provision.ProvisionResult;
import app.provision.ServerDetails;
import app.vpn.ConnectTask;
import app.vpn.VpnPrefs;

import shared.vpn.profile.VpnProfile;

import com.fenmeza.NewDashboard.ConnectActivity;
import com.fenmeza.Tunnel.LaunchVPN;
import com.fenmeza.Tunnel.TunnelConfig;
import com.fenmeza.Tunnel.TunnelSettings;
import com.pritelor.TpSmartSocial.R;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import util.logging.AppLog;

import fenmeza.hu.blint.ssldroid.SslTunnel;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * The fragment is its own pull-to-refresh listener. Its fields hold list and selection state that
 * the adapter, the click handlers and the worker task all share.
 */
public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String tag = ServerListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    ArrayList<ServerDetails> serverList = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private ServerListAdapter adapter;
    /**
     * Adapter index of the row last tapped; -1 means no row is selected. A row shows its buttons
     * only while its index equals this value and its item is active.
     */
    public int selectedPosition = -1;
    /**
     * An earlier selected index whose active flag is cleared on a later tap, or -1 when none is
     * tracked.
     */
    public int previousPosition = -1;
    private TextView noServerText;
    private Random random;
    /**
     * Set and cleared only by serviceConnection, so it stays null until the bind completes. In
     * that window stopVpn's call on it throws and its catch absorbs the exception.
     */
    protected OpenVPNService vpnService;
    boolean serviceBound;

    /**
     * Written by the worker thread in connectTunnel and read on the UI thread by disconnect and
     * onDestroy, hence volatile.
     */
    volatile SslTunnel tunnel;

    VpnPrefs sessionManager;
    /**
     * Holds the latest connect task. It is not cleared when the task finishes, so disconnect can
     * cancel it and startVpnProfile can read isCancelled on it.
     */
    volatile AsyncTask<Object, Integer, Integer> connectTask = null;

    /**
     * Receives the service instance from OpenVPNService's local binder, so the fragment can call
     * into that service directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            vpnService = null;
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not already running, so vpnService becomes
        // available without a separate start call.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        sessionManager = new VpnPrefs(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logger.debug(tag, "onDestroy: ");
        // The VPN and the tunnel are stopped before unbinding, while vpnService may still be set.
        stopVpn();
        if (tunnel != null)
            tunnel.stop();
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
            // Nulling the connection makes a second pass through onDestroy skip the unbind.
            serviceConnection = null;
        }
    }

    @Override
    public void onRefresh() {
        loadServers();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        noServerText = view.findViewById(R.id.no_server_text);
        // This reflects whatever list is already held. loadServers, called below, sets this
        // visibility again once the new list is known.
        noServerText.setVisibility(serverList.size() > 0 ? View.GONE : View.VISIBLE);
        AppLog.logger.debug("ServerList", "On view created");
        // bindViews must run before loadServers, because loadServers uses recyclerView and
        // swipeRefresh.
        bindViews(view);
        loadServers();
    }

    private void bindViews(View view){
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.list_view_server_list);
        swipeRefresh.setOnRefreshListener(this);
        // The spinner starts off. loadServers turns it off again after each pull-to-refresh
        // reload.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Binds ServerDetails rows. loadServers passes in the same list object it stores in
     * serverList, so serverList.get(position) in the click handlers refers to the item this
     * adapter shows.
     */
    public class ServerListAdapter extends RecyclerView.Adapter<ServerViewHolder>{
        private ArrayList<ServerDetails> items =  new ArrayList<>();
        public ServerListAdapter(Context context, ArrayList<ServerDetails> items) {
            this.items = items;
        }

        private void bindItem(ServerViewHolder holder, ServerDetails serverDetails, int position){
            holder.getNameText().setText(serverDetails.getName());
            holder.getPositionText().setText(Integer.toString(position));
            holder.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The connect button is hidden at once, before the validity checks, whether or
                    // not a connection is started.
                    hideView(holder.connectButton);
                    // A connection starts only when the saved validity has not expired and the
                    // password is not flagged invalid. Otherwise the toast names the flag that is
                    // set, checking expiry first.
                    if(!sessionManager.isValidityExpired() && !sessionManager.isInvalidPassword()){
                        connectServer(serverList.get(position));
                    }else{
                        String message;
                        if(sessionManager.isValidityExpired())
                            message = "Your validity expired";
                        else if(sessionManager.isInvalidPassword())
                            message = "Password has changed,please logout and login again with changed password";
                        else message = "Reattempt exceeded specified number";
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false leaves the saved state at NOT_CONNECTED; the hosting activity
                    // is then told the connection is off.
                    disconnect(false);
                    ((ConnectActivity)getActivity()).updateConnection(false);
                }
            });
            holder.clickableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Worked example from -1/-1: tapping row 2 sets both indexes to 2 and
                    // activates it. Tapping row 5 then keeps previousPosition at 2 and selects 5.
                    // Tapping row 7 next deactivates row 2, moves previousPosition to 5 and
                    // selects 7.
                    if (previousPosition == -1) {
                        previousPosition = position;
                    }else if (previousPosition != selectedPosition) {
                        serverList.get(previousPosition).setActive(false);
                        previousPosition = selectedPosition;
                    }
                    selectedPosition = position;
                    ServerDetails item = serverList.get(selectedPosition);
                    // Tapping the selected row again flips its active flag, so a second tap on row
                    // 7 deactivates it and hides its buttons.
                    if (item != null && item.active) {
                        item.setActive(false);
                    } else if (item != null) {
                        item.setActive(true);
                    }
                    // The full redraw lets every row re-run bindItem, so highlight and button
                    // visibility follow the new indexes.
                    ServerListFragment.this.adapter.notifyDataSetChanged();
                }
            });
            // A row is drawn as connected only when the saved server name matches its name,
            // ignoring case, and the saved state is CONNECTED.
            if (sessionManager.getConnectionWithServer().equalsIgnoreCase(holder.getNameText().getText().toString())
                    && sessionManager.getConnectionState() == ConnectActivity.ConnectionState.CONNECTED) {
                holder.getConnectedText().setVisibility(View.VISIBLE);
                holder.sideLine.setBackgroundColor(getResources().getColor(R.color.madeena_yellow_color));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.madeena_edit_text_background_color));
            } else {
                holder.sideLine.setBackgroundColor(getResources().getColor(R.color.white));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.white));
                holder.getConnectedText().setVisibility(View.GONE);
            }

            // Only the selected, active row shows a button. It shows disconnect if the saved
            // server name matches this row, even while still connecting, and connect otherwise.
            if (position == selectedPosition && serverDetails.active) {
                if(sessionManager.getConnectionWithServer().equalsIgnoreCase(holder.getNameText().getText().toString())) {
                    hideView(holder.connectButton);
                    showView(holder.disconnectButton);
                }
                else{
                    hideView(holder.disconnectButton);
                    showView(holder.connectButton);
                }
            } else {
                hideView(holder.disconnectButton);
                hideView(holder.connectButton);
            }
        }

        @Override
        public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.server_list_item, parent, false);
            return new ServerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ServerViewHolder holder, int position) {
            ServerDetails serverDetails = items.get(position);
            bindItem(holder, serverDetails, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }
    }

    public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameText,connectedText;
        private TextView positionText;
        private ImageView connectButton, disconnectButton;
        private RelativeLayout clickableRow, rowContent;
        private LinearLayout sideLine;

        public ServerViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_server_name);
            positionText =  itemView.findViewById(R.id.position_text);
            connectButton = itemView.findViewById(R.id.connect_button);
            disconnectButton = itemView.findViewById(R.id.disconnect_button);
            clickableRow = itemView.findViewById(R.id.clickable_row);
            connectedText = itemView.findViewById(R.id.connected_text);
            sideLine = itemView.findViewById(R.id.clicked_row_side_line);
            rowContent = itemView.findViewById(R.id.row_content);
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getNameText() {
            return nameText;
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Turns config text into a saved VPN profile under the fixed default name. It limits the
     * profile to the apps stored in VpnPrefs and persists both the profile and the profile list.
     * Any parse or save exception yields null, and the caller then stops.
     */
    private VpnProfile parseProfile(byte[] configBytes, Context mContext) {
        ConfigParser config = new ConfigParser();
        try {
            config.parseConfig(new InputStreamReader(new ByteArrayInputStream(configBytes)));
            VpnProfile profile = config.convertProfile();
            ProfileManager profileManager = ProfileManager.getInstance(mContext);
            profile.name = TunnelSettings.DEFAULT_PROFILE_NAME;
            profile.allowedApps= new HashSet<String>(sessionManager.getSelectedApps());
            profileManager.addProfile(profile);
            profileManager.saveProfile(mContext, profile);
            profileManager.saveProfileList(mContext);
            Log.e("ServerListFragment","Assigning app set");
            return profile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fallback used when the built config text is empty: it relaunches a profile already saved
     * under the default name, and does nothing if none exists.
     */
    private void launchVpnProfile(Context mContext) {
        VpnProfile profile = ProfileManager.getInstance(mContext).getProfileByName(TunnelSettings.DEFAULT_PROFILE_NAME);
        if (profile == null) return;
        Intent intent = new Intent(mContext, LaunchVPN.class);
        // LaunchVPN receives the profile's UUID as a string extra under this key; startVpnProfile
        // uses the same key and action.
        intent.putExtra("com.example.vpnapp.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction("android.intent.action.MAIN");
        mContext.startActivity(intent);
    }

    /**
     * The three branches differ only in protocol, target and netmask. Each one then either saves
     * and starts the new profile, or falls back to the saved one when the built text is null or
     * blank. Any exception thrown here is printed, and no VPN is started.
     */
    private void configureVpn(ParcelableRecord serverDetail, TunnelConfig config,Context ctx,String certificate){
        AppLog.logger.debug( "[TUNNEL] :: VPN Configure");
        try {
            String configText = "";
            // The branch depends on serverDetail.protocol. Protocols 6 and 5 build a config that
            // targets serverDetail.host on port serverDetail.port, over tcp and udp respectively.
            // Any other protocol targets 127.0.0.1.
            if(serverDetail.protocol==6) {
                ConfigBuilder vpnConfig = new ConfigBuilder();
                vpnConfig.setMode("client");
                vpnConfig.setProto("tcp");
                vpnConfig.setPort(serverDetail.port);
                vpnConfig.setCipher("AES-256-CBC");
                vpnConfig.setCompression(true);
                vpnConfig.setPersist(true);
                vpnConfig.setVerbosity(3);
                vpnConfig.setHost(serverDetail.host);
                vpnConfig.setNetmask("255.255.255.0");
                // The identity passed is the remote host that connectTunnel copied from
                // serverDetail.host.
                vpnConfig.setIdentity(config.getRemoteHost());
                vpnConfig.setCipher("AES-128-CBC");
                vpnConfig.setCompression(false);
                vpnConfig.setPersist(false);
                configText = vpnConfig.build(ctx,certificate);
                AppLog.logger.info("HomeActivity","ng == "+configText);
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile profile = parseProfile(configText.getBytes(), ctx);
                    if (profile == null) return;
                    startVpnProfile(profile, ctx);
                } else {
                    launchVpnProfile(ctx);
                }
            }else if(serverDetail.protocol == 5){
                ConfigBuilder vpnConfig = new ConfigBuilder();
                vpnConfig.setMode("client");
                vpnConfig.setProto("udp");
                vpnConfig.setPort(serverDetail.port);
                vpnConfig.setCipher("AES-256-CBC");
                vpnConfig.setCompression(true);
                vpnConfig.setPersist(true);
                vpnConfig.setVerbosity(3);
                vpnConfig.setNetmask("255.255.255.0");
                vpnConfig.setHost(serverDetail.host);
                vpnConfig.setIdentity(config.getRemoteHost());
                vpnConfig.setCipher("AES-128-CBC");
                vpnConfig.setCompression(false);
                vpnConfig.setPersist(false);
                configText = vpnConfig.build(ctx,certificate);
                AppLog.logger.info("HomeActivity","ng =="+configText);
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile profile = parseProfile(configText.getBytes(), ctx);
                    if (profile == null) return;
                    startVpnProfile(profile, ctx);

                } else {
                    launchVpnProfile(ctx);
                }
            }else {
                ConfigBuilder vpnConfig = new ConfigBuilder();
                vpnConfig.setMode("client");
                vpnConfig.setProto("tcp");
                // The port is set a second time below from config.getPort(). That value is 1195
                // from connectTunnel, the same port handed to the SslTunnel constructor.
                vpnConfig.setPort(1195);
                vpnConfig.setCipher("AES-256-CBC");
                vpnConfig.setNetmask("255.255.255.255");
                vpnConfig.setCompression(true);
                vpnConfig.setPersist(true);
                vpnConfig.setVerbosity(3);
                // The host is the loopback address, so this profile connects to a local port
                // instead of the server itself, with a single-host netmask.
                vpnConfig.setHost("127.0.0.1");
                vpnConfig.setPort(config.getPort());
                vpnConfig.setIdentity(config.getRemoteHost());
                vpnConfig.setCipher("AES-128-CBC");
                vpnConfig.setCompression(false);
                vpnConfig.setPersist(false);
                configText = vpnConfig.build(ctx,certificate);
                AppLog.logger.info("HomeActivity","ng =="+configText);
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile profile = parseProfile(configText.getBytes(), ctx);
                    if (profile == null) return;
                    startVpnProfile(profile, ctx);
                } else {
                    launchVpnProfile(ctx);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With no stored task, this creates an AsyncTask and runs connectTunnel on its worker thread.
     * With a stored task, it cancels that task with interruption, clears the field and calls
     * itself once, which then takes the first branch.
     */
    private void startConnectTask(final ParcelableRecord serverDetail, final Context ctx, ConnectTask.ConnectMode mode){
        if (connectTask == null) {
            connectTask = new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Object[] params) {
                    AppLog.logger.info("WorkerAsynk", "Thread Start Running");
                    ServerListFragment.this.connectTunnel(serverDetail,ctx,mode);
                    // The result is unused; the task only exists to keep network and tunnel work
                    // off the UI thread.
                    return null;
                }
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask","Oncancelled ==");
                }
                @Override
                protected void onCancelled(Integer result) {
                    super.onCancelled(result);
                }
            }.execute();
        } else {
            connectTask.cancel(true);
            AppLog.logger.info("WorkerAsynk", "Thread isCancelled==" + connectTask.isCancelled());
            connectTask = null;
            startConnectTask(serverDetail, ctx, mode);
        }
    }

    /**
     * Clears the active flags of both tracked rows and redraws the list. It needs an adapter, so
     * it is only usable after loadServers has run.
     */
    public void resetSelection(){
        if(previousPosition != -1)
            serverList.get(previousPosition).setActive(false);
        if(selectedPosition != -1)
            serverList.get(selectedPosition).setActive(false);
        previousPosition = selectedPosition = -1;
        adapter.notifyDataSetChanged();
    }

    public void showView(View view){
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters. disconnect(true) first cancels the old task, stops the VPN and tunnel,
     * and leaves the state at CONNECTING. The server name saved next is what bindItem compares to
     * mark the connected row. Only then does the new task start.
     */
    public void connectServer(ServerDetails serverDetails){
        disconnect(true);
        sessionManager.setConnectionWithServer(serverDetails.getName());
        // The record copies ip, port, protocol, SNI list and certificate. These reach
        // connectTunnel and configureVpn as host, port, protocol, snis and certificate.
        ParcelableRecord r = new ParcelableRecord(serverDetails.getIp(),serverDetails.getPort(),serverDetails.getProtocol(),serverDetails.getSnis(),serverDetails.getCertificate());
        startConnectTask(r,getActivity(), ConnectTask.ConnectMode.SELECTED_SERVER);
        // The state is set to CONNECTING again after the task starts, and the hosting activity is
        // handed the server name and 0.
        sessionManager.setConnectionState(ConnectActivity.ConnectionState.CONNECTING);
        ((ConnectActivity)getActivity()).connectServer(serverDetails.getName(),0);
    }

    /**
     * Runs on the connect task's worker thread. Only SELECTED_SERVER mode does anything; any other
     * mode returns without starting a tunnel or a VPN.
     */
    public void connectTunnel(ParcelableRecord serverDetail, Context ctx, ConnectTask.ConnectMode mode){
        if(mode == ConnectTask.ConnectMode.SELECTED_SERVER) {
            TunnelConfig config = new TunnelConfig();
            config.setLocalAddress("0.0.0.0");
            config.setPort(1195);
            config.setMode(1);
            config.setTimeout(20000);
            config.setRemoteHost(serverDetail.host);
            config.setRemotePort(serverDetail.port);
            // serverDetail.snis must hold at least one element; its first element becomes the
            // tunnel server.
            config.setSni(serverDetail.snis.get(0));
            // Any earlier tunnel is stopped before the field is replaced, so only one SslTunnel is
            // referenced at a time.
            if (tunnel != null) {
                AppLog.logger.debug("[TUNNEL] :: Stopping previous tunnel...");
                tunnel.stop();
            }
            AppLog.logger.debug("[TUNNEL] :: About to start tunnel...");
            AppLog.logger.debug("[TUNNEL] : " + config.getRemoteHost());
            AppLog.logger.debug("[TUNNEL] : " + config.getSni());
            AppLog.logger.debug("[TUNNEL] : " + config.getRemotePort());
            this.tunnel = new SslTunnel("testVpn", config.getPort(), config.getRemoteHost(), config.getSni(), "", "", config.getRemotePort(), ctx);
            try {
                tunnel.start();
            }catch (Exception e){
                // A failed tunnel start is only logged; configureVpn below still runs.
                AppLog.logger.info("HomeActivity","Exception ===" +Log.getStackTraceString(e));
            }
            // The certificate becomes the config's <ca> block.
            configureVpn(serverDetail, config,ctx,serverDetail.certificate);
        }
    }

    public void startVpnProfile(VpnProfile profile, Context con) {
        // A disconnect while the connect task ran cancelled it: its tunnel goes and no VPN is
        // launched.
        if (connectTask != null && connectTask.isCancelled()) {
            // The tunnel was created earlier in connectTunnel on the same task, so it is non-null
            // whenever this branch is reached through configureVpn.
            tunnel.stop();
            return;
        }
        Intent intent = new Intent(con, LaunchVPN.class);
        intent.putExtra("com.example.vpnapp.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction("android.intent.action.MAIN");
        con.startActivity(intent);
    }

    /**
     * Used both for a user disconnect and at the start of connectServer. It cancels the stored
     * task, which makes a running startVpnProfile skip the launch. It also clears the row
     * selection, resets the saved state and server name, redraws, stops the VPN and stops the
     * tunnel.
     */
    public void disconnect(boolean connecting){
        if(connectTask != null) {
            connectTask.cancel(true);
        }
        if(previousPosition != -1)
            serverList.get(previousPosition).setActive(false);
        if(selectedPosition != -1)
            serverList.get(selectedPosition).setActive(false);
        previousPosition = selectedPosition = -1;
        sessionManager.setConnectionState(ConnectActivity.ConnectionState.NOT_CONNECTED);
        sessionManager.setConnectionWithServer("");
        selectedPosition = -1;
        adapter.notifyDataSetChanged();
        stopVpn();
        if(tunnel !=null)
            tunnel.stop();
        // The state passes through NOT_CONNECTED to CONNECTING when a new connection follows, so
        // rows drawn in between show no connected server.
        if(connecting)
            sessionManager.setConnectionState(ConnectActivity.ConnectionState.CONNECTING);
    }

    private void stopVpn() {
        AppLog.logger.debug("HomeFragment", "Stopping Vpn");
        try{
            // The saved profile is marked disconnected before the service is asked to stop. If
            // vpnService is still null, the next line throws, and the catch absorbs that
            // exception.
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (vpnService.getManagement() != null) {
                // A null management interface means the service has nothing to stop, so the call
                // is skipped.
                vpnService.getManagement().stopVPN(false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void reloadList(){
        Log.e("ServerList","Setting recycle view");
        // loadServers runs inline here, because runOnUiThread runs the action at once when called
        // from the UI thread. The notify that follows then applies to the adapter that loadServers
        // just created.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadServers();
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void hideView(View view){
        view.setVisibility(View.INVISIBLE);
    }

    public void loadServers(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list and the adapter are replaced in one UI-thread step. A null provision
                // result keeps the old list and selection, but the adapter is still rebuilt from
                // it.
                ProvisionResult provisionResult = ProvisionManager.loadServerConfig(getContext());
                if (provisionResult != null) {
                    AppLog.logger.debug("ServerList", "ServerConfig not null");
                    // With the filter flag set to 1, any server whose upper-cased name contains
                    // SOCIAL is dropped; for example, Social-DE is removed and Berlin-1 is kept.
                    if (ConnectActivity.SOCIAL_FILTER == 1) {
                        ArrayList<ServerDetails> tempDetails = new ArrayList<>();
                        for (int i = 0; i < provisionResult.servers.size(); i++) {
                            if (!provisionResult.servers.get(i).getName().toUpperCase().contains("SOCIAL")) {
                                tempDetails.add(provisionResult.servers.get(i));
                            }
                        }
                        serverList = tempDetails;
                    } else {
                        serverList = provisionResult.servers;
                    }
                    // The new list's rows are all inactive, so no old index stays selected.
                    previousPosition = selectedPosition = -1;
                    AppLog.logger.debug("ServerList", "Server Detail size ==" + serverList.size());
                }
                // A new adapter and layout manager are created on every load, which also discards
                // scroll position and any row animations in progress.
                adapter = new ServerListAdapter(getActivity(), serverList);
                layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(adapter);
                noServerText.setVisibility(serverList.size() > 0 ? View.GONE : View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    public void connectRandomServer(){
        if(serverList.size() > 0){
            random = new Random();
            // nextInt(size) picks an index from 0 to size - 1, so with 4 servers it picks 0 to 3.
            // Unlike the row's connect button, this path applies no validity or password check.
            int position = random.nextInt(serverList.size());
            connectServer(serverList.get(position));
        }else{
            Toast.makeText(getActivity(),"Server list is empty",Toast.LENGTH_LONG).show();
        }
    }
}
