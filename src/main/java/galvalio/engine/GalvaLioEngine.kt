/*
 * Loads the galvalio_jni native library through a lazily created singleton and sends each request
 * through a TnetQuicRequest with fixed timeouts, forced zero-RTT and session reuse. Each
 * sendRequest call builds its own callback object, which owns the header and body buffers and the
 * finished flags, so requests share only the log sequence counter. Raw bytes from onDataRecv are
 * buffered until the blank line that ends the headers. The header text then goes to the listener
 * once, and the rest builds up as body until onComplete or onClose hands a result to the listener
 * and destroys the native request.
 */
package galvalio.engine

import android.os.Handler
import android.os.Looper
import com.alletia.common.log.Logger2
import com.tencent.tquic.impl.TnetConfig
import com.tencent.tquic.impl.TnetQuicRequest
import com.tencent.tquic.impl.TnetStats
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicLong

class GalvaLioEngine {
    /**
     * @return the libLoaded
     */
    var isLibLoaded: Boolean = false
        private set

    private constructor() {
        Handler(Looper.getMainLooper())

        try {
            // Any Throwable is caught, UnsatisfiedLinkError included, so a failed load still
            // yields an instance, with isLibLoaded left false.
            System.loadLibrary("galvalio_jni")
            this.isLibLoaded = true
        } catch (e: Throwable) {
            e.printStackTrace()
            this.isLibLoaded = false
        }
    }

    /**
     * onHeadersReceived gets the header block without its closing blank line. onComplete gets
     * either the body with the engine's status code, or, after an early close, the error text
     * bytes with the close code and message.
     */
    interface ResponseListener {
        fun onHeadersReceived(stat: TnetStats, s: String?)

        fun onComplete(stats: TnetStats, rspPayload: ByteArray, statusCode: Int, s: String? = "")
    }

