/*
 * Sends one method call on a channel of the activity's engine and returns the reply: a success
 * value as is, an error as error plus its code, for example error NOT_FOUND, and notImplemented as
 * that word.
 */
package com.zenrerix.airquality;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side: calls a method on one of the activity's channels and gives its answer. */
final class DartSide {
    static Object call(FlutterActivity activity, String channel, String method, Object arguments) {
        // A one-element array lets the callback set the answer; it is read right after
        // invokeMethod returns, so a reply that comes later is missed and no answer is returned.
        Object[] answer = {"no answer"};
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel)
                .invokeMethod(method, arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = "error " + errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }
}
