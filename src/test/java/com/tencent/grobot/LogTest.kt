package com.tencent.grobot

import Android
import android.app.Activity
import android.util.Log
import backend.BackendStandIn
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.api.common.ApiLog
import com.tencent.grobot.sdkfix.impl.LoggerForResHub
import com.tencent.grobot.sdkfix.impl.PatchLog
import com.tencent.grobot.system.MultiProcessHelper
import com.tencent.up.nb.core.utils.TLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The SDK's log: the Java loggers, kept until the native log starts, and the relay from another process. */
@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val backend = BackendStandIn()

    @After
    fun stop() = backend.stop()

    /** The lines that reached logcat through the native log (they come after its InitLog). */
    private fun native(tag: String): List<String> {
        val logs = ShadowLog.getLogs()
        val start = logs.indexOfFirst { it.tag == "GRobotNative" && it.msg.startsWith("InitLog") }
        return logs.drop(start + 1).filter { it.tag == tag }.map { it.msg }
    }

    @Test
    fun javaLogsAreKeptUntilTheNativeLogStartsThenGoThere() {
        forgetGRobot()
        ApiLog.i("Early", "api %d", 1)
        PatchLog.w("Early", "patch %s", "two")
        LoggerForResHub().e("Early", "reshub")
        startGame(backend)
        assertEquals(listOf("api 1", "patch two", "reshub"), native("Early").filter { it.startsWith("---") }.map { it.substring(16) })

        ApiLog.e("Late", "now %s", "native")
        PatchLog.e("Late", "with error", IllegalStateException("bad"))
        Logger.Log(Logger.LogLevel.Warn, "Late", "direct")
        assertEquals("now native", native("Late")[0])
        assertTrue(native("Late")[1].startsWith("with error\njava.lang.IllegalStateException: bad"))
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Late").last().type)
    }

    @Test
    fun theCacheKeepsTheLatestThousandLines() {
        forgetGRobot()
        repeat(1005) { ApiLog.d("Many", "line %d", it) }
        startGame(backend)
        // the oldest went: the SDK's own start-up lines took their places too
        val replayed = native("Many").filter { it.startsWith("---") }
        assertTrue(replayed.size in 990..999)
        assertTrue(replayed.first().endsWith(" line ${1005 - replayed.size}"))
        assertTrue(replayed.last().endsWith(" line 1004"))
    }

    @Test
    fun aLogInAnotherProcessReachesGRobotPrintLog() {
        forgetGRobot()
        // the isolated web page's process: the SDK's host is its screen, and it binds the service
        GRobot.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        MultiProcessHelper.getInstance()
        Android().settle()
        TLog.i("WebPage", "from the page's process")
        MultiProcessHelper.destroyInstance()
        // the main process's GRobot.printLog kept it: it comes with the lines that wait for the native log
        GRobot.setSdkInitExParams(GRobot.SdkInitExParams(GAME, PLAYER, false))
        backend.start()
        GRobot.init("https://log.example/config")
        assertTrue(native("WebPage").single().startsWith("---"))
        assertTrue(native("WebPage").single().endsWith(" from the page's process"))
    }
}
