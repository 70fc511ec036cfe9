// Stand-in for the Flutter engine (the host; not served here): a named channel of method calls on
// the loopback messenger; invokeMethod plays the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null)
            messenger.handlers.remove(name);
        else
            messenger.handlers.put(name, handler);
    }

    /**
     * Calls this name's own handler at once with the arguments unencoded, where Flutter encodes
     * them, sends them to Dart and answers later.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null)
            callback.notImplemented();
        else
            handler.onMethodCall(new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
