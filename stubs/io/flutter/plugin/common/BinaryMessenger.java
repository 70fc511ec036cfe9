// Stand-in for the Flutter engine (the host; not served here): a loopback messenger. A method call
// made on a channel name reaches the handler set for that name.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that holds handlers here, where Flutter's BinaryMessenger is an interface that sends
 * byte messages.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
}
