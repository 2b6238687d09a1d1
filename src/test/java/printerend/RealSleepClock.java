package printerend;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock, except that sleep really waits, as on a device, so that code which
 * polls another thread between sleeps (such as a connect wait loop) gives that thread its time.
 * Register with {@code @Config(shadows = RealSleepClock.class)}.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
