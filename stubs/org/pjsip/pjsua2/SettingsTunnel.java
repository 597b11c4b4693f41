/*
 * Stand-in for the native call engine (not rebuilt): a placed call rings for RING_MILLIS, then
 * the ringing ends by itself.
 */
package org.pjsip.pjsua2;

public class SettingsTunnel {
    private static final long RING_MILLIS = 8000;
    private static volatile long ringingSince = -1;

    public static void makeCall(String number) {
        ringingSince = System.currentTimeMillis();
    }

    /**
     * 1 while the placed call rings, else 0.
     */
    public static int playRBT() {
        return ringingSince >= 0 && System.currentTimeMillis() - ringingSince < RING_MILLIS ? 1 : 0;
    }
}
