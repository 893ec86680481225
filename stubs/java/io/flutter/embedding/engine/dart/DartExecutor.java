// Stand-in for Flutter's embedding (io.flutter.embedding.engine.dart.DartExecutor): the engine's
// messenger. As a BinaryMessenger it is the platform side; getDartSide() is the messenger the
// Dart app uses. What one side sends reaches the handler the other side registered.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    private final BinaryMessenger dartSide = new BinaryMessenger() {
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            dartHandlers.put(channel, handler);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        platformHandlers.put(channel, handler);
    }

    /** A message with no handler on the channel gets a null reply, as in Flutter. */
    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel,
                                Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        BinaryMessageHandler handler = handlers.get(channel);
        // The handler runs at once on the sender's thread, so a reply can come before send
        // returns; Flutter delivers messages to the other side asynchronously.
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }
}
