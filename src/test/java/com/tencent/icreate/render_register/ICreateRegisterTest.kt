/*
 * Runs ICreateRegister.register against the local backend and records whether it finishes (with a
 * boolean) or fails (with a message). The first test serves a zip of four libraries and a res
 * folder under the name that ProcessBitCheck picks for this process. It checks the unpacked files,
 * that no licence is copied so registration finishes with false, and that the progress dialog
 * closed. The second test serves nothing and expects a failure message mentioning 404.
 */
package com.tencent.icreate.render_register

import android.app.Activity
import android.widget.TextView
import awaitMain
import backend.BackendStandIn
import com.tencent.icreate.render_register.entity.Licence
import com.tencent.icreate.render_register.lightsdk.LightRegConfig
import com.tencent.icreate.render_register.lightsdk.ProcessBitCheck
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import zipOf

@RunWith(RobolectricTestRunner::class)
class ICreateRegisterTest {
    private val backend = BackendStandIn()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // as the highlight creator configures it: the licence asset, its app id and entry
    private val config = LightRegConfig.Builder(activity).setLicence(Licence("license.codev.lic", "app", "highlight")).build()
    /**
     * Both stay null until a callback fires; register() waits for either one.
     */
    private var finished: Boolean? = null
    private var failed: String? = null

    @Before
    fun setUp() {
        backend.start()
    }

    @After
    fun stop() = backend.stop()

    private fun register() {
        // A null failure message is stored as an empty string, so the wait still ends on that
        // failure.
        ICreateRegister.register(activity, config, { failed = it ?: "" }) { finished = it }
        awaitMain { finished != null || failed != null }
    }

    @Test
    fun downloadsAndUnzipsTheLightAssetsThenStopsAtTheLicence() {
        val libs = listOf("libc++_shared.so", "libv8jni.so", "libace_zplan.so", "liblight-sdk.so")
        val zipName = ProcessBitCheck.getLightResName(activity)
        // Served under the name getLightResName gives, so the request path matches what this
        // process asks for.
        backend.reply("k6/42610/$zipName", MockResponse().setBody(Buffer().write(zipOf(*libs.map { it to "elf" }.toTypedArray(), "res/pack.json" to "{}"))))

        register()

        val dir = File(ICreateRegister.getLightAssetsDir(activity))
        // Only the four libraries and the res folder; the downloaded zip is not left in this
        // folder.
        assertEquals((libs + "res").sorted(), dir.list()!!.sorted())
        assertEquals("{}", File(dir, "res/pack.json").readText())
        // no licence ships, so none is copied and the SDK's libraries are refused
        assertFalse(File(activity.filesDir, "license.codev.lic").exists())
        assertEquals(false, finished)
        assertNull(failed)
        // the download panel showed the progress, then closed
        val panel = ShadowDialog.getLatestDialog()
        // The dialog's text, read after it closed, shows the final 100% progress.
        assertEquals("渲染资源下载中100%", panel.findViewById<TextView>(R.id.description_tv).text.toString())
        assertFalse(panel.isShowing)
    }

    @Test
    fun aFailedDownloadGivesOnFailed() {
        register()

        // No reply is set, so the download fails and the message carries the 404 status.
        assertTrue(failed!!.contains("404"))
        assertNull(finished)
    }
}
