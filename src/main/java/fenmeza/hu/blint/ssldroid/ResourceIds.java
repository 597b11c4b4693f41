/*
 * Holds sixteen named int constants whose names run alphabetically while their values ascend, from
 * addtunnel 2131296307 up to tunnel_apply_button 2131296742.
 */
package fenmeza.hu.blint.ssldroid;

/**
 * Being static final, each value is copied into the classes that read it, so a changed number
 * reaches a caller only once that caller is recompiled.
 */
public final class ResourceIds {
    public static final int addtunnel = 2131296307;
    public static final int localport = 2131296536;
    public static final int logTextView = 2131296537;
    public static final int name = 2131296554;
    public static final int pickFile = 2131296588;
    public static final int pkcsfile = 2131296590;
    public static final int pkcspass = 2131296591;
    public static final int readlogs = 2131296604;
    public static final int remotehost = 2131296612;
    public static final int remoteport = 2131296613;
    public static final int scrollView1 = 2131296629;
    public static final int startservice = 2131296691;
    public static final int stopservice = 2131296694;
    public static final int stopserviceforgood = 2131296695;
    public static final int text1 = 2131296709;
    public static final int tunnel_apply_button = 2131296742;
}
