/*
 * Connects a NativeApiMessages.NativeApi to Dart through one MethodChannel. setup replaces the
 * channel's handler: null clears it. Otherwise each call's arguments are wrapped in a MethodResult
 * and sent to the api method named by the call. Its outcome goes back as a Boolean, a map or null,
 * and a RuntimeException becomes an error reply.
 */
package com.alletia.flutter.audio;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Wires a NativeApiMessages.NativeApi to Dart on the channel "dev.flutter.pigeon.NativeApi".
 * Broadcasts and requests carry their map as the call's arguments; a request is answered with
 * the map of its MethodResult, or null.
 */
public class NativeVideoFeedChannel {
    public static final String CHANNEL = "dev.flutter.pigeon.NativeApi";

    @SuppressWarnings("unchecked")
    public static void setup(BinaryMessenger binaryMessenger, NativeApiMessages.NativeApi api) {
        MethodChannel channel = new MethodChannel(binaryMessenger, CHANNEL);
        if (api == null) {
            channel.setMethodCallHandler(null);
            return;
        }
        channel.setMethodCallHandler((call, result) -> {
            // The wrapper is built for every method, even those that take no arguments. Null
            // arguments give a MethodResult with a null map.
            NativeApiMessages.MethodResult arg = NativeApiMessages.MethodResult.success((Map<Object, Object>) call.arguments);
            try {
                switch (call.method) {
                    case "onAttach":
                        api.onAttach();
                        result.success(null);
                        break;
                    case "onDetach":
                        api.onDetach();
                        result.success(null);
                        break;
                    case "isTablet":
                        // The boxed value is passed on as it is, so a null value reaches Dart as
                        // null. A null AudioRecordResult throws NullPointerException, which the
                        // catch answers as an error.
                        result.success(api.isTablet().getValue());
                        break;
                    case "sendBroadcast":
                        api.handleSendBroadcast(arg);
                        result.success(null);
                        break;
                    case "handleRequest":
                        NativeApiMessages.MethodResult answer = api.handleRequest(arg);
                        // A null answer and an answer holding a null map both reach Dart as null.
                        result.success(answer == null ? null : answer.getArguments());
                        break;
                    case "closeActivity":
                        api.closeActivity();
                        result.success(null);
                        break;
                    default:
                        result.notImplemented();
                }
            } catch (RuntimeException e) {
                // The error code is the exception's simple class name, e.g.
                // "NullPointerException".
                result.error(e.getClass().getSimpleName(), e.getMessage(), null);
            }
        });
    }
}
