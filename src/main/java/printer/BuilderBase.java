package printer;

import android.content.Context;
import android.util.Log;

/**
 * Holds the log level that the printer services start with; AppLog writes only at or above it.
 */
public class BuilderBase {
    private static int logLevel = Log.DEBUG;

    /** Sets the log level, one of android.util.Log's levels (3 is DEBUG, 4 is INFO). */
    public static void init(Context context, int level) {
        logLevel = level;
    }

    public static class AppLog {
        /** Logs message under tag at DEBUG level; a null message is logged as "null". */
        public static void debug(String tag, String message) {
            if (logLevel <= Log.DEBUG) {
                Log.d(tag, String.valueOf(message));
            }
        }
    }
}
