// Stand-in for Flutter's embedding (not served by any registry here): only what MainActivity uses.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call on a method channel: the method's name and its argument, a map of named values.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<String, Object>) arguments).get(key) : null;
    }
}
