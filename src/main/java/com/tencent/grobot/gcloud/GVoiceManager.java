package com.tencent.grobot.gcloud;

import android.content.Context;
import android.util.Base64;

import com.tencent.gcloud.voice.GVoiceEngine;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.voice.VoiceManager;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Voice through the game's GVoice engine: it records to a file, turns the recording into text
 * and plays voices. The text of a recording, from GVoice or from the game (OnSpeechToText), goes
 * to the callback of the last startRecord.
 */
public class GVoiceManager extends VoiceManager {
    private static final String TAG = "GVoiceManager";
    private static volatile VoiceCallback voiceCallback;

    private Context context;

    public static void OnSpeechToText(JSONObject result) {
        VoiceCallback callback = voiceCallback;
        if (callback != null) {
            callback.onSpeechToText(result);
        } else {
            TLog.w(TAG, "speech to text without a recording: " + result);
        }
    }

    @Override
    public void initVoice(Context context, String appId) {
        setContext(context);
        GVoiceEngine.getInstance().init(context, appId);
    }

    @Override
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Plays [voiceBuffer], a voice in base64.
     */
    @Override
    public void playVoice(String text, String voiceBuffer) {
        File file = voiceFile("play");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(voiceBuffer, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            TLog.e(TAG, "playVoice failed", e);
            return;
        }
        GVoiceEngine.getInstance().playFile(file.getPath());
    }

    @Override
    public boolean isVoiceEnabled() {
        return GVoiceEngine.getInstance().isInited();
    }

    /**
     * Keeps [callback] for the recording's text; records only when [isEncode].
     */
    @Override
    public boolean startRecord(VoiceCallback callback, boolean isEncode) {
        voiceCallback = callback;
        return isEncode && GVoiceEngine.getInstance().startRecording(voiceFile("record").getPath()) == GVoiceEngine.OK;
    }

    /**
     * Stops the recording; mode 0 turns it into text, mode 1 drops it.
     */
    @Override
    public boolean stopRecord(int nMode) {
        boolean stopped = GVoiceEngine.getInstance().stopRecording() == GVoiceEngine.OK;
        if (stopped && nMode == 0) {
            GVoiceEngine.getInstance().speechToText(voiceFile("record").getPath(), (code, text) -> {
                try {
                    OnSpeechToText(new JSONObject().put("code", code).put("result", text));
                } catch (JSONException e) {
                    TLog.e(TAG, "speechToText failed", e);
                }
            });
        }
        return stopped;
    }

    @Override
    public void pollVoice() {
        GVoiceEngine.getInstance().poll();
    }

    @Override
    public void stopVoice() {
        GVoiceEngine.getInstance().stopPlayFile();
    }

    private File voiceFile(String name) {
        return new File(context.getCacheDir(), "grobot_voice_" + name);
    }
}
