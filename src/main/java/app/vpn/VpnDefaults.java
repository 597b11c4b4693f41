package app.vpn;

/**
 * Values sent with each provisioning request, and the app's version code read while building it.
 */
public class VpnDefaults {
    public static int packageVersionCode = 0;
    public static int ipAddressType = 0;
    public static String networkType = "";
    public static int versionCode = 0;
}
