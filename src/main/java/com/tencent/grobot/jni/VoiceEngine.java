package com.tencent.grobot.jni;

import com.tencent.gcloud.voice.GVoiceEngine;

/**
 * The game's GVoice engine as the SDK holds it.
 */
public class VoiceEngine {
    /**
     * Releases the engine: recording and playing stop until it is initialised again.
     */
    public static void disableGVoice() {
        GVoiceEngine.getInstance().release();
    }
}
