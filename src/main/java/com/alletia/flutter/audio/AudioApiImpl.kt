/*
 * Records microphone audio to AMR files and plays audio from local paths or http URLs, behind the
 * AudioApi interface. startRecord saves its request and checks RECORD_AUDIO. If that permission is
 * missing, it asks for it through PermissionDispatcher, and permissionCallback later calls
 * startRecord again with the saved request. The recorder and recordPath fields are shared state:
 * startRecord sets both, stopRecord hands out the path and clears both, and release tears the
 * recorder down. A single MediaPlayer is held at a time; playAudio replaces it and pauseAudio ends
 * it.
 */
package com.alletia.flutter.audio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import api.AudioApi
import api.AudioPlayResult
import api.AudioRecordResult
import api.AudioRequest
import app.cyriren.util.CyrirenUtil
import com.alletia.common.log.Logger2
import com.alletia.flutter.util.PermissionDispatcher
import com.alletia.flutter.util.PermissionRequestCode
import com.alletia.flutter.util.PermissionResultListener
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioApiImpl(context: Context) : AudioApi {
    private val context = context
    private val TAG: String = "AudioApiImpl"
    /**
     * Absolute path of the file being recorded; it is set by a successful startRecord and cleared
     * by stopRecord or a failed start.
     */
    private var recordPath: String? = null

    private var mediaPlayer: MediaPlayer? = null

    private var recorder: MediaRecorder? = null
    /**
     * Last request passed to startRecord, which the permission callback replays once access is
     * granted.
     */
    private var userInfo: AudioRequest = AudioRequest()

    fun getContext(): Context {
        return context
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it returns false at once,
     * and the answer to any request arrives later in permissionCallback. A request is started only
     * when the context is an Activity, so with any other context nothing is asked.
     */
    private fun ensureRecordPermission(): Boolean {
        Log.e("cyriren", "146")
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (context is Activity) {
                val activity = context as Activity
                Log.e("cyriren", "148")
                PermissionDispatcher.requestPermissions(
                    activity,
                    PermissionRequestCode.requestCode,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    , permissionCallback
                )
            }
            Log.e("cyriren", "150")
            Logger2.info(
                TAG,
                "no audio permission , try request"
            )
            return false
        }
        return true
    }

    private val permissionCallback = object : PermissionResultListener {
        override fun onRequestPermissionsResult(
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            // Every requested permission except storage write must be granted (0 is
            // PERMISSION_GRANTED). Recording then restarts with the last request saved by startRecord.
            if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                var permissionResult = true
                grantResults.forEachIndexed { i, it ->
                    if (permissions.getOrNull(i) != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                        // Example: permissions [RECORD_AUDIO, WRITE_EXTERNAL_STORAGE] with results
                        // [0, -1] give true, because the storage entry is skipped; results [-1, 0]
                        // give false.
                        permissionResult = permissionResult && (it == 0)
                    }
                }
                if (permissionResult) {
                    Logger2.info(
                        TAG,
                        "audioPermission allow"
                    )
                    // The result of this replayed start is dropped; the first startRecord call has
                    // already returned success=false to its caller.
                    startRecord(userInfo)
                } else {
                    Logger2.info(
                        TAG,
                        "audioPermission denied"
                    )
                    CyrirenUtil.showToastOnMain(context, "please allow permissions to record audio")
                }
            }
        }
    }

    /**
     * The path is set only when a recorder existed and stopped cleanly. recordPath is then
     * cleared, so each recording's path is handed out once.
     */
    override fun stopRecord(): AudioRequest {
        var x = AudioRequest()
        recorder?.let {
            try {
                it.stop()
                x.setPath(recordPath ?: "")
            } catch (e: RuntimeException) {
                Logger2.errorWithCause(TAG, "stopRecord with err", e)
            }
            // Release runs whether or not stop threw, so the native recorder is freed in both
            // cases.
            it.release()
            recordPath = null
        }
        recorder = null
        return x
    }

    override fun playAudio(arg: AudioRequest): AudioPlayResult {
        // A null path throws here. A path starting with "http" skips the file check and goes to
        // MediaPlayer as a URL.
        val path = arg.getPath()!!
        if (path.startsWith("http").not()) {
            val audioFile = File(path)
            if (audioFile.exists().not() || audioFile.isDirectory) {
                Logger2.info(TAG, "audio file not exist : $path")
                // A missing file or a directory gives duration 0, the same value as a playback
                // error, and leaves any current player untouched.
                return AudioPlayResult().apply { setDuration(0L) }
            }
        }

        if (null != mediaPlayer) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        try {
            mediaPlayer = MediaPlayer()
            val mdp = mediaPlayer!!
            mdp.isLooping = false
            mdp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mdp.setDataSource(path)
            // prepare is synchronous, so for a URL it blocks the calling thread until the player
            // is ready.
            mdp.prepare()
            mdp.start()
        } catch (e: IOException) {
            Logger2.errorWithCause(TAG, "audio play err", e)
            mediaPlayer?.release()
            mediaPlayer = null
        }
        // Duration in milliseconds taken from the prepared player, or 0 when playback failed.
        return AudioPlayResult().apply { setDuration(if (mediaPlayer != null) mediaPlayer!!.duration.toLong() else 0L) }
    }

    override fun startRecord(userId: AudioRequest): AudioRecordResult {
        this.userInfo = userId;
        if (!ensureRecordPermission()) {
            Logger2.warn(
                TAG,
                "unable to record audio because of permission limit or other reason. permission granted ? ${
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    )
                }"
            )
            return AudioRecordResult().apply { setSuccess(false) }
        }
        Logger2.info(TAG, "trying to record")
        // A recorder together with a path means a recording is running, so a second start is
        // refused.
        if (recorder != null && recordPath != null) {
            Logger2.warn(TAG, "already recording")
            return AudioRecordResult().apply { setSuccess(false) }
        }
        // The recorder is reused across calls. stopRecord and a failed start set it to null, so
        // a new one is made after each stop or failure.
        if (recorder == null) {
            recorder = MediaRecorder()
        }
        try {
            val mr = recorder!!
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            // AMR narrowband at an 8000 Hz sampling rate.
            mr.setAudioSamplingRate(8000)

            val saveDir = File(context.getExternalFilesDir(""), "audio")
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // The request path is used as the file-name suffix: a path "42" gives
            // yyyy_MM_dd_HHmmss_42.amr, and a null path gives a name ending in "_.amr". Two starts
            // in the same second with the same path produce the same name, so the older file is
            // deleted below.
            val recordName =
                SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault()).format(
                    Date()
                ) + "_" + (userId.getPath() ?: "") + ".amr"
            val thisFile = File(saveDir, recordName)
            if (thisFile.exists()) {
                thisFile.delete()
            }
            thisFile.createNewFile()
            // The file is also marked for removal when the JVM exits normally.
            thisFile.deleteOnExit()
            recordPath = thisFile.absolutePath
            mr.setOutputFile(recordPath)
            mr.prepare()
            mr.start()
            Logger2.warn(TAG, "start record now")
            return AudioRecordResult().apply { setSuccess(true) }
        } catch (e: Throwable) {
            recordPath = null
            recorder?.release()
            recorder = null
            Logger2.errorWithCause(
                TAG,
                "startRecordAudio with err",
                e
            )
        }
        return AudioRecordResult().apply { setSuccess(false) }
    }

    /**
     * Pause is followed by release, so playback cannot resume; the next playAudio builds a new
     * player.
     */
    override fun pauseAudio() {
        mediaPlayer?.pause()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun release() {
        // stop throws right after a start, before any audio is captured; the recorder is released anyway.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null

        mediaPlayer?.pause()
        mediaPlayer?.release()
        mediaPlayer = null
    }


}
