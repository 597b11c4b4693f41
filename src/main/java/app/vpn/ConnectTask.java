package app.vpn;

/**
 * How a connection is chosen.
 */
public class ConnectTask {
    public enum ConnectMode { SELECTED_SERVER }
}
