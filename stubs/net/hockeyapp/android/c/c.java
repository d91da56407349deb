// Replacement for the reporting SDK's feedback message (obfuscated names as the adapter calls them).
package net.hockeyapp.android.c;

public class c {
    private final String text;
    private final String createdAt;
    private final String name;

    public c(String text, String createdAt, String name) {
        this.text = text;
        this.createdAt = createdAt;
        this.name = name;
    }

    /** The message text. */
    public String a() {
        return text;
    }

    /** When it was written, as "yyyy-MM-dd'T'HH:mm:ss'Z'". */
    public String b() {
        return createdAt;
    }

    /** The writer's name. */
    public String c() {
        return name;
    }
}
