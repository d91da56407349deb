// Stand-in for the crash/update reporting SDK's listener (obfuscated names as the app calls them).
package net.hockeyapp.android;

public abstract class c_2 {
    /** Whether the app runs against a sandbox. */
    public abstract boolean a();

    /** Whether updates may be offered. */
    public abstract boolean b();

    /** The user agent to report with. */
    public abstract String c();
}
