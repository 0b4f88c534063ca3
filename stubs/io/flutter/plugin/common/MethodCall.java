// Stand-in for Flutter's Android embedding.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    private final Object arguments;

    MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike the real class, JSONObject arguments are not accepted.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
