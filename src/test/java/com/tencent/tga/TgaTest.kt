/*
 * Robolectric tests for the TGA logging and token code. TLog and TLogForReport are static loggers
 * that write to logcat and, once a file appender is enabled for a folder, to their own text file.
 * A rolling file appender and the SHA-256 token builder are tested on their own. The loggers keep
 * their switches in static state, so each test sets the folder and the debug flag before logging,
 * then reads the files or ShadowLog.
 */
package com.tencent.tga

import android.os.Environment
import android.text.format.DateFormat
import android.util.Log
import com.tencent.tga.md5.TGASHA256EncryptUtil
import com.tencent.tga.tlog.Level
import com.tencent.tga.tlog.TLog
import com.tencent.tga.tlog.TLogForReport
import com.tencent.tga.tlog.appender.RollingFileAppender
import com.tencent.tga.tlog.layout.ReportLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TgaTest {
    /**
     * Log files go under livesdklog in the app's files folder.
     */
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "livesdklog")

    /**
     * Gives each logcat entry for the tag as its priority and the text after the first "] ", which
     * drops whatever precedes the message.
     */
    private fun logcat(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg.substringAfter("] ") }

    /** TLog writes to logcat and to tga_plugin.txt, each at its level. */
    @Test
    fun tlogWritesLogcatAndFileByLevel() {
        // File on and debug off: debug lines are dropped everywhere, info reaches the file but not
        // logcat, and warnings reach both.
        TLog.enableFileAppender(true, dir.path)
        TLog.enableDebug(false)
        TLog.d("t1", "debug off")
        TLog.i("t1", "info %s", "kept")
        TLog.w("t1", "warned")
        val file = File(dir, "tga_plugin.txt")
        // The two space-separated fields before the level are cut off, leaving "I/t1: info kept",
        // which also shows the format argument was applied.
        assertEquals(listOf("I/t1: info kept", "W/t1: warned"), file.readLines().map { it.substringAfter(' ').substringAfter(' ') })
        assertEquals(listOf(Log.WARN to "warned"), logcat("t1"))

        TLog.enableDebug(true)
        // With debug on, a debug line reaches both the file and logcat.
        TLog.d("t1", "debug on")
        assertTrue(file.readLines().last().endsWith("D/t1: debug on"))
        assertEquals(Log.DEBUG to "debug on", logcat("t1").last())
    }

    /** TLogForReport logs to report_data.txt when its file is on: all of it in debug mode, from INFO up out of it. */
    @Test
    fun reportLogFollowsTheDebugLevelAndTheFileSwitch() {
        TLogForReport.enableFileAppender(true, dir.path)
        TLogForReport.enableDebug(true)
        // In debug mode the report logger writes info to report_data.txt and to logcat.
        TLogForReport.i("r1", "sent")
        assertTrue(File(dir, "report_data.txt").readLines().last().endsWith("I/r1: sent"))
        assertEquals(listOf(Log.INFO to "sent"), logcat("r1"))

        TLogForReport.enableDebug(false)
        // Out of debug mode, debug is dropped and error is written, its line ending in a newline.
        TLogForReport.d("r1", "dropped")
        TLogForReport.e("r1", "kept")
        val report = File(dir, "report_data.txt").readText()
        assertTrue(report.contains("E/r1: kept\n") && !report.contains("dropped"))

        val off = File(dir, "off")
        // With the file switched off, nothing is created at the given folder, while logcat still
        // gets the line.
        TLogForReport.enableFileAppender(false, off.path)
        TLogForReport.enableDebug(true)
        TLogForReport.i("r1", "logcat only")
        assertFalse(off.exists())
        assertEquals(Log.INFO to "logcat only", logcat("r1").last())

        // after an uninit, debug turns it on again
        TLogForReport.unInit()
        // After unInit, turning debug on again is enough to log to logcat under a new tag.
        TLogForReport.enableDebug(true)
        TLogForReport.i("r2", "back")
        assertEquals(Log.INFO to "back", logcat("r2").last())
    }

    /** TLogger.f appends to the day's file under tgp on external storage; d goes to the report log. */
    @Test
    fun tloggerWritesTheDaysFile() {
        // The day's file is on external storage, so the shadow marks it as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TLogForReport.enableDebug(true)
        val logger = TLogForReport.TLogger("club", "p")
        // f writes its message after a colon at the end of a line in the day's file.
        logger.f("forced")
        logger.d("hello")
        // The same date pattern as the file name, so the test reads today's file.
        val day = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis())
        val file = File(Environment.getExternalStorageDirectory(), "tgp/${day}_im_log.txt")
        assertTrue(file.readLines().last().endsWith(":forced"))
        // d logs under the tag "club:p", the two constructor arguments joined by a colon, and the
        // line ends with <p>, the thread id in parentheses and the text.
        assertTrue(logcat("club:p").last().second.endsWith("<p>(${Thread.currentThread().id}) hello"))
    }

    /**
     * With a 60-byte limit, each roll follows the append that takes the file past the limit: after
     * "second" both lines move to roll.txt.1, "third" starts a new roll.txt, and "fourth line"
     * pushes that past 60 too, so it replaces roll.txt.1 and no roll.txt is left.
     */
    @Test
    fun fileRollsOverAtItsMaximumSize() {
        val appender = RollingFileAppender(ReportLayout(), File(dir, "roll.txt").path, false)
        appender.setMaximumFileSize(60)
        appender.append(Level.INFO, "t", "first line of the roll test")
        appender.append(Level.INFO, "t", "second")
        appender.append(Level.INFO, "t", "third")
        assertEquals(2, File(dir, "roll.txt.1").readLines().size)
        assertTrue(File(dir, "roll.txt").readText().contains("third"))
        appender.append(Level.INFO, "t", "fourth line")
        // one backup: the first file is gone
        assertTrue(File(dir, "roll.txt.1").readText().contains("fourth"))
        assertFalse(File(dir, "roll.txt.2").exists())
        assertFalse(File(dir, "roll.txt").exists())
    }

    /** The token is the SHA-256 of id, time, random chars and secret joined in that order. */
    @Test
    fun tokenIsTheSha256OfTheJoinedParts() {
        // With an empty secret the joined text is "abc", whose SHA-256 in lowercase hex is the
        // well-known test vector shown.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", TGASHA256EncryptUtil.getToken("a", "b", "c", ""))
        // The parts are joined with no separator, so moving a character between arguments gives
        // the same token.
        assertEquals(TGASHA256EncryptUtil.getToken("ab", "c", "", ""), TGASHA256EncryptUtil.getToken("a", "bc", "", ""))
    }
}
