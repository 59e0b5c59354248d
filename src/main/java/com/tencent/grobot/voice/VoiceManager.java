/*
 * Abstract voice backend: it is set up with a context and app id, plays text with an optional
 * voice payload, records through a callback, and polls or stops playback.
 */
package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.VoiceCallback;

public abstract class VoiceManager {

    public abstract void initVoice(Context context, String appId);

    public abstract void setContext(Context context);

    public abstract void playVoice(String text, String voiceBuffer);

    public abstract boolean isVoiceEnabled();

    public abstract boolean startRecord(VoiceCallback callback, boolean isEncode);

    public abstract boolean stopRecord(int nMode);

    public abstract void pollVoice();

    public abstract void stopVoice();
}
