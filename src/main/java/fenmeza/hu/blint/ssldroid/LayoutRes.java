/*
 * Holds four named int constants, compiled into each class that uses them because they are static
 * final.
 */
package fenmeza.hu.blint.ssldroid;

public final class LayoutRes {
    public static final int read_logs = 2131493004;
    public static final int tunnel_details = 2131493015;
    public static final int tunnel_list = 2131493016;
    public static final int tunnel_list_item = 2131493017;
}
