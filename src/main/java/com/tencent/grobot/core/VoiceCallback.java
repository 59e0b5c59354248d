package com.tencent.grobot.core;

import org.json.JSONObject;

/**
 * Receives the text of a recording: {"code": 0 on success, "result": the text}.
 */
public interface VoiceCallback {
    void onSpeechToText(JSONObject result);
}
