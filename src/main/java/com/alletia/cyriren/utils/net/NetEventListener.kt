/*
 * Measures the phases of one OkHttp call and writes each phase's elapsed milliseconds into the
 * shared NetEventModel. Each start callback stores a wall-clock timestamp in a private field, and
 * the matching end or failure callback subtracts it. Any duration of timeoutMillis or more is
 * stored as 0. End callbacks depend on their start callbacks having run first: a start field still
 * at 0 makes the difference the full epoch time, which exceeds the limit and is zeroed.
 */
package com.alletia.cyriren.utils.net

import com.alletia.common.log.AppLog

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * seqId appears only in log lines. model is written directly, so its durations reflect whichever
 * callbacks have fired so far.
 */
class NetEventListener(private val seqId: Long, private val model: NetEventModel) :
    EventListener() {
    private var callStartMillis = 0L
    private var dnsStartMillis = 0L
    private var connectStartMillis = 0L
    private var secureConnectStartMillis = 0L
    private var requestStartMillis = 0L
    private var responseStartMillis = 0L
    private var logTag = "NetEventListener"
    /**
     * 30 000 ms is the cap. A measured phase of 30 000 ms or longer is reported as 0 rather than
     * as its length.
     */
    private var timeoutMillis = 30 * 1000L

    /**
     * 调用结束
     */
    override fun callEnd(call: Call) {
        AppLog.log(logTag, "callEnd  seqId:$seqId")
        model.fetchDuration = System.currentTimeMillis() - callStartMillis
        // Failure uses the same formula as callEnd, so fetchDuration also covers calls that end
        // with an IOException.
        if (model.fetchDuration >= timeoutMillis) {
            model.fetchDuration = 0L
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        AppLog.log(logTag, "callFailed  seqId:$seqId")
        model.fetchDuration = System.currentTimeMillis() - callStartMillis
        if (model.fetchDuration >= timeoutMillis) {
            model.fetchDuration = 0L
        }
    }

    /**
     * 开启调用
     */
    override fun callStart(call: Call) {
        AppLog.log(logTag, "callStart  seqId:$seqId")
        callStartMillis = System.currentTimeMillis()
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        AppLog.log(logTag, "connectEnd  seqId:$seqId")
        model.conDuration = System.currentTimeMillis() - connectStartMillis
        // A null protocol is stored as an empty string, so model.protocol never holds null after a
        // connect callback.
        model.protocol = protocol?.name ?: ""
        if (model.conDuration >= timeoutMillis) {
            model.conDuration = 0L
        }
        // Request timing starts when the connection is established, not at requestHeadersStart.
        // requestDuration is cleared so a value from an earlier connection attempt is not kept.
        requestStartMillis = System.currentTimeMillis()
        model.requestDuration = 0
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        AppLog.log(logTag, "connectFailed  seqId:$seqId")
        model.protocol = protocol?.name ?: ""
        model.conDuration = System.currentTimeMillis() - connectStartMillis
        if (model.conDuration >= timeoutMillis) {
            model.conDuration = 0L
        }
    }

    /**
     * 每次建立连接前
     */
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        AppLog.log(logTag, "connectStart  seqId:$seqId")
        connectStartMillis = System.currentTimeMillis()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        AppLog.log(logTag, "dnsEnd  seqId:$seqId")
        model.dnsDuration = System.currentTimeMillis() - dnsStartMillis
        if (model.dnsDuration >= timeoutMillis) {
            model.dnsDuration = 0L
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        AppLog.log(logTag, "dnsStart  seqId:$seqId")
        dnsStartMillis = System.currentTimeMillis()
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        // The body end overwrites the header-end value, so with a body requestDuration covers
        // headers plus body, measured from connectEnd.
        model.requestDuration = System.currentTimeMillis() - requestStartMillis
        if (model.requestDuration >= timeoutMillis) {
            model.requestDuration = 0L
        }
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        model.requestDuration = System.currentTimeMillis() - requestStartMillis
        if (model.requestDuration >= timeoutMillis) {
            model.requestDuration = 0L
        }
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        AppLog.log(logTag, "responseBodyEnd  seqId:$seqId")
        model.responseDuration = System.currentTimeMillis() - responseStartMillis
        if (model.responseDuration >= timeoutMillis) {
            model.responseDuration = 0L
        }
        // This is the gap between the end of sending the request and the start of the response.
        // Example: requestStartMillis 1000 plus requestDuration 50, with responseStartMillis 1300,
        // gives 250 ms.
        model.serveDuration = responseStartMillis - (requestStartMillis + model.requestDuration)
        if (model.serveDuration >= timeoutMillis) {
            model.serveDuration = 0L
        }
    }

    override fun responseBodyStart(call: Call) {
        // responseHeadersStart normally sets this first. The guard keeps that earlier mark, so
        // responseDuration spans headers and body together.
        if (responseStartMillis == 0L) {
            responseStartMillis =
                System.currentTimeMillis()
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        model.responseDuration = System.currentTimeMillis() - responseStartMillis
        if (model.responseDuration >= timeoutMillis) {
            model.responseDuration = 0L
        }
    }

    override fun responseHeadersStart(call: Call) {
        // Resetting responseDuration keeps a stale value out when headers start again.
        responseStartMillis = System.currentTimeMillis()
        model.responseDuration = 0
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        AppLog.log(logTag, "secureConnectEnd  seqId:$seqId")
        model.sslDuration = System.currentTimeMillis() - secureConnectStartMillis
        if (model.sslDuration >= timeoutMillis) {
            model.sslDuration = 0L
        }
    }

    override fun secureConnectStart(call: Call ) {
        AppLog.log(logTag, "secureConnectStart  seqId:$seqId")
        secureConnectStartMillis = System.currentTimeMillis()
    }
}
