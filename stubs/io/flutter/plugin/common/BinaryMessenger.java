// Stand-in for the Flutter embedding's BinaryMessenger. One end of a channel pipe between the
// native side and Dart: messages sent on one end reach the handler set on the other end for that
// channel. Messages are objects (a MethodCall, an event, a reply envelope) rather than encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sends to the other end; callback gets its reply, or null when nothing handles the channel. */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
