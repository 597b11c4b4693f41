package fenmeza.hu.blint.ssldroid;

public class ProxyState {
    /**
     * Whether the next packet through the proxy is the first one.
     */
    public static boolean isFirstPacket = true;
}
