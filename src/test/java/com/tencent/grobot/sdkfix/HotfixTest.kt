package com.tencent.grobot.sdkfix

import Android
import backend.BackendStandIn
import com.tencent.grobot.GAME
import com.tencent.grobot.PLAYER
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.api.SdkfixHelper
import com.tencent.grobot.forgetGRobot
import com.tencent.grobot.startGame
import md5
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The SDK's hot patch (SdkfixHelper, PatchManager) and the native libraries it redirects. */
@RunWith(RobolectricTestRunner::class)
class HotfixTest {
    private val backend = BackendStandIn()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same bytes serve as both the app's copy and the patched copy, so tests tell them apart
     * only by path.
     */
    private val library = File("target/native/libgrobot.so").readBytes()

    @Before
    fun installApp() {
        // as Android installs the app for arm64: its libraries in lib/arm64
        app.applicationInfo.nativeLibraryDir = "${app.dataDir}/lib/arm64"
        // The folder is created first, because writeBytes does not create parent directories.
        File(app.applicationInfo.nativeLibraryDir).mkdirs()
        File(app.applicationInfo.nativeLibraryDir, "libgrobot.so").writeBytes(library)
    }

    @After
    fun stop() = backend.stop()

    /** A patch's files: its metadata for [baseVersion] and a patched libgrobot. */
    private fun patch(baseVersion: String) = mapOf(
        "metadata.json" to JSONObject(mapOf("baseVersion" to baseVersion, "patchVersion" to "p1", "gitHash" to "h1",
            "jniLibs" to listOf("arm64-v8a/libgrobot.so"))).toString().toByteArray(),
        "jni/arm64-v8a/libgrobot.so" to library)

    /** Puts [files] in the test patch folder, where testers leave a patch. */
    private fun testHotfix(files: Map<String, ByteArray>) = files.forEach { (name, bytes) ->
        File(app.getExternalFilesDir(null), "test_hotfix/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    }

    /**
     * The path reported when no patch applies: the app's own library in the native library folder.
     */
    private val original get() = "${app.applicationInfo.nativeLibraryDir}/libgrobot.so"

    @Test
    fun aPatchForThisVersionRedirectsTheNativeLibraries() {
        testHotfix(patch("5.1.3.121"))
        startGame(backend)
        val patched = File(app.cacheDir, "test_hotfix/jni/arm64-v8a/libgrobot.so").path
        assertEquals(patched, GRobot.getSoPath("grobot"))
        // loadSo gives a nonzero value for a library it loaded and 0 for one it cannot find, as
        // the missing library in the next test shows.
        assertNotEquals(0L, GRobot.loadSo("grobot", 2))
        // The active patch folder is the copy in the cache dir, not the external folder the tester
        // filled.
        assertEquals(File(app.cacheDir, "test_hotfix").path, PatchManager.getActivePatchDir())
        // a library that the patch has not: the app's own
        assertEquals("${app.applicationInfo.nativeLibraryDir}/libother.so", GRobot.getSoPath("other"))
    }

    @Test
    fun withoutAPatchTheAppsOwnLibrariesLoad() {
        startGame(backend)
        assertEquals(original, GRobot.getSoPath("grobot"))
        assertNotEquals(0L, GRobot.loadSo("grobot", 2))
        assertEquals(0L, GRobot.loadSo("missing", 2))
    }

    @Test
    fun aPatchForAnotherVersionOrThatCrashedIsRefused() {
        testHotfix(patch("5.1.2.100"))
        startGame(backend)
        assertEquals(original, GRobot.getSoPath("grobot"))
        // An empty string means that no patch is active.
        assertEquals("", PatchManager.getActivePatchDir())

        testHotfix(patch("5.1.3.121"))
        // The right-version patch overwrites the same test folder files, and only the next start
        // reads them.
        restart()
        assertEquals(File(app.cacheDir, "test_hotfix/jni/arm64-v8a/libgrobot.so").path, GRobot.getSoPath("grobot"))
        // it crashes while the guard watches: the next start leaves it out
        PatchErrorGuard.onCrashHappened("boom")
        // The patch files are unchanged, yet after the recorded crash the next start falls back to
        // the app's library.
        restart()
        assertEquals(original, GRobot.getSoPath("grobot"))
    }

    @Test
    fun theFetcherDeliversAPatchForTheNextStart() {
        startGame(backend)
        val zip = zipOfBytes(patch("5.1.3.121"))
        backend.reply("pkg/patch.zip", MockResponse().setBody(Buffer().write(zip)))
        // The resource endpoint answers with version p2, the zip's URL and the md5 of exactly the
        // served bytes.
        backend.reply("reshub/res", JSONObject(mapOf("version" to "p2", "url" to "${backend.url()}/pkg/patch.zip", "md5" to md5(zip))).toString())
        restart()
        // The start that fetches a patch does not use it; it still reports the app's own library.
        assertEquals(original, GRobot.getSoPath("grobot"))
        val delivered = File(app.filesDir, "sdkfix/p2/jni/arm64-v8a/libgrobot.so")
        // Waits until the zip is unpacked into sdkfix/p2 and the sdk_fix preferences hold a hotfix
        // entry.
        Android().await { delivered.exists() && app.getSharedPreferences("sdk_fix", 0).contains("hotfix") }
        restart()
        assertEquals(delivered.path, GRobot.getSoPath("grobot"))
        val request = backend.requests().last { it.path!!.startsWith("/reshub/res") }.requestUrl!!
        assertEquals(GAME, request.queryParameter("game_id"))
        assertEquals("5.1.3.121", request.queryParameter("sdk_version"))
    }

    @Test
    fun anotherProcessAppliesThePatchThatTheMainProcessApplied() {
        testHotfix(patch("5.1.3.121"))
        startGame(backend)
        forgetGRobot()
        // Only the helper is initialised here, as another process would do it. It still finds the
        // patch in the cache dir that the main process applied.
        SdkfixHelper.init(app, GRobot.SdkInitExParams(GAME, PLAYER, false), false)
        assertEquals(File(app.cacheDir, "test_hotfix/jni/arm64-v8a/libgrobot.so").path, PatchManager.getPatchSoPath("grobot"))
    }

    /** The game starts again, in a new process: the files stay. */
    private fun restart() {
        forgetGRobot()
        GRobot.setActivity(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        GRobot.init("https://log.example/config")
    }

    private fun zipOfBytes(files: Map<String, ByteArray>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // Each entry's bytes follow its putNextEntry. use closes the zip stream, which finishes
        // the archive before toByteArray reads it.
        java.util.zip.ZipOutputStream(out).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(java.util.zip.ZipEntry(name)); zip.write(bytes) } }
        return out.toByteArray()
    }
}
