package com.alletia.flutter.audio;

import java.util.Map;

/**
 * Messages and interface of the Dart-facing native API, as the other activity version names them
 * (Pigeon style). NativeApiSetup wires an implementation to Dart.
 */
public class Bridge {

    public static class DeviceInfo {
        private boolean pad;

        public boolean isPad() {
            return pad;
        }

        public void setPad(boolean pad) {
            this.pad = pad;
        }
    }

    /** The arguments of a call from Dart, or of its answer. */
    public static class Call2 {
        private Map<Object, Object> arguments;

        public Map<Object, Object> getArguments() {
            return arguments;
        }

        @SuppressWarnings("unchecked")
        public static Call2 fromMap(Map<?, ?> arguments) {
            Call2 call = new Call2();
            call.arguments = (Map<Object, Object>) arguments;
            return call;
        }
    }

    public interface Handler2 {
        DeviceInfo getDeviceInfo();

        void sendBroadcast(Call2 arg);

        Call2 handleCall(Call2 call);

        void closeActivity();

        void dispose();
    }
}
