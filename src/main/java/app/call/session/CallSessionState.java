package app.call.session;

/**
 * The dialer's call session: null until MainActivity opens one; in mode 2 the dial pad asks rates.
 */
public class CallSessionState {
    public static Object currentSession = null;
    public static int sessionMode = 0;
}
