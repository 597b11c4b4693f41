package fenmeza.hu.blint.ssldroid;

public class g_2 {
    /**
     * Whether the next packet through the proxy is the first one.
     */
    public static boolean q = true;
}
