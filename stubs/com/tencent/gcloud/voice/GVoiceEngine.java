// Stand-in for the GVoice SDK (a game's voice recording, playback and speech-to-text): it records
// the microphone to a file and plays files on this device. There is no speech-to-text service
// behind it, so each request is answered at the next poll() with ERROR_NO_SERVICE.
package com.tencent.gcloud.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance whose synchronized methods guard the recorder, the player and the queue of
 * pending speech answers. Recording needs init first, but playing does not. poll takes a copy of
 * the queue and then runs it, so any answer queued while it delivers waits for the next poll.
 * release drops answers that were never delivered.
 */
public final class GVoiceEngine {
    public static final int OK = 0;
    public static final int ERROR = -1;
    public static final int ERROR_NO_SERVICE = -2;

    public interface SpeechToTextListener {
        void onSpeechToText(int code, String text);
    }

    private static final GVoiceEngine INSTANCE = new GVoiceEngine();

    private Context context;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private final List<Runnable> notifications = new ArrayList<>();

    public static GVoiceEngine getInstance() {
        return INSTANCE;
    }

    public synchronized int init(Context context, String appId) {
        this.context = context.getApplicationContext();
        return OK;
    }

    public synchronized boolean isInited() {
        return context != null;
    }

    public synchronized int startRecording(String path) {
        if (context == null) {
            return ERROR;
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
            return OK;
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return ERROR;
        }
    }

    public synchronized int stopRecording() {
        if (recorder == null) {
            return ERROR;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        return OK;
    }

    public synchronized int playFile(String path) {
        stopPlayFile();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            return OK;
        } catch (IOException | RuntimeException e) {
            stopPlayFile();
            return ERROR;
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized int stopPlayFile() {
        if (player == null) {
            return ERROR;
        }
        player.release();
        player = null;
        return OK;
    }

    public synchronized int speechToText(String path, SpeechToTextListener listener) {
        notifications.add(() -> listener.onSpeechToText(ERROR_NO_SERVICE, ""));
        return OK;
    }

    /** Delivers the answers that are due, on the calling thread. */
    public void poll() {
        List<Runnable> due;
        synchronized (this) {
            due = new ArrayList<>(notifications);
            notifications.clear();
        }
        for (Runnable notification : due) {
            notification.run();
        }
    }

    public synchronized void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        stopPlayFile();
        notifications.clear();
        context = null;
    }
}
