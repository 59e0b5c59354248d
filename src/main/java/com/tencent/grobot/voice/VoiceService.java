/*
 * Sends each voice call either to a VoiceManager backend (a GVoiceManager) or to native JNIManager
 * calls. The choice is made by JNIManager.isSupportGVoice(), which is checked again on every call,
 * so the route can change between calls. The native path shares one piece of state:
 * speechToTextCancelled is cleared by startRecode, set by stopRecord, and read by onSpeechToText.
 * Speech results are wrapped as JSON and handed to GVoiceManager.OnSpeechToText.
 */
package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.IService;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.gcloud.GVoiceManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.jni.VoiceEngine;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceService implements IService {

    private static String TAG = "VoiceService";
    VoiceManager voiceManager = new GVoiceManager();
    /**
     * Only changed on the native path: stopRecord(1) sets it and startRecode clears it, and while
     * it is true onSpeechToText drops incoming results.
     */
    private boolean speechToTextCancelled = false;

    public void initVoice(Context context, String appId) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "initVoice GVoice is not Enabled ");
            // Without GVoice the backend still gets the context but is never initialized with the
            // app id.
            voiceManager.setContext(context);
            return;
        }
        voiceManager.initVoice(context, appId);
    }

    public boolean isSupportGVoice() {
        return JNIManager.isSupportGVoice();
    }

    public boolean isVoiceEnable() {
        return voiceManager.isVoiceEnabled();
    }

    /**
     * For example, code 0 and text "hi" become {"code":0,"result":"hi"}. If building the JSON
     * fails, the result is dropped after the stack trace is printed.
     */
    public void onSpeechToText(int code, String text) {
        if (speechToTextCancelled) {
            TLog.i(TAG, "received voice msg after cancelled:" + text);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("result", text);
            GVoiceManager.OnSpeechToText(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onDestroy() {
        VoiceEngine.disableGVoice();
    }

    public void playVoice(String text, String voiceBase64) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "playVoice GVoice is not Enabled ");
            // The native fallback plays only the text, and voiceBase64 is ignored.
            JNIManager.playVoice(text);
            return;
        }
        voiceManager.playVoice(text, voiceBase64);
    }

    public void pollVoice() {
        if (!isSupportGVoice()) {
            return;
        }
        voiceManager.pollVoice();
    }

    /**
     * On the native path the backend's startRecord runs with isEncode false and its result is
     * ignored, then native recording starts and false is returned.
     */
    public boolean startRecode(VoiceCallback callback) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "startRecode GVoice is not Enabled ");
            voiceManager.startRecord(callback, false);
            JNIManager.startRecord();
            speechToTextCancelled = false;
            return false;
        }
        // Here isSupportGVoice() is true, so the backend always records with isEncode true.
        return voiceManager.startRecord(callback, isSupportGVoice());
    }

    public void stopRecord(int m) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "stopRecord GVoice is not Enabled ");
            // Native recording always stops with mode 0, and m only decides whether later results
            // are discarded.
            JNIManager.stopRecord(0);
            speechToTextCancelled = (m == 1);
            return;
        }
        voiceManager.stopRecord(m);
    }

    public void stopVoice() {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "stopVoice GVoice is not Enabled ");
            JNIManager.stopVoice();
            return;
        }
        voiceManager.stopVoice();
    }
}
