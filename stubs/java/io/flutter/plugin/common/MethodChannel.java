// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodChannel): a MethodCall that
// arrives on the channel goes to the handler, and its result goes back as an envelope. An
// exception thrown by the handler comes back as an error, as in Flutter.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            try {
                handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) {
                        reply.reply(BinaryMessenger.successEnvelope(result));
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(BinaryMessenger.errorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                // Flutter sends e.getMessage() and the stack trace here; this gives the
                // exception's toString and null details.
                reply.reply(BinaryMessenger.errorEnvelope("error", String.valueOf(e), null));
            }
        });
    }
}
