package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmeza.NewDashboard.ConnectActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The VPN side's stored state. Validity counts as expired until a provisioning reply says
 * otherwise.
 */
public class VpnPrefs {

    private final SharedPreferences prefs;

    public VpnPrefs(Context context) {
        prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    public boolean isValidityExpired() {
        return prefs.getBoolean("validityExpired", true);
    }

    public void setValidityExpired(boolean expired) {
        prefs.edit().putBoolean("validityExpired", expired).apply();
    }

    public boolean isInvalidPassword() {
        return prefs.getBoolean("invalidPassword", false);
    }

    public void setDeactivationTimeStamp(long timeStamp) {
        prefs.edit().putLong("deactivationTimeStamp", timeStamp).apply();
    }

    public void setDeactivationTime(String time) {
        prefs.edit().putString("deactivationTime", time).apply();
    }

    public void setMaxFailedReAttempt(int attempts) {
        prefs.edit().putInt("maxFailedReAttempt", attempts).apply();
    }

    public void setKeepAlive(int seconds) {
        prefs.edit().putInt("keepAlive", seconds).apply();
    }

    /**
     * Domain names separated by ';', the first one tried first.
     */
    public String getDomainName() {
        return prefs.getString("domainName", "");
    }

    public void setDomainName(String domainNames) {
        prefs.edit().putString("domainName", domainNames).apply();
    }

    public String getConnectionWithServer() {
        return prefs.getString("connectionWithServer", "");
    }

    public void setConnectionWithServer(String serverName) {
        prefs.edit().putString("connectionWithServer", serverName).apply();
    }

    public ConnectActivity.ConnectionState getConnectionState() {
        return ConnectActivity.ConnectionState.valueOf(
                prefs.getString("connectionState", ConnectActivity.ConnectionState.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.ConnectionState state) {
        prefs.edit().putString("connectionState", state.name()).apply();
    }

    /**
     * Package names of the apps chosen to go through the VPN; never null.
     */
    public Set<String> getSelectedApps() {
        return new HashSet<>(prefs.getStringSet("selectedApps", new HashSet<String>()));
    }

    public void setSelectedApp(String packageName, boolean selected) {
        Set<String> apps = getSelectedApps();
        if (selected) {
            apps.add(packageName);
        } else {
            apps.remove(packageName);
        }
        prefs.edit().putStringSet("selectedApps", apps).apply();
    }
}
