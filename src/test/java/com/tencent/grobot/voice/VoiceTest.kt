/*
 * Drives VoiceService over GVoiceEngine after the game starts, checking recording, playback and
 * shutdown in order. With the record permission granted, a recording is started, stopped and
 * polled, and its callback result is checked right away. Base64 voice data is then played through
 * a file in the cache dir and stopped. Destroying the service finally turns voice off.
 */
package com.tencent.grobot.voice

import android.Manifest
import android.util.Base64
import backend.BackendStandIn
import com.tencent.gcloud.voice.GVoiceEngine
import com.tencent.grobot.core.GRobotManager
import com.tencent.grobot.core.VoiceCallback
import com.tencent.grobot.startGame
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The voice service on the game's GVoice. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val backend = BackendStandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun recordingAndPlayingGoThroughGVoice() {
        startGame(backend)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val voice = GRobotManager.getInstance().getServices("VoiceService") as VoiceService
        assertTrue(voice.isSupportGVoice)
        assertTrue(voice.isVoiceEnable)

        val results = ArrayList<JSONObject>()
        assertTrue(voice.startRecode(VoiceCallback { results += it }))
        // stopRecord followed by pollVoice has already delivered the callback when it returns,
        // since results is read with no wait.
        voice.stopRecord(0)
        voice.pollVoice()
        // GVoice has no speech-to-text service here: the recording's caller hears that
        assertEquals("""{"code":-2,"result":""}""", results.single().toString())

        // The MediaPlayer shadow needs media info registered for the exact path it will be given,
        // here 800 ms, before it can play that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.cacheDir, "grobot_voice_play").path), ShadowMediaPlayer.MediaInfo(800, 0))
        voice.playVoice("hi", Base64.encodeToString("voice".toByteArray(), Base64.DEFAULT))
        // The base64 payload is decoded and written to grobot_voice_play before playback starts.
        assertEquals("voice", File(app.cacheDir, "grobot_voice_play").readText())
        assertTrue(GVoiceEngine.getInstance().isPlaying)
        voice.stopVoice()
        assertFalse(GVoiceEngine.getInstance().isPlaying)

        // onDestroy is called on the class, not on the instance, yet the instance reports voice
        // disabled afterwards.
        VoiceService.onDestroy()
        assertFalse(voice.isVoiceEnable)
    }
}
