/*
 * Checks the game-facing calls on GRobot. These cover a game start that stores the game id and
 * opens the native log, opening and closing the native page, and speech and global callbacks
 * reaching the implementation. Each test starts the game against its own backend, uses Android to
 * open pages and let work settle, and stops the backend afterwards.
 */
package com.tencent.grobot

import Android
import backend.BackendStandIn
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.core.GRobotManager
import com.tencent.grobot.core.VoiceCallback
import com.tencent.grobot.voice.VoiceService
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.EventDispatcher
import com.tencent.up.nb.core.NBBaseFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The game's calls on the static facade GRobot. */
@RunWith(RobolectricTestRunner::class)
class GRobotTest {
    private val backend = BackendStandIn()
    private val android = Android()

    @After
    fun stop() = backend.stop()

    @Test
    fun bootstrapLoadsTheImplementationAndStartsTheNativeLogInTheMainProcess() {
        startGame(backend)
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("grobot_sdkfix", 0)
        assertEquals(GAME, prefs.getString("game_id", null))
        // The native log starts under the app's files/grobot/log folder with debug set to 0.
        assertTrue(logs("GRobotNative").any { it.startsWith("InitLog ") && it.endsWith("files/grobot/log debug=0") })
        assertTrue(logs("GRobotImpl").contains("init, config https://log.example/config"))
    }

    @Test
    fun showNativeViewOpensThePageAndTheCloseCallsCloseIt() {
        startGame(backend)
        assertFalse(GRobot.isShowing())
        val page = android.openPage(backend)
        assertTrue(GRobot.isShowing())
        // The page hosts exactly one fragment, the SDK's base fragment.
        assertTrue(page.supportFragmentManager.fragments.single() is NBBaseFragment)
        // no package was on the device: the game heard so while it downloaded
        assertTrue(logs("GRobotNative").contains("globalCallback 1003 No exist pack."))
        GRobot.closeNativeView()
        // Lets the close run its queued work before the page is checked.
        android.settle()
        assertTrue(page.isFinishing)
        assertFalse(GRobot.isShowing())

        val again = android.openPage(backend)
        // The other close call ends a page the same way.
        GRobot.closeGCloudView()
        android.settle()
        assertTrue(again.isFinishing)
    }

    @Test
    fun speechToTextAndGlobalEventsReachTheImplementation() {
        startGame(backend)
        val voice = GRobotManager.getInstance().getServices("VoiceService") as VoiceService
        var text: JSONObject? = null
        voice.startRecode(VoiceCallback { text = it })
        // The text and code come back to the recorder's callback as {"code":0,"result":"hello"}.
        GRobot.OnSpeechToText("hello", 0)
        assertEquals("""{"code":0,"result":"hello"}""", text.toString())

        val page = android.openPage(backend)
        GRobot.onGlobalCallback(7, "paused")
        // The open page's event dispatcher keeps what it received, keyed by event name.
        val events = page.page()!!.hippyEngine.engineContext
            .moduleManager.getJavaScriptModule(EventDispatcher::class.java).received
        val event = events.single { it.key == "onGlobalCallback" }.value as HippyMap
        // The event id and content arrive in a HippyMap under eventId and content.
        assertEquals(7, event.get("eventId"))
        assertEquals("paused", event.getString("content"))
    }
}
