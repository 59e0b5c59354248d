// Stand-in for the Flutter embedding's MethodChannel: method calls over a BinaryMessenger end.
// A reply travels as an Envelope; a call that nothing handles, or that the handler leaves
// unanswered, reaches the caller's Result as notImplemented only in the first case.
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

    /** A reply: success with a value, or an error code, message and details. */
    public static final class Envelope {
        public final boolean success;
        public final Object value;
        public final String errorCode;
        public final String errorMessage;

        Envelope(boolean success, Object value, String errorCode, String errorMessage) {
            this.success = success;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            if (callback == null) {
                return;
            }
            if (reply == null) {
                callback.notImplemented();
            } else {
                Envelope envelope = (Envelope) reply;
                if (envelope.success) {
                    callback.success(envelope.value);
                } else {
                    callback.error(envelope.errorCode, envelope.errorMessage, envelope.value);
                }
            }
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            Result result = new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(new Envelope(true, result, null, null));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(new Envelope(false, errorDetails, errorCode, errorMessage));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // as the embedding does: a handler that throws answers the call with an error
                result.error("error", e.getMessage(), null);
            }
        });
    }
}
