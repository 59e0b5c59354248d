// Stand-in for the Flutter embedding's EventChannel: Dart starts and stops the stream with the
// "listen" and "cancel" method calls, and each event the native side emits is sent to Dart's end
// of the channel as a MethodChannel.Envelope.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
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
        // Unlike the embedding, a second listen does not cancel the first, and cancel without an
        // active stream succeeds.
        new MethodChannel(messenger, name).setMethodCallHandler(handler == null ? null : (call, result) -> {
            if (call.method.equals("listen")) {
                // This sink sends even after cancel or endOfStream, whereas the embedding's sink
                // drops such events.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, new MethodChannel.Envelope(true, event, null, null), null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, new MethodChannel.Envelope(false, errorDetails, errorCode, errorMessage), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
                result.success(null);
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
