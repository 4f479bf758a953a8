// Stand-in for the Flutter engine: a caller plays the Dart side.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<Object>> dartHandlers = new ConcurrentHashMap<>();

    public void setDartHandler(String channel, Consumer<Object> handler) {
        dartHandlers.put(channel, handler);
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        // A channel with no handler throws NullPointerException here, where Flutter reports the
        // call as not implemented.
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    void send(String channel, Object message) {
        Consumer<Object> handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.accept(message);
        }
    }
}
