/*
 * Checks the Track reporter and its HttpTask. An event sent before a content provider is set
 * produces no request. Once init has run, events are posted as a form to /kv, carrying the common
 * parameters from the ContentProvider and from IParamProvider. A special channel uses its own id
 * and answers through a callback. HttpTask's direct call returns the code and body, and run()
 * routes a 200 reply to onSuccess while a non-200 reply or a failed connection goes to onFail.
 */
package com.tencent.box

import backend.BackendStandIn
import com.tencent.box.trackLite.ContentProvider
import com.tencent.box.trackLite.IParamProvider
import com.tencent.box.trackLite.Track
import com.tencent.box.trackLite.http.HttpCallback
import com.tencent.box.trackLite.http.HttpTask
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private val backend = BackendStandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Of this provider's values, only env and room_id are checked in the sent form.
     */
    private val host = object : IParamProvider {
        override fun getEnv() = "test"
        override fun getMatchName() = ""
        override fun getRoomID() = "r9"
        override fun getTournamentId() = ""
    }

    @Before
    fun setUp() {
        backend.start()
    }

    @After
    fun tearDown() {
        // Track is a singleton; it is destroyed after each test so its state does not carry into
        // the next.
        Track.getInstance().destroy()
        backend.stop()
    }

    /**
     * Consumes the body, so each request is parsed here only once.
     */
    private fun form(request: RecordedRequest) = request.body.readUtf8().split("&")
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /**
     * Waits up to 10 s for the first request and returns the latest one.
     */
    private fun awaitRequest(): RecordedRequest {
        val end = System.currentTimeMillis() + 10_000
        while (backend.requests().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no request" }
            Thread.sleep(10)
        }
        return backend.requests().last()
    }

    /**
     * Turns both outcomes into strings, so one queue can be asserted on.
     */
    private fun callback(results: LinkedBlockingQueue<String>) = object : HttpCallback {
        override fun onSuccess(response: String) { results.add("ok $response") }
        override fun onFail(code: Int, msg: String) { results.add("fail $code $msg") }
    }

    /** An event goes to the Atta endpoint with the common parameters and v1, v2, ... */
    @Test
    fun eventIsSentWithTheCommonParameters() {
        // Sent before any provider is set; the single request counted below shows this event never
        // goes out.
        Track.getInstance().event("dropped", HashMap())
        Track.getInstance().setContentProvider(ContentProvider.Builder(host).setAttaId("a1").setToken("t1").setOpenID("o1").setBusiness("box").build())
            .init(app)
        Track.getInstance().event("box_tv_auth", Track.getInstance().buildAdditionParamsMap("0", "12"))
        val request = awaitRequest()
        assertEquals(1, backend.requests().size)
        assertEquals("POST /kv", "${request.method} ${request.path}")
        val sent = form(request)
        val dm = app.resources.displayMetrics
        for ((k, v) in mapOf("attaid" to "a1", "token" to "t1", "openid" to "o1", "business" to "box", "env" to "test", "room_id" to "r9",
                "event_type" to "box_tv_auth", "event_name" to "", "v1" to "0", "v2" to "12", "resolution" to "${dm.heightPixels}x${dm.widthPixels}")) {
            assertEquals(k, v, sent[k])
        }
    }

    /** A special channel is another Atta id; with no token of its own it takes the provider's, and the callback gets the reply. */
    @Test
    fun specialChannelReportsToItsCallback() {
        // The backend answers kv with a JSON body, which the callback receives unchanged.
        backend.reply("kv", """{"ok":1}""")
        Track.getInstance().setContentProvider(ContentProvider.Builder(host).setAttaId("a1").setToken("t1").build()).init(app)
        val results = LinkedBlockingQueue<String>()
        Track.getInstance().eventToSpecialChannel("c7", "type", "name", "path", "sub", mapOf("k" to "v"), callback(results))
        assertEquals("""ok {"ok":1}""", results.poll(10, TimeUnit.SECONDS))
        val sent = form(backend.requests().last())
        // attaid is the channel c7 while the token falls back to t1, and each entry of the extra
        // map becomes a field of its own.
        assertEquals(listOf("c7", "t1", "name", "path", "sub", "v"), listOf("attaid", "token", "event_name", "event_path", "event_subtype", "k").map { sent[it] })
    }

    /** doRequestSync returns the server's reply; run() hands it to the callback, and a non-200 reply to onFail. */
    @Test
    fun httpTaskReturnsAndHandsOnTheReply() {
        backend.reply("echo", """{"a":1}""")
        backend.reply("gone", MockResponse().setResponseCode(404).setBody("missing"))
        // The direct call sends the header map and the given body, and returns the code and the
        // reply body.
        val sync = HttpTask("${backend.url()}/echo", null, mapOf("h" to "1"), null).doRequestSync("${backend.url()}/echo", "x=1")
        assertEquals(listOf<Any>(200, """{"a":1}"""), listOf(sync.code, sync.response))
        assertEquals("1", backend.requests().last().getHeader("h"))
        assertEquals("x=1", backend.requests().last().body.readUtf8())

        val results = LinkedBlockingQueue<String>()
        // The body x=2 given to the constructor is sent when run() is called, and the 200 reply
        // goes to onSuccess.
        val task = HttpTask("${backend.url()}/echo", "x=2", null, callback(results))
        task.run()
        assertEquals("""ok {"a":1}""", results.poll(10, TimeUnit.SECONDS))
        HttpTask("${backend.url()}/gone", "x=3", null, callback(results)).run()
        // A 404 reply goes to onFail with code 404 and the message "Client Error".
        assertEquals("fail 404 Client Error", results.poll(10, TimeUnit.SECONDS))
        // After run() the task reports itself destroyed.
        assertTrue(task.isDestroyed)
    }

    @Test
    fun unreachableServerFailsWithMinusOne() {
        val results = LinkedBlockingQueue<String>()
        // Nothing answers on loopback port 1 here, so the failure is reported with code -1
        // followed by a message.
        HttpTask("http://127.0.0.1:1/none", "x", null, callback(results)).run()
        assertTrue(results.poll(10, TimeUnit.SECONDS)!!.startsWith("fail -1 "))
    }
}
