/*
 * Sends HTTP requests through a native QUIC library and reports each result to an EngineCallback.
 * The engine is a lazily created singleton that loads the JNI library once, when the instance is
 * built. Each sendRequest call creates its own TnetQuicRequest with a listener. The listener
 * buffers the first incoming bytes until the blank line that ends the headers, passes the header
 * text to onHeaders, and collects every later byte into a body stream. onComplete hands over the
 * whole body; onClose reports an error only if completion has not already happened, and both
 * release the native request.
 */
package quic.engine

import android.os.Handler
import android.os.Looper
import com.alletia.common.log.AppLog
import com.tencent.tquic.impl.TnetConfig
import com.tencent.tquic.impl.TnetQuicRequest
import com.tencent.tquic.impl.TnetStats
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

class GalvalioEngine private constructor() {

    /**
     * Set by init and false when loading the native library throws; GalvalioInterceptor checks it
     * and sends requests down the normal OkHttp chain when it is false.
     */
    private var libraryLoaded = false

    init {
        Handler(Looper.getMainLooper())
        try {
            // Any Throwable, including a link error, is caught here, so building the instance
            // never fails; the flag records the outcome instead.
            System.loadLibrary("galvalio_jni")
            libraryLoaded = true
        } catch (e: Throwable) {
            e.printStackTrace()
            libraryLoaded = false
        }
    }

    companion object {
        /**
         * Read without a lock on the fast path of EngineHolder.getInstance, so writes must be
         * visible to other threads.
         */
        @Volatile
        private var instance: GalvalioEngine? = null

        val holder = EngineHolder()
        /**
         * Shared by all requests and incremented once per sendRequest; log lines print its current
         * value, which may already include requests started later on other threads.
         */
        private val sequence = AtomicLong(0)
    }

    fun isLibraryLoaded(): Boolean {
        return libraryLoaded
    }