    fun sendRequest(
        domain: String,
        path: String?,
        bs: ByteArray?,
        headers: Map<String, String>,
        listener: ResponseListener?
    ) {
        // The counter is bumped before logging, so the first request logs seq 1. The logs read the
        // shared counter's current value, which a later request may already have changed.
        sequence.getAndIncrement()
        Logger2.b("GalvaLioEngine", "seq: " + sequence + " req with url:" + domain + " \n" + headers.keys)

        // lateinit because the callback below refers to quicNative before it is assigned further
        // down.
        lateinit var quicNative: TnetQuicRequest
        val config: TnetConfig
        val headerBuffer = ByteArrayOutputStream()
        val bodyBuffer = ByteArrayOutputStream()
        val callback: TnetQuicRequest.Callback =
            object : TnetQuicRequest.Callback() {
                // headerLength counts characters, and this equals the byte offset because
                // ISO-8859-1 maps each byte to one character.
                private var headerLength = 0
                private var headersParsed = false

                override fun onComplete(statusCode: Int) {
                    // Set first so that a later onClose skips its error report for a request that
                    // already completed.
                    reqFinished = true
                    val stats = TnetStats()
                    quicNative.GetTnetStates(stats)
                    Logger2.g(
                        "GalvaLioEngine",
                        "seq: " + sequence + " onComplete:" + statusCode + " quic:" + stats.mIsQUIC + " 0rtt:" + stats.mIs0rtt + " conCost:" + stats.mConnectMillis + " length:" + bodyBuffer.size()
                    )
                    listener?.onComplete(stats, bodyBuffer.toByteArray(), statusCode)
                    quicNative.Destroy()
                }

                override fun onConnect(errorCode: Int) {
                    val stats = TnetStats()
                    quicNative.GetTnetStates(stats)
                    Logger2.g(
                        "GalvaLioEngine",
                        "seq: " + sequence + "  onConnect errorCode:" + errorCode + " quic:" + stats.mIsQUIC + " 0rtt:" + stats.mIs0rtt
                    )
                }

                override fun onClose(errorCode: Int, errorStr: String?) {
                    Logger2.g(
                        "GalvaLioEngine",
                        "seq: " + sequence + " onClose " + errorCode + " reqFinished:" + reqFinished + " errorStr:" + errorStr
                    )
                    // For errorCode 7 and message "timeout" this gives {code:7, msg:timeout} as
                    // the payload bytes. The finally destroys the request even when the listener
                    // throws, as QuicResponseBridge does for any nonzero code.
                    val errInfo = "{code:$errorCode, msg:$errorStr}"
                    if (!reqFinished) {
                        try {
                            listener?.onComplete(TnetStats(), errInfo.toByteArray(), errorCode, errorStr)
                        } finally {
                            quicNative.Destroy()
                        }
                    }
                }

                override fun onHeaderRecv(recvStr: String?) {
                    // Lets the listener see headers only once, whether the native side or
                    // onDataRecv invokes this method.
                    if (!headerCallbackDone) {
                        val stats = TnetStats()
                        quicNative.GetTnetStates(stats)
                        listener?.onHeadersReceived(stats, recvStr)
                        headerCallbackDone = true
                    }
                }

                override fun onNetworkLinked() {
                    Logger2.b("GalvaLioEngine", "seq: " + sequence + "  onNetworkLinked")
                }

                override fun onDataRecv(bytes: ByteArray?) {
                    if (bytes == null || bytes.isEmpty()) {
                        Logger2.k(
                            "GalvaLioEngine", "seq: " + sequence +
                                    " onDataRecv body is null, it should not happen"
                        )
                        return
                    }
                    // Accumulate until the header/body delimiter arrives, then pass the rest on as body
                    if (!headersParsed) {
                        // The whole buffer is decoded and split again on each chunk, so the
                        // delimiter is still found when it straddles two chunks.
                        headerBuffer.write(bytes)
                        val headerBytes = headerBuffer.toByteArray()
                        val fullHeader = String(headerBytes, Charsets.ISO_8859_1)
                        val delimiter = "\r\n\r\n"
                        // With limit 2, only the first \r\n\r\n splits, so a body containing that
                        // sequence stays whole.
                        val headerLen = fullHeader.split(delimiter.toRegex(), limit = 2
                        ).toTypedArray()
                        if (headerLen.size >= 2) {
                            val headerLine = headerLen[0]
                            headersParsed = true
                            headerLength = headerLine.length
                            try {
                                onHeaderRecv(headerLine)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }

                            // For the header text "HTTP/1.1 200 OK\r\nA: b" (21 chars) the body
                            // starts at byte 25. Slicing the whole buffer keeps any body bytes
                            // that arrived in the same chunk as the delimiter.
                            val bodyStartIndex = headerLength + delimiter.length

                            val newPart =
                                headerBytes.copyOfRange(bodyStartIndex, headerBytes.size)
                            bodyBuffer.write(newPart)
                        }
                    } else {
                        try {
                            bodyBuffer.write(bytes)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Logger2.d(
                                "GalvaLioEngine",
                                "",
                                e
                            )
                        }
                    }
                }

                // Per-request state of this callback object: reqFinished links onComplete and
                // onClose, and headerCallbackDone guards the one-time header notification.
                private var reqFinished = false
                private var headerCallbackDone = false
            }

        // Every request gets a 10 s connect timeout and a 30 s total timeout. The congestion type
        // value is passed through unchanged.
        config =
            TnetConfig.Builder()
                .setIsCustom(false)
                .setConnectTimeoutMillis(10 * 1000)
                .setForceZeroRTT(true)
                .setUseSessionReuse(true)
                .setCongestionType(2)
                .setTotalTimeoutMillis(30 * 1000)
                .build()
        quicNative = TnetQuicRequest(callback, config, 0)

        // Headers are added in map iteration order, so the LinkedHashMap from
        // QuicResponseBridge.dispatch sends :method first.
        for (entry in headers.entries) {
            val headerKey = entry.key
            val headerValue = entry.value
            quicNative.addHeaders(headerKey, headerValue)
        }

        // send
        val body = bs ?: ByteArray(0)
        val bodyLen = bs?.size ?: 0
        quicNative.connectAndSend(domain, path, body, bodyLen)
    }

    companion object {
        fun getSequence(): AtomicLong {
            return sequence
        }

        // 日志输出序列
        private val sequence: AtomicLong = AtomicLong()

        fun getInstance(): GalvaLioEngine {
            // Double-checked locking: the @Volatile field publishes the instance, and the inner
            // null check keeps racing threads from running the constructor, and with it
            // loadLibrary, twice.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = GalvaLioEngine()
                    }
                }
            }
            return instance!!
        }

        @Volatile
        private var instance: GalvaLioEngine? = null
    }
}
