// Stand-in for the Flutter embedding's DartExecutor. There is no Dart VM: executing an entrypoint
// records it, and the executor is the native end of the engine's channel pipe. getDartSide() is
// the other end, where whatever plays Dart (the example, the tests) sends and listens. Executors
// that have run an entrypoint are listed by running() until their engine is destroyed.
package io.flutter.embedding.engine.dart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private static final List<DartExecutor> RUNNING = new CopyOnWriteArrayList<>();

    private final Map<String, BinaryMessageHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartSide = new End(nativeHandlers, dartHandlers);
    private final BinaryMessenger nativeSide = new End(dartHandlers, nativeHandlers);
    private DartEntrypoint entrypoint;

    /** One end of the pipe: it sends to the handlers of the other end. */
    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> peer;
        private final Map<String, BinaryMessageHandler> own;

        End(Map<String, BinaryMessageHandler> peer, Map<String, BinaryMessageHandler> own) {
            this.peer = peer;
            this.own = own;
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = peer.get(channel);
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            handler.onMessage(message, reply -> {
                if (callback != null) {
                    callback.reply(reply);
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                own.remove(channel);
            } else {
                own.put(channel, handler);
            }
        }
    }

    public static List<DartExecutor> running() {
        return RUNNING;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        entrypoint = dartEntrypoint;
        RUNNING.add(this);
    }

    /** The entrypoint run, or null before one is. */
    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    public BinaryMessenger getBinaryMessenger() {
        return nativeSide;
    }

    /** The end that Dart holds. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        nativeSide.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        nativeSide.setMessageHandler(channel, handler);
    }

    /** The engine is gone. */
    public void onDetachedFromJNI() {
        RUNNING.remove(this);
    }
}
