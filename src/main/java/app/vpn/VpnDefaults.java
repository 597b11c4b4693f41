package app.vpn;

/**
 * Values sent with each provisioning request.
 */
public class VpnDefaults {
    public static int lastError = 0;
    public static int retryCount = 0;
    public static String status = "";
    public static int sessionType = 0;
}
