package com.alletia.flutter.audio;

import java.util.Map;

/**
 * Messages and interface of the Dart-facing native API (Pigeon style). NativeVideoFeedChannel
 * wires an implementation to Dart.
 */
public class NativeApiMessages {

    /** A boolean answer. */
    public static class AudioRecordResult {
        private Boolean value;

        public Boolean getValue() {
            return value;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }
    }

    /** The arguments of a call from Dart, or of its answer. */
    public static class MethodResult {
        private Map<Object, Object> arguments;

        public Map<Object, Object> getArguments() {
            return arguments;
        }

        public void setArguments(Map<Object, Object> arguments) {
            this.arguments = arguments;
        }

        @SuppressWarnings("unchecked")
        public static MethodResult success(Map<?, ?> arguments) {
            MethodResult result = new MethodResult();
            result.arguments = (Map<Object, Object>) arguments;
            return result;
        }
    }

    public interface NativeApi {
        void onAttach();

        void onDetach();

        AudioRecordResult isTablet();

        void handleSendBroadcast(MethodResult arg);

        MethodResult handleRequest(MethodResult request);

        void closeActivity();
    }
}
