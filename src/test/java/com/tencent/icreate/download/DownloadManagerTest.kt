/*
 * Exercises DownloadManager's single and batch downloads against the local backend, writing under
 * filesDir/res. Report collects a handler's callbacks in order along with its last progress value,
 * and each test waits on the main looper until finish is reported. The cases are: a download that
 * goes to a temporary file and is renamed; a batch in which one entry fails; a temporary path
 * blocked by a folder, then a retry; and cancelling a slow download that replaces an existing
 * file.
 */
package com.tencent.icreate.download

import awaitMain
import backend.BackendStandIn
import com.tencent.icreate_network.download.DownLoadHandler
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val backend = BackendStandIn()
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "res").path

    /** What a download reported, in order. */
    private class Report : DownLoadHandler() {
        val events = mutableListOf<String>()
        /**
         * The last value reported, which is 1f once the whole body has arrived.
         */
        var progress = 0f
        override fun onProgress(progress: Float) { this.progress = progress }
        override fun onSuccess(isSuccess: Boolean, bytesWritten: Long?, path: String?) { events += "success $path" }
        override fun onFailure(statusCode: String?, throwable: Throwable?) { events += "failure" }
        override fun onFinish() { events += "finish" }
    }

    @Before
    fun setUp() {
        backend.start()
    }

    @After
    fun stop() = backend.stop()

    /**
     * throttleBody sends one byte per second, so a throttled download is still running when the
     * test acts on it.
     */
    private fun serve(path: String, body: String, throttled: Boolean = false) = backend.reply(path, MockResponse().setBody(Buffer().writeUtf8(body))
        .apply { if (throttled) throttleBody(1, 1, TimeUnit.SECONDS) })

    @Test
    fun aDownloadReportsProgressAndRenamesItsTemporaryFile() {
        serve("res/sticker.pag", "pag data")
        val report = Report()

        // the host as the template gives it; the backend on this machine answers for it
        DownloadManager.downloadRes(DownloadEntity("https://cdn.example/res/sticker.pag", "sticker.pag", dir), report)
        awaitMain { "finish" in report.events }

        // Success carries the file name rather than the full path, and it comes before finish.
        assertEquals(listOf("success sticker.pag", "finish"), report.events)
        assertEquals(1f, report.progress)
        // Only the final file remains in the folder: the .tmp file was renamed, not left beside
        // it.
        assertEquals(listOf("sticker.pag"), File(dir).list()!!.toList())
        assertEquals("pag data", File(dir, "sticker.pag").readText())
    }

    @Test
    fun aBatchFinishesWithTheCountOfItsSuccessesWhenOneFails() {
        serve("res/a", "a")
        var finished: Int? = null
        val failed = mutableListOf<String>()
        // No reply is served for res/missing, so entry b fails while a succeeds.
        val batch = mutableListOf(DownloadEntity("${backend.url()}/res/a", "a", dir), DownloadEntity("${backend.url()}/res/missing", "b", dir))

        DownloadManager.downloadRes(batch, -1, object : IMultiDownloadListener {
            override fun onProgress(progress: Float) {}
            override fun onFailure(downloadInfo: DownloadEntity, msg: String?, cause: Throwable?) { failed += downloadInfo.fileName }
            override fun onFinish(successCount: Int) { finished = successCount }
            override fun onCancel() {}
        })
        // onFinish is the last callback, so failures have already been recorded when the wait
        // ends.
        awaitMain { finished != null }

        assertEquals(1, finished)
        assertEquals(listOf("b"), failed)
    }

    @Test
    fun aFileThatCantBeWrittenFailsAndCanBeAskedForAgain() {
        File(dir, "x.tmp").mkdirs() // a folder where the download's temporary file goes
        serve("res/x", "x")
        val first = Report()
        DownloadManager.downloadRes(DownloadEntity("${backend.url()}/res/x", "x", dir), first)
        awaitMain { "finish" in first.events }
        // The temporary path is a folder and cannot be written, so failure comes before finish and
        // no success is reported.
        assertEquals(listOf("failure", "finish"), first.events)

        // Once the blocking folder is removed and the reply served again, a second request for the
        // same entity writes the file.
        File(dir, "x.tmp").delete()
        serve("res/x", "x")
        val second = Report()
        DownloadManager.downloadRes(DownloadEntity("${backend.url()}/res/x", "x", dir), second)
        awaitMain { "finish" in second.events }
        assertEquals("x", File(dir, "x").readText())
    }

    @Test
    fun cancellingRemovesTheFileBeingReplaced() {
        File(dir).mkdirs()
        // An existing file with the target name, which the download would replace.
        File(dir, "bgm").writeText("an older, shorter bgm")
        serve("res/bgm", "the new bgm, sent slowly", throttled = true)
        val report = Report()

        DownloadManager.downloadRes(DownloadEntity("${backend.url()}/res/bgm", "bgm", dir), report)
        // Waiting for some progress makes sure the transfer has begun before cancelAll.
        awaitMain { report.progress > 0f }
        DownloadManager.cancelAll()
        awaitMain { "finish" in report.events }

        assertEquals(listOf("failure", "finish"), report.events)
        // Cancelling leaves neither the older file nor the partial .tmp.
        assertFalse(File(dir, "bgm").exists() || File(dir, "bgm.tmp").exists())
    }
}
