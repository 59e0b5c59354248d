/*
 * Checks how the native side of the club screen answers Dart. Each call goes through android.call
 * on the dart side of the club's own engine, as if Dart had sent that method. Before each test the
 * app is started and the club is opened, so every test begins with a live SNSFlutterActivity in
 * club. Requests are checked through the values they return, and broadcasts through what they
 * change: window flags, orientation, pinned widgets, overlay windows and services. The last two
 * tests drive the QUIC sample screens, one against the backend and one against a closed port.
 */
package com.alletia.flutter

import Android
import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import backend.BackendStandIn
import call
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.cyriren.foreground_service.ForegroundService
import com.alletia.cyriren.galvalio.demo.ResultActivity
import com.alletia.cyriren.galvalio.demo.TnetSampleActivity
import com.alletia.flutter.audio.AudioApiSetup
import com.alletia.flutter.audio.NativeVideoFeedChannel
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.im.SNSFlutterActivity
import com.tdatamaster.tdm.TDataMaster
import galvalio.demo.res.R
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import openClub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import startApp
import texts

@RunWith(RobolectricTestRunner::class)
/** Dart's calls on the club screen: its native API, the audio API, the plugins, the floating player. */
class DartChannelsTest {
    private val backend = BackendStandIn()
    private val android = Android()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in openClub before each test; reading it earlier throws.
     */
    private lateinit var club: SNSFlutterActivity

    /**
     * Sends one method call from Dart's side of the club's engine and returns the reply; an error
     * reply comes back as a string, as the tdm_plugin check shows.
     */
    private fun dart(channel: String, method: String, args: Any? = null) =
        android.call(club.flutterEngine.dartExecutor.dartSide, channel, method, args)

    /** The floating player's windows (the screens' own windows aside). */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { it.findViewById<View>(IdRes.webView) != null }

    /**
     * Packs the pairs into the argument map of a sendBroadcast call.
     */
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
        // Under this configuration the device does not count as a tablet; the package query
        // answers with a map from package name to an installed flag.
        assertEquals(false, dart(NativeVideoFeedChannel.CHANNEL, "isTablet"))
        assertEquals(mapOf("content" to mapOf(app.packageName to true)),
            dart(NativeVideoFeedChannel.CHANNEL, "handleRequest", mapOf("action" to "pkg_installed", "pkg" to app.packageName)))

