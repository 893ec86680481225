// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger): named channels
// that carry messages between the platform side and the Dart side. Messages are passed as
// objects; an envelope is a list: ["success", value] or ["error", code, message, details], and
// a null reply means not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message to the handler that the other side registered on the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers the handler of this side for messages that arrive on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /**
     * Flutter's BinaryMessenger has no such helpers; there a method codec encodes envelopes into
     * bytes.
     */
    static List<Object> successEnvelope(Object value) {
        return Arrays.asList("success", value);
    }

    static List<Object> errorEnvelope(String code, String message, Object details) {
        return Arrays.asList("error", code, message, details);
    }
}
