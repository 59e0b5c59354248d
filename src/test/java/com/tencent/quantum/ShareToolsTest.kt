/*
 * Robolectric tests for UnzipRunable and the open-host ticket and info services. UnzipRunable
 * unpacks an archive into a folder and records an event type and a count of bytes written. Each
 * unzip test builds its archive in the app's files folder, runs the task on the test thread, then
 * reads the event, the count and the extracted files. The service test collects callback answers
 * in a blocking queue, because the failures arrive on a thread other than the caller's.
 */
package com.tencent.quantum

import com.bytedance.sdk.open.aweme.core.OpenCallback
import com.tencent.quantum.share.UnzipRunable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zipOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ShareToolsTest {
    /**
     * A getter, so each use reads the files folder of the application that Robolectric set up for
     * the running test.
     */
    private val dir get() = RuntimeEnvironment.getApplication().filesDir
    /**
     * The thread that constructs the test instance; onFail compares the current thread against it
     * to tell whether an answer came from elsewhere.
     */
    private val caller = Thread.currentThread()

    /** The archive is unpacked; progress counts the bytes written and the event ends as Success. */
    @Test
    fun unzipReportsProgressAndSuccess() {
        // Two entries of 5 and 3 bytes, one of them in a subfolder, so the expected progress is 5
        // + 3 = 8 and the nested folder must be created.
        val zip = File(dir, "pack.zip").apply { writeBytes(zipOf("a/one.txt" to "12345", "two.txt" to "678")) }
        val task = UnzipRunable(zip.path, "$dir/out")
        assertEquals("", task.eventType)
        task.run()
        assertEquals("Success", task.eventType)
        assertEquals(8L, task.progress)
        assertEquals("12345", File(dir, "out/a/one.txt").readText())
    }

    /**
     * The entry named ../evil.txt would land beside out rather than in it; the run still ends as
     * Success, only ok.txt is written, and a missing archive ends as Fail.
     */
    @Test
    fun unzipSkipsEntriesOutsideItsFolderAndFailsOnABadArchive() {
        val zip = File(dir, "slip.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("../evil.txt")); out.write("x".toByteArray())
            out.putNextEntry(ZipEntry("ok.txt")); out.write("y".toByteArray())
        }
        val task = UnzipRunable(zip.path, "$dir/out")
        task.run()
        assertEquals(listOf("Success", "y"), listOf(task.eventType, File(dir, "out/ok.txt").readText()))
        assertFalse(File(dir, "evil.txt").exists())

        // There is no file at this path, so opening the archive fails.
        val missing = UnzipRunable("$dir/none.zip", "$dir/out2")
        missing.run()
        assertEquals("Fail", missing.eventType)
    }

    /** The host services serve no ticket (41001, off the caller's thread) and no host data. */
    @Test
    fun openHostServicesAnswerAsWritten() {
        // A blocking queue lets the test thread wait up to 5 seconds for each answer posted from
        // another thread; poll gives null if none comes in time.
        val answers = LinkedBlockingQueue<String>()
        val callback = object : OpenCallback<String> {
            override fun onSuccess(result: String) { answers.add("ok $result") }
            override fun onFail(code: Int, msg: String) { answers.add("$code $msg ${Thread.currentThread() != caller}") }
        }
        OpenHostTicketServiceImpl().requestAccessCode("app", "https://r.example", callback)
        OpenHostTicketServiceImpl().requestClientCode("app", callback)
        // Both requests answer onFail with code 41001 and its message, and true shows each answer
        // ran off the caller's thread.
        assertEquals(List(2) { "41001 没有实现 true" }, List(2) { answers.poll(5, TimeUnit.SECONDS) })
        val info = OpenHostInfoServiceImpl()
        // All eight host fields read as empty strings, and extraInfo gives null.
        assertEquals(List(8) { "" }, listOf(info.installId, info.deviceId, info.appId, info.appName, info.channel, info.versionCode, info.versionName, info.updateVersionCode))
        assertNull(info.extraInfo())
    }

}