        broadcast("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true)
        // The flag is tested with a bit mask, since the window may carry other flags as well.
        assertTrue(club.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Orientation 1 with is_lock set gives sensor landscape.
        broadcast("action" to "sns.action.set_orientation", "orientation" to 1, "is_lock" to true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, club.requestedOrientation)

        // Pinning has to be reported as supported before add_widget; type 1 pins the popular VS
        // widget, and settle lets the pin complete.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        broadcast("action" to "sns.action.add_widget", "type" to 1)
        android.settle()
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, CyrirenPopularVSWidget::class.java)).size)

        dart(NativeVideoFeedChannel.CHANNEL, "closeActivity")
        assertTrue(club.isFinishing)
    }

    @Test
    fun audioIsRecordedToAFileAndPlayedBack() {
        // Grants the recording permission before startRecord is called.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(mapOf("success" to true), dart(AudioApiSetup.CHANNEL, "startRecord", mapOf("path" to "u1")))
        // stopRecord returns the file path, which ends in the name u1 given to startRecord plus
        // .amr.
        val path = (dart(AudioApiSetup.CHANNEL, "stopRecord") as Map<*, *>)["path"] as String
        assertTrue(path, path.endsWith("_u1.amr"))
        // The shadow media player cannot read a real file, so a 1500 ms duration is registered for
        // this path; playAudio returns it as a Long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1500, 0))
        assertEquals(mapOf("duration" to 1500L), dart(AudioApiSetup.CHANNEL, "playAudio", mapOf("path" to path)))
    }

    @Test
    fun eachPluginAnswersOnItsChannel() {
        // Sets up the log plugin at level 2 with a file under filesDir; after write and flush, the
        // file named by getLogFilePath holds the line as "tag: text".
        dart("flutter_flog", "init", mapOf("level" to 2, "debug" to false, "filePath" to File(app.filesDir, "xlog").path))
        dart("flutter_flog", "write", mapOf("level" to 2, "tag" to "dart", "text" to "hello"))
        dart("flutter_flog", "flush")
        val logFile = File(dart("flutter_flog", "getLogFilePath") as String)
        assertTrue(logFile.readText().contains("dart: hello"))

        // Only the type of the jailbreak answer is checked; syncTimeStamp replies null, and the
        // build id is 36 characters long.
        assertTrue(dart("flutter_qapm", "isJailBroken") is Boolean)
        assertEquals(null, dart("flutter_qapm", "syncTimeStamp", mapOf("timestamp" to 1L)))
        assertEquals(36, (dart("flutter_qapm", "getBuildId") as String).length)

        assertEquals(setOf("basic", "beginLaunch", "endLaunch"), (dart("flutter_qapm", "syncEngineMonitor") as Map<*, *>).keys)
        // its readings come from the device's /sys and /proc, which this machine lacks: the CPU frequencies read 0
        // and the rest is still sent
        val base = dart("deviceinfo", "getDeviceBaseInfo") as Map<*, *>
        // The model field is Build.MODEL as seen under Robolectric.
        assertEquals(listOf(0, Build.MODEL), listOf(base["minFreq"], base["model"]))
        assertTrue(dart("deviceinfo", "getDeviceRealTimeInfo") is Map<*, *>)

        // reportEvent returns true and records the event under its eventId; setLogDebug with no
        // debug argument replies with an invalid_argument error.
        assertEquals(true, dart("com.alletia.cyriren/tdm_plugin", "reportEvent", mapOf("eventId" to "click", "payload" to mapOf("k" to "v"))))
        assertEquals("click", TDataMaster.getInstance().events.last().name)
        assertEquals("error invalid_argument: debug argument is required", dart("com.alletia.cyriren/tdm_plugin", "setLogDebug", emptyMap<String, Any>()))

        // startService starts ForegroundService; after settle it is running and its last
        // foreground notification has id 273.
        dart("foreground_service", "startService")
        android.settle()
        assertTrue(android.services.containsKey(ForegroundService::class.java))
        assertEquals(273, shadowOf(android.services.getValue(ForegroundService::class.java).get()).lastForegroundNotificationId)
    }

    @Test
    fun theFloatingPlayerPlaysMutesRevertsAndCloses() {
        // Overlays are shown only once drawing over other apps is allowed.
        ShadowSettings.setCanDrawOverlays(true)
        // Video id, feed id, media source 1 and muted; the same map is sent again further down.
        val show = mapOf("action" to "sns.action.SHOW_PIP", "videoData" to "vid42", "id" to "feed1", "mediaSource" to 1, "is_mute" to true)
        dart(NativeVideoFeedChannel.CHANNEL, "sendBroadcast", show)
        val pip = overlays().single()
        // The player page is loaded as data with a base URL; its text holds the video id and a
        // mute flag of 1.
        val page = shadowOf(pip.findViewById<android.webkit.WebView>(IdRes.webView)).lastLoadDataWithBaseURL
        assertTrue(page.data, page.data.contains("videoId: 'vid42'") && page.data.contains("mute: 1"))

        pip.findViewById<View>(IdRes.mute).performClick()
        // On a muted player, the mute button runs unMute() in the page.
        assertEquals("unMute()", shadowOf(pip.findViewById<android.webkit.WebView>(IdRes.webView)).lastEvaluatedJavascript)

        // "revert" reopens the live page in the club, and the overlay goes
        pip.findViewById<View>(IdRes.pip_revert).performClick()
        // Waits for a club screen other than the one opened in setUp.
        android.await { android.activities.last().let { it is SNSFlutterActivity && it !== club } }
        // Its route is /live_detail, followed by the show broadcast's fields as the query.
        assertTrue((android.activities.last() as SNSFlutterActivity).initialRoute.startsWith("/live_detail?action=sns.action.SHOW_PIP&videoData=vid42&"))
        assertTrue(overlays().isEmpty())

        // Shows the player again so the test can check that gameStart removes it.
        dart(NativeVideoFeedChannel.CHANNEL, "sendBroadcast", show)
        CyrirenSDK.gameStart(app, true)
        android.settle()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun theQuicDemoFetchesTheImageAndShowsItsTimes() {
        // Serves the app's ic_club drawable with its headers held back 30 ms, so the measured time
        // to first byte is at least that.
        val png = app.resources.openRawResource(com.alletia.cyriren.R.drawable.ic_club).readBytes()
        backend.reply("sample/image.png", MockResponse().setBody(Buffer().write(png)).setHeadersDelay(30, TimeUnit.MILLISECONDS))
        android.open(Intent(app, TnetSampleActivity::class.java))
        val sample = android.activities.last()
        // as a user on this machine fills them: the address, and the host to connect to
        sample.findViewById<EditText>(R.id.urlText).setText("${backend.url()}/sample/image.png")
        // The host field takes only the backend's host name, taken from its URL.
        sample.findViewById<EditText>(R.id.postText).setText(HttpUrl.get(backend.url()).host())
        sample.findViewById<Button>(R.id.load_button).performClick()
        android.settle()
        val result = android.activities.last() as ResultActivity
        android.await { (result.findViewById<ImageView>(R.id.quic_image).drawable as? BitmapDrawable)?.bitmap != null }
        val image = (result.findViewById<ImageView>(R.id.quic_image).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(16, 16), listOf(image.width, image.height))
        // Takes the texts that contain "_ms : " in display order and parses the number after ": ";
        // they are destructured as connect, time to first byte and total.
        val (connect, ttfb, total) = texts(result.window.decorView).filter { "_ms : " in it }.map { it.substringAfter(": ").toLong() }
        // With the 30 ms delay, ttfb must be at least 30, total at least ttfb, and connect at most
        // ttfb; the three values form the failure message.
        assertTrue("$connect $ttfb $total", ttfb >= 30 && total >= ttfb && connect <= ttfb)
    }

    /** A failed fetch clears the image and shows the zero times. */
    @Test
    fun aFailedQuicFetchShowsNoImage() {
        // bytes that are no image decode to none, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Binds a free port and closes it at once, so connecting to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        android.open(Intent(app, TnetSampleActivity::class.java))
        val sample = android.activities.last()
        sample.findViewById<EditText>(R.id.urlText).setText("http://localhost:$closedPort/sample/image.png")
        sample.findViewById<EditText>(R.id.postText).setText("localhost")
        sample.findViewById<Button>(R.id.load_button).performClick()
        android.settle()
        val result = android.activities.last() as ResultActivity
        // Waits for "total_ms : 0"; the image view then holds a BitmapDrawable with no bitmap.
        android.await { "total_ms : 0" in texts(result.window.decorView) }
        assertNull((result.findViewById<ImageView>(R.id.quic_image).drawable as BitmapDrawable).bitmap)
    }
}
