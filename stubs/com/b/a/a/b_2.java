// Stand-in for the obfuscated fail-over library: the pair of servers that com.b.a.a.c switches between.
package com.b.a.a;

/** The API server and its backup, each a host name, host:port or URL prefix. */
public class b_2 {
    final String primary;
    final String backup;

    public b_2(String primary, String backup) {
        this.primary = primary;
        this.backup = backup;
    }
}
