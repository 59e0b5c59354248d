/*
 * Tests CoreNet.post2 against the backend: JSON bodies with common headers, parsing of replies,
 * and how business errors, HTTP errors and unreachable hosts reach the callback. The post helper
 * records the callback's code, message, parsed reply and whether it ran on the main looper, and
 * waits for it there. Some tests change the base URL through the cyriren.backend property and
 * setEnv, or turn on the galvalio config flag, and restore both in finally blocks so later tests
 * reach the backend again.
 */
package com.alletia.cyriren.utils.net

import android.os.Looper
import awaitMain
import backend.BackendStandIn
import com.alletia.cyriren.utils.config.ConfigCallback
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReply
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import galvalio.engine.GalvaLioEngine
import galvalio.engine.interceptor.GalvaLioInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import startApp

@RunWith(RobolectricTestRunner::class)
class CoreNetTest {
    private val backend = BackendStandIn()

    /**
     * onMain records whether the callback ran on the main looper.
     */
    private class Reply(val code: Int, val msg: String, val t: ClientKVReply?, val onMain: Boolean)

    private fun post(api: String): Reply {
        var reply: Reply? = null
        // The body is always the single field md5 with an empty value.
        CoreNet.getInstance().post2(api, mapOf("md5" to ""), object : INetCallback<ClientKVReply> {
            override fun onResult(code: Int, msg: String, t: ClientKVReply?) {
                reply = Reply(code, msg, t, Looper.myLooper() == Looper.getMainLooper())
            }
        })
        awaitMain { reply != null }
        return reply!!
    }

    @Before
    fun setUp() = startApp(backend)

    @After
    fun tearDown() = backend.stop()

    @Test
    fun postsJsonWithCommonHeadersAndParsesTheReply() {
        backend.reply("widget/info", """{"kv":{"a":"1"},"md5":"m1"}""")
        val reply = post("widget/info")
        assertEquals(0, reply.code)
        assertEquals(mapOf("a" to "1"), reply.t!!.kv)
        assertTrue(reply.onMain)
        val request = backend.requests().first { it.path == "/widget/info" }
        // The common headers appid and cpu_arc are expected on every post.
        assertEquals("103", request.getHeader("appid"))
        assertEquals("arm64-v8a", request.getHeader("cpu_arc"))
        assertEquals("""{"md5":""}""", request.body.readUtf8())
    }

    @Test
    fun businessAndServerErrorsReachTheCallback() {
        // A business error inside a 200 reply passes error.result as the code and errmsg as the
        // message.
        backend.reply("widget/info", """{"error":{"result":1001,"errmsg":"no auth"}}""")
        val business = post("widget/info")
        assertEquals(1001, business.code)
        assertEquals("no auth", business.msg)

        backend.reply("widget/info", MockResponse().setResponseCode(500).setBody("down"))
        val server = post("widget/info")
        // For an HTTP error the status becomes the code, the response body becomes the message,
        // and t stays null.
        assertEquals(500, server.code)
        assertEquals("down", server.msg)
        assertNull(server.t)
    }

    @Test
    fun setEnvSwitchesTheBaseUrl() {
        // With the property cleared, setEnv(0) uses the built-in DEV base URL, which this test
        // can't reach; the failure comes back as -1 with that host named in the message.
        System.clearProperty("cyriren.backend")
        try {
            CoreNet.getInstance().setEnv(0)
            assertEquals("ENV.DEV", CoreNet.getInstance().envName)
            val reply = post("widget/info")
            assertEquals(-1, reply.code)
            assertTrue(reply.msg, reply.msg.contains("tapi.backend.example"))
            // a base URL that makes no request still answers
            System.setProperty("cyriren.backend", "not a url")
            CoreNet.getInstance().setEnv(2)
            assertEquals(-1, post("widget/info").code)
        } finally {
            // Restores the property and env 2, which takes its base URL from that property, so
            // later posts reach the backend.
            System.setProperty("cyriren.backend", backend.url())
            CoreNet.getInstance().setEnv(2)
        }
        assertEquals("ENV.RELEASE", CoreNet.getInstance().envName)
        backend.reply("widget/info", "{}")
        assertEquals(0, post("widget/info").code)
    }

    /** With the "galvalio" config flag on, requests go through the QUIC engine. */
    @Test
    fun galvalioFlagSendsRequestsThroughTheQuicEngine() {
        // Fetches config with the flag set, then switches env away and back so the client the test
        // uses next is set up again after the flag change; ending on 2 keeps requests going to the
        // backend.
        fun useGalvalio(on: Boolean) {
            backend.setClientKv(mapOf("galvalio" to if (on) "1" else "0"))
            var done = false
            PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), object : ConfigCallback {
                override fun onResult(code: Int, kv: Map<String, String>) { done = true }
            }, true, false)
            awaitMain { done }
            CoreNet.getInstance().setEnv(0)
            CoreNet.getInstance().setEnv(2)
        }
        useGalvalio(true)
        try {
            // Reads the engine's sequence counter before any QUIC request is made.
            val sent = GalvaLioEngine.getSequence().get()
            backend.reply("widget/info", """{"kv":{"via":"quic"}}""")
            assertEquals(mapOf("via" to "quic"), post("widget/info").t!!.kv)
            backend.reply("widget/info", MockResponse().setResponseCode(404).setBody("gone"))
            val missing = post("widget/info")
            assertEquals(404, missing.code)
            assertEquals("gone", missing.msg)
            // Two requests went through the engine, the success and the 404, and each moved the
            // sequence forward by one.
            assertEquals(sent + 2, GalvaLioEngine.getSequence().get())
            // a header sent twice keeps both values
            backend.reply("widget/info", MockResponse().addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"))
            // Runs a plain OkHttp call through the interceptor alone, to check how repeated
            // response headers are handled.
            OkHttpClient.Builder().addInterceptor(GalvaLioInterceptor()).build()
                .newCall(Request.Builder().url(backend.url() + "/widget/info").build()).execute()
                .use { assertEquals(listOf("a=1", "b=2"), it.headers("Set-Cookie")) }
            // a server that can't be reached fails the request
            System.setProperty("cyriren.backend", "http://localhost:${ServerSocket(0).use { it.localPort }}")
            CoreNet.getInstance().setEnv(2)
            assertEquals(-1, post("widget/info").code)
        } finally {
            System.setProperty("cyriren.backend", backend.url())
            // Turns the flag back off after restoring the property, so later tests don't use the
            // QUIC engine.
            useGalvalio(false)
        }
    }
}
