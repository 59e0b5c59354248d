package com.alletia.flutter.audio

import Android
import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.WindowManager
import backend.BackendStandIn
import call
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.flutter.im.SNSFlutterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import openClub
import startApp

@RunWith(RobolectricTestRunner::class)
class NativeApiTest {
    private val backend = BackendStandIn()
    private val android = Android()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var club: SNSFlutterActivity

    private fun dart(channel: String, method: String, args: Any? = null) =
        android.call(club.flutterEngine.dartExecutor.dartSide, channel, method, args)

    private fun broadcast(vararg args: Pair<String, Any>) = dart(NativeVideoFeedChannel.CHANNEL, "sendBroadcast", mapOf(*args))

    @Before
    fun openClub() {
        startApp(backend)
        club = android.openClub(backend)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun dartsRequestsAreAnsweredAndItsBroadcastsActOnTheClubScreen() {
        assertEquals(false, dart(NativeVideoFeedChannel.CHANNEL, "isTablet"))
        assertEquals(mapOf("content" to mapOf(app.packageName to true)),
            dart(NativeVideoFeedChannel.CHANNEL, "handleRequest", mapOf("action" to "pkg_installed", "pkg" to app.packageName)))

        broadcast("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true)
        assertTrue(club.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        broadcast("action" to "sns.action.set_orientation", "orientation" to 1, "is_lock" to true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, club.requestedOrientation)

        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        broadcast("action" to "sns.action.add_widget", "type" to 1)
        android.settle()
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, CyrirenPopularVSWidget::class.java)).size)

        dart(NativeVideoFeedChannel.CHANNEL, "closeActivity")
        assertTrue(club.isFinishing)
    }

    @Test
    fun audioIsRecordedToAFileAndPlayedBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(mapOf("success" to true), dart(AudioApiSetup.CHANNEL, "startRecord", mapOf("path" to "u1")))
        val path = (dart(AudioApiSetup.CHANNEL, "stopRecord") as Map<*, *>)["path"] as String
        assertTrue(path, path.endsWith("_u1.amr"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1500, 0))
        assertEquals(mapOf("duration" to 1500L), dart(AudioApiSetup.CHANNEL, "playAudio", mapOf("path" to path)))
    }
}
