// Stand-in for Flutter's embedding (io.flutter.plugin.common.EventChannel): the Dart side sends
// MethodCall "listen" or "cancel" on the channel; listen hands the stream handler a sink whose
// events are sent to the Dart side as success envelopes.
package io.flutter.plugin.common;

public final class EventChannel {

    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments,
                        event -> messenger.send(name, BinaryMessenger.successEnvelope(event), null));
            } else {
                // Any method but listen lands here; Flutter treats only cancel as cancel and
                // answers other methods with a null reply.
                handler.onCancel(call.arguments);
            }
            reply.reply(BinaryMessenger.successEnvelope(null));
        });
    }
}
