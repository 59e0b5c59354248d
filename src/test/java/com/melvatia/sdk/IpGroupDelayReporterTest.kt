/*
 * Checks how reportIpGroupDelays probes a comma-separated group of host:port addresses and hands
 * the delays on. The group holds one open loopback listener and one closed port. The delays go to
 * the observer, to the engine log tagged MnaJniWrapper and to an HTTP report sent to mna/report.
 * setUp starts the backend and the SDK state, resets the per-caller limits and sets openId o1;
 * tearDown stops the state, the listener and the backend. Probes finish off the test thread, so
 * each check waits, either by polling or on a blocking queue.
 */
package com.melvatia.sdk

import backend.BackendStandIn
import com.tencent.mna.IpGroupDelaysObserver
import com.tencent.mna.MNAManager
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IpGroupDelayReporterTest {
    private val backend = BackendStandIn()
    /**
     * An open listener, so a probe connects and its delay is 0 or more.
     */
    private val open = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Bound and then closed, so a probe of its port gets -1.
     */
    private val closed = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { close() }
    private val group = "127.0.0.1:${open.localPort},127.0.0.1:${closed.localPort}"
    /**
     * Observer callbacks arrive on another thread; the queue hands them to the test in order.
     */
    private val heard = LinkedBlockingQueue<String>()
    private val observer = IpGroupDelaysObserver { tag, detail -> heard.add("$tag $detail") }

    @Before
    fun setUp() {
        backend.start()
        backend.reply("mna/report", "{}")
        SdkState.start(RuntimeEnvironment.getApplication())
        IpGroupDelayReporter.resetControls()
        AccountInfo.openId = "o1"
    }

    @After
    fun tearDown() {
        SdkState.stop()
        open.close()
        backend.stop()
    }

    private fun reports(): List<Map<String, String>> = backend.requests().filter { it.path == "/mna/report" }.map { form(it) }

    /**
     * clone() leaves the recorded body unread, so reports() can parse the same request again on
     * every poll.
     */
    private fun form(request: RecordedRequest) = request.body.clone().readUtf8().split("&")
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /**
     * Polls every 10 ms for up to 10 s, then fails with "timed out".
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun awaitReports(n: Int) = await { reports().size >= n }

    /** Each address is probed; the observer, the engine and the report get the delays. */
    @Test
    fun delaysReachTheObserverTheEngineAndTheReport() {
        SdkState.setDelaysObserver(observer)
        IpGroupDelayReporter.reportIpGroupDelays("t1", group, 5, 2, 500, 17, 0, 1)
        // The observer's text splits at its single space into the tag and the address list.
        val (tag, detail) = heard.poll(10, TimeUnit.SECONDS)!!.split(" ")
        assertEquals("t1", tag)
        // Each entry ends in :delay; the last colon separates the delay from host:port.
        val delays = detail.split(",").map { it.substringAfterLast(':').toLong() }
        assertTrue(delays[0] >= 0)
        assertEquals(-1L, delays[1])
        await { ShadowLog.getLogsForTag("MnaJniWrapper").isNotEmpty() }
        // The engine receives the tag and the detail joined by %%.
        assertEquals("OnGetIpGroupDelaysNotify:t1%%$detail", ShadowLog.getLogsForTag("MnaJniWrapper").single().msg)
        awaitReports(1)
        val report = reports().single()
        assertEquals("SMOBA_SPEED", report["type"])
        // speed_detail keeps only port:delay pairs, without the host.
        assertEquals("${open.localPort}:${delays[0]},${closed.localPort}:-1", report["speed_detail"])
        // The sixth argument is 17 here and 6 in the next test; proto_tcp reads 0 and 1
        // respectively.
        assertEquals(listOf("o1", "1", "1", "0", group), listOf("openid", "call_from", "count_before_pvp", "proto_tcp", "ip_port_group").map { report[it] })
    }

    @Test
    fun reportsStopAtTheLimitUntilReset() {
        // Four calls, all with call_from 3.
        repeat(4) { IpGroupDelayReporter.reportIpGroupDelays("t", group, 0, 1, 200, 6, 0, 3) }
        // the probes run in turn: once the fourth is refused, the three before it have reported
        await { ShadowLog.getLogsForTag("MNASdk").any { it.msg.contains("callFrom: 3, count:3, exceed control max") } }
        // The three reports that got through carry count_before_pvp 1, 2 and 3.
        assertEquals(listOf("1", "2", "3"), reports().map { it["count_before_pvp"] })
        // After the reset the count starts over, so this call becomes the fourth report and
        // carries count_before_pvp 1.
        IpGroupDelayReporter.resetControls()
        IpGroupDelayReporter.reportIpGroupDelays("t", group, 0, 1, 200, 6, 0, 3)
        awaitReports(4)
        assertEquals(listOf("1", "1", "3"), reports().last().let { listOf(it["count_before_pvp"], it["proto_tcp"], it["call_from"]) })
    }

    @Test
    fun callFromZeroOnlyReachesTheManagersObserver() {
        MNAManager.SetIpGroupDelaysObserver(observer)
        // With call_from 0, only the observer set on MNAManager hears the result.
        IpGroupDelayReporter.reportIpGroupDelays("t0", group, 0, 1, 200, 17, 0, 0)
        assertTrue(heard.poll(10, TimeUnit.SECONDS)!!.startsWith("t0 127.0.0.1:"))
        // Gives any log line or report time to appear before asserting that there are none.
        Thread.sleep(200)
        assertEquals(0, ShadowLog.getLogsForTag("MnaJniWrapper").size)
        assertEquals(0, reports().size)
        // Clears the observer, which is held statically, so later tests do not call it.
        MNAManager.SetIpGroupDelaysObserver(null)
    }
}
