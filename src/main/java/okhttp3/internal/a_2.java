/*
 * Stores in a static field how far wall-clock time is ahead of elapsedRealtime(); each new
 * instance overwrites it.
 */
package okhttp3.internal;

import android.app.Application;
import android.os.SystemClock;

/**
 * Takes the clock offset once: elapsedRealtime() + a gives wall-clock milliseconds as they were
 * when this was made, so later wall-clock changes do not move the sum.
 */
public class a_2 {

    public static long a;

    public a_2(Application application) {
        a = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
