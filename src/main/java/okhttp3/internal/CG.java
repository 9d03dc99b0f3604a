/*
 * Wraps a message with a time for the csign channel and unwraps it again; d() accepts only the
 * exact text that s() produces.
 */
package okhttp3.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Plain, reversible encoding for the csign channel: URL-safe Base64 of "time:msg". No key.
 */
public class CG {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String s(String msg, long time) {
        return Base64.encodeToString((time + ":" + msg).getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /**
     * Returns the msg of a text s() made, and null for any other text: the decoded parts must
     * encode back to exactly the same text.
     */
    public static String d(String text) {
        try {
            String plain = new String(Base64.decode(text, FLAGS), StandardCharsets.UTF_8);
            int sep = plain.indexOf(':');
            if (sep < 0) {
                return null;
            }
            String msg = plain.substring(sep + 1);
            // The time ends at the first colon, so the msg may hold more colons. A time written
            // 012 parses to 12 but re-encodes as 12:..., so any text that does not match byte for
            // byte is refused.
            return s(msg, Long.parseLong(plain.substring(0, sep))).equals(text) ? msg : null;
        } catch (IllegalArgumentException e) {
            // Bad Base64, or a time that is not a number (NumberFormatException is one).
            return null;
        }
    }
}