    /**
     * 发起请求，结果在回调中返回
     *
     * @param domain     请求的URL
     * @param headers    请求包含的自定义头部
     * @param callback   异步结果回调监听
     */
    fun sendRequest(
        domain: String,
        method: String?,
        body: ByteArray?,
        headers: Map<String, String>,
        callback: EngineCallback?
    ) {
        sequence.getAndIncrement()
        AppLog.debug(
            "GalvaLioEngine",
            "seq: $sequence req with url:$domain \n$headers"
        )
        // These locals are captured by the listener, so each request has its own flags; finished
        // lets onClose skip reporting after onComplete has delivered a result.
        var finished = false
        var headerNotified = false


        val headerStream = ByteArrayOutputStream()
        val bodyStream: ByteArrayOutputStream = ByteArrayOutputStream()

        // lateinit because the listener refers to the request before it is constructed below; no
        // callback may run before that assignment.
        lateinit var quicNative: TnetQuicRequest
        val listener = object : TnetQuicRequest.Callback() {
            // headerLength is the character count of the header text and marks where the body
            // starts in the buffered bytes.
            private var headerParsed = false
            private var headerLength = 0

            /**
             * 发起的请求错误，或者服务器返回结果错误时触发结束
             */
            override fun onClose(errorCode: Int, errorStr: String?) {
                AppLog.info(
                    "GalvaLioEngine",
                    "seq: ${holder.getSequence()} onClose $errorCode reqFinished:$finished errorStr:$errorStr"
                )
                val s =
                    String.format(Locale.US, "{code:%d, msg:%s}", errorCode, errorStr)
                // Once finished is set, a later close is only logged. Otherwise the caller gets an
                // empty TnetStats, the "{code:..., msg:...}" text as its body, and the error code.
                // Destroy sits in finally because GalvalioResponseCallback.onComplete throws on
                // this path, and the native request must still be released.
                if (!finished) {
                    try {
                        callback?.onComplete(TnetStats(), s.toByteArray(), errorCode, errorStr)
                    } finally {
                        quicNative.Destroy()
                    }
                }
            }

            override fun onComplete(stCode: Int) {
                // Set before the callback, so any onClose that follows does not report a second
                // result.
                finished = true
                val stats = TnetStats()
                // GetTnetStates fills the passed object with connection details, such as whether
                // QUIC and 0-RTT were used.
                quicNative.GetTnetStates(stats)

                AppLog.info(
                    "GalvaLioEngine",
                    "seq: ${holder.getSequence()} onComplete:$stCode quic:${stats.mIsQUIC} 0rtt:${stats.mIs0rtt} conCost:${stats.mConnectMillis} length:${bodyStream.size()}"
                )
                val body: ByteArray = bodyStream.toByteArray()
                callback?.onComplete(stats, body, stCode)
                quicNative.Destroy()
            }

            override fun onConnect(errcode: Int) {
                val stats = TnetStats()
                quicNative.GetTnetStates(stats)

                AppLog.info(
                    "GalvaLioEngine",
                    "seq: ${holder.getSequence()}  onConnect errorCode:$errcode quic:${stats.mIsQUIC} 0rtt:${stats.mIs0rtt}"
                )
            }

            override fun onDataRecv(body: ByteArray?) {
                if (body == null || body.isEmpty()) {
                    AppLog
                        .warn(
                            "GalvaLioEngine",
                            "seq: ${holder.getSequence()} onDataRecv body is null, it should not happen"
                        )
                    return
                }
                if (!headerParsed) {
                    // Bytes are decoded as ISO-8859-1, so each byte maps to exactly one char and
                    // header.length equals the header's byte count, which the slice below needs.
                    // Example: "HTTP/1.1 200 OK\r\n\r\nabc" gives a 15-char header, so the body
                    // starts at index 19 and "abc" goes to bodyStream.
                    headerStream.write(body)
                    val nowData: ByteArray = headerStream.toByteArray()
                    val content = String(nowData, StandardCharsets.ISO_8859_1)
                    // limit = 2 splits only at the first blank line, so a body containing
                    // "\r\n\r\n" stays whole. If the terminator has not arrived yet, the bytes
                    // stay buffered and the next chunk is appended to them.
                    val splited = content.split("\r\n\r\n".toRegex(), limit = 2).toTypedArray()
                    if (splited.size >= 2) { // headers read finished
                        val header = splited[0]
                        headerParsed = true
                        headerLength = header.length
                        // Errors from the caller's header handling are printed and swallowed, so
                        // the body bytes in this same chunk are still kept.
                        try {
                            onHeaderRecv(header)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                        // put body in stream
                        val bodyInHeader =
                            nowData.sliceArray(headerLength + 4 until nowData.size)
                        bodyStream.write(bodyInHeader)
                    }
                } else {
                    try {
                        bodyStream.write(body)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AppLog.error(
                            "GalvaLioEngine",
                            "",
                            e
                        )
                    }
                }
                //将http response body数据保存起来

            }

            // Called from onDataRecv above; headerNotified makes sure the caller sees headers at
            // most once per request, whoever triggers this.
            override fun onHeaderRecv(headerStr: String?) {
                if (!headerNotified) {
                    val stats = TnetStats()
                    quicNative.GetTnetStates(stats)
                    callback?.onHeaders(stats, headerStr)
                    headerNotified = true
                }
            }

            override fun onNetworkLinked() {
                AppLog.debug(
                    "GalvaLioEngine",
                    "seq: ${holder.getSequence()}  onNetworkLinked"
                )
            }
        }

        // Every request gets the same settings: a 10 s connect timeout, a 30 s total timeout, and
        // 0-RTT and session reuse forced on.
        val config = TnetConfig.Builder()
            .setIsCustom(false)
            .setConnectTimeoutMillis(10 * 1000)
            .setForceZeroRTT(true) // 强制启动0rtt特性
            .setUseSessionReuse(true) // 强制启动session_reuse
            .setCongestionType(2)
            .setTotalTimeoutMillis(30 * 1000) // 设置总超时
            .build()

        quicNative = TnetQuicRequest(listener, config, 0)
        // Headers are added before connectAndSend, in the iteration order of the map.
        for ((key, value) in headers) {
            quicNative.addHeaders(key, value)
        }
        // A null body is sent as an empty array with a length of 0.
        quicNative.connectAndSend(
            domain,
            method,
            body ?: ByteArray(0),
            body?.size ?: 0
        )
    }

    /**
     * On success onComplete gets three arguments, so message takes its default of ""; on close it
     * carries the engine's error text.
     */
    interface EngineCallback {
        fun onComplete(
            stats: TnetStats, body: ByteArray, code: Int,
            message: String? = ""
        )

        fun onHeaders(stats: TnetStats, headers: String?)
    }

    class EngineHolder {

        /**
         * Double-checked locking on holder. The fast path reads the volatile field without a lock;
         * inside the lock it reads the field again, so two threads that both pass the first check
         * still create only one engine.
         */
        fun getInstance(): GalvalioEngine {
            var sInstance = instance;
            if (sInstance == null) {
                synchronized(holder) {
                    sInstance = instance
                    if (sInstance == null) {
                        sInstance = GalvalioEngine()
                        instance = sInstance
                    }
                    return sInstance!!
                }
            }
            return sInstance!!
        }

        fun getSequence(): AtomicLong {
            return sequence
        }
    }
}
