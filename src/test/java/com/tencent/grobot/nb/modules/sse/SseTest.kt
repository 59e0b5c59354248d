/*
 * Drives SSENetImpl against a local backend, and each test records what the listener reports. The
 * listener appends each status event's type and each data event's payload to copy-on-write lists,
 * so the test thread can read them while the client appends. The first test connects with a header
 * and a POST options map, waits on the main looper for two data events, then checks the request
 * the backend saw and that disconnect ends with "closed". The second test gets a plain JSON reply
 * and checks the status order and that no connection is left.
 */
package com.tencent.grobot.nb.modules.sse

import awaitMain
import backend.BackendStandIn
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The SSE client: events streamed from the backend to the listener. */
@RunWith(RobolectricTestRunner::class)
class SseTest {
    private val backend = BackendStandIn()
    private val sse = SSENetImpl()
    private val status = CopyOnWriteArrayList<String>()
    private val data = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        backend.start()
        sse.setEventListener(object : SSENetImpl.SSEEventListener {
            override fun onSSEStatusChanged(event: Map<String, Any>) { status += event["type"] as String }
            override fun onSSEDataReceived(event: Map<String, Any>) { data += event["data"] as String }
        })
    }

    @After
    fun stop() {
        sse.destroy()
        backend.stop()
    }

    @Test
    fun eventsStreamToTheListenerUntilTheConnectionCloses() {
        backend.reply("chat/stream", MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("event: token\ndata: Hel\n\ndata: lo\n\n"))
        val id = sse.connect("${backend.url()}/chat/stream", mapOf("Authorization" to "t1"), mapOf("method" to "POST", "body" to mapOf("q" to "hi")))
        awaitMain { data.size == 2 }
        // Each blank line ends one event, and the listener gets the event's raw lines with their
        // trailing newline, the event: line included. This stream therefore gives two payloads.
        assertEquals(listOf("event: token\ndata: Hel\n", "data: lo\n"), data)
        assertEquals(listOf("connecting", "connected"), status)
        val request = backend.requests().single()
        assertEquals("POST", request.method)
        assertEquals("t1", request.getHeader("Authorization"))
        // The nested "body" map of the options is sent as a JSON object string.
        assertEquals("""{"q":"hi"}""", request.body.readUtf8())
        assertEquals(true, sse.disconnect(id))
        assertEquals("closed", status.last())
        assertFalse(sse.isConnectionActive(id))
    }

    @Test
    fun aReplyThatIsNotAnEventStreamIsAnError() {
        backend.reply("chat/stream", "{}")
        // The reply "{}" has no text/event-stream content type, so the expected statuses run from
        // connecting straight to error and then closed.
        sse.connect("${backend.url()}/chat/stream", null)
        awaitMain { status.contains("closed") }
        assertEquals(listOf("connecting", "error", "closed"), status)
        assertEquals(0, sse.connectionCount)
    }
}
