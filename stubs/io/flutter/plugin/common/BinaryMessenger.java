// Stand-in for Flutter's embedding (not served by any registry here): only what MainActivity uses,
// plus send(), through which the Dart side's stand-in calls a channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the handler set for each channel name and delivers calls to it.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call on the named channel, as the Dart side would; a channel without handler stays silent. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, result);
        }
    }
}
