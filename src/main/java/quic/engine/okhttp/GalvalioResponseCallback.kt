/*
 * Turns engine callbacks into an OkHttp Response for a thread that waits in awaitResponse. The
 * constructor builds a placeholder 200 HTTP/1.1 response. onHeaders replaces its protocol, code,
 * message and headers using the raw header text. onComplete attaches the body, or, on a nonzero
 * code, records an IOException as failure. Both paths open the ConditionVariable, after which
 * awaitResponse returns the response or throws the failure. The optional EventListener and
 * Callback receive the matching OkHttp events along the way.
 */
package quic.engine.okhttp

import android.os.ConditionVariable
import android.util.Log
import com.tencent.tquic.impl.TnetStats
import java.io.IOException
import java.util.AbstractMap
import java.util.LinkedHashMap
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import com.alletia.common.log.AppLog
import quic.engine.GalvalioEngine

class GalvalioResponseCallback @JvmOverloads constructor(
    private val originalRequest: Request,
    private val mCall: Call,
    private val listener: EventListener? = null,
    private val callback: Callback? = null
) : GalvalioEngine.EngineCallback {

    /**
     * Replaced by onHeaders and onComplete, and read by awaitResponse only after done opens.
     */
    private var response: Response
    /**
     * Opened on both result paths of onComplete; block() returns at once if it is already open.
     */
    private val done = ConditionVariable()
    /**
     * Set by a failed buildResponse or by an error completion; when it is non-null, awaitResponse
     * throws it instead of returning response.
     */
    private var failure: Throwable? = null
    private fun parseHeaders(headers: String?): Headers {
        val headerList = parseHeaderMap(headers)
        val builder = Headers.Builder()

        for (pair in headerList) {
            val name = pair.key
            val value = pair.value
            // builder.add throws on a name or value that OkHttp rejects; that header is logged and
            // skipped, and the rest are kept.
            try {
                // Content-Encoding is dropped, so the built response declares no encoding for its
                // body.
                if (name.equals("content-encoding", ignoreCase = true)) {
                    continue
                }
                builder.add(name, value)
            } catch (e: Exception) {
                Log.w(
                    "GalvalioRequestCallback",
                    "Invalid HTTP header/value: $name:$value",
                    e
                )
            }
        }
        val okHeaders = builder.build()
        return okHeaders
    }

    private fun parseHeaderMap(headers: String?): List<Map.Entry<String, String>> {
        val headerMap = ArrayList<Map.Entry<String, String>>()
        if (headers == null) return headerMap
        // Lines are split at the first ": ". Lines that do not give exactly two parts are skipped,
        // including the status line. A repeated name keeps each of its values, in order.
        // For example, "Content-Type: text/html\r" becomes "text/html".
        val headerLines = headers.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        try {
            for (headerLine in headerLines) {
                // dropLastWhile removes an empty value, so "X-Empty: " becomes a single part and
                // is skipped.
                val headerKV = headerLine.split(": ", limit = 2).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (headerKV.size != 2) continue
                headerMap.add(AbstractMap.SimpleEntry(headerKV[0], headerKV[1].replace("\r", "")))
            }
        } catch (e: Throwable) {
            // An exception ends the loop, and the entries gathered so far are returned.
            Log.e(
                "GalvalioRequestCallback",
                "",
                e
            )
        }
        return headerMap
    }

    /**
     * If parsing fails, the StatusLine keeps its defaults (HTTP_2, code 0, empty message).
     * Example: "HTTP/1.1 200 OK" over a connection that is not QUIC gives HTTP_1_1, 200 and "OK".
     */
    private fun parseStatusLine(
        stats: TnetStats,
        headerLines: String?
    ): StatusLine {
        val statusLine = StatusLine()
        try {
            if (headerLines == null || headerLines.isBlank()) {
                statusLine.protocol = Protocol.HTTP_2
                return statusLine
            }
            val headerLinesTmp = headerLines.split("\n")
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            if (headerLinesTmp.isEmpty()) {
                statusLine.protocol = Protocol.HTTP_2
                return statusLine
            }
            // limit = 3 keeps a message with spaces whole: "HTTP/1.1 404 Not Found" gives the
            // message "Not Found".
            val firstLine = headerLinesTmp[0].split(" ", limit = 3)
            // A status line with fewer than three parts ends up here with code 0.
            if (firstLine.size != 3) {
                statusLine.protocol = Protocol.HTTP_2
                Log.w(
                    "GalvalioRequestCallback",
                    "illegal header:$headerLines"
                )
                return statusLine
            }
            // Over QUIC the protocol is QUIC; the code and message come from the header text.
            val proto = if (stats.mIsQUIC) Protocol.QUIC
            else if (firstLine[0] == "HTTP/1.0") Protocol.HTTP_1_0
            else if (firstLine[0] == "HTTP/1.1") Protocol.HTTP_1_1
            else if (firstLine[0].lowercase(Locale.ROOT) == "h2") Protocol.HTTP_2
            else Protocol.HTTP_2
            statusLine.protocol = proto
            // A non-numeric code throws into the catch below; the protocol is already set, so it
            // is kept with code 0.
            statusLine.code = firstLine[1].toInt()
            statusLine.message = firstLine[2]
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(
                "GalvalioRequestCallback",
                "",
                e
            )
        }
        return statusLine
    }

    /**
     * If building fails, the passed response is returned unchanged and the error goes into
     * failure, so awaitResponse throws even when onComplete later succeeds.
     */
    private fun buildResponse(
        response: Response,
        stats: TnetStats,
        headerLines: String?
    ): Response {
        var response = response
        try {
            val statusLine = parseStatusLine(stats, headerLines)
            val headers = parseHeaders(headerLines)
            // receivedResponseAtMillis is taken when the headers arrive, not when the body ends.
            response = response.newBuilder()
                .receivedResponseAtMillis(System.currentTimeMillis())
                .protocol(statusLine.protocol)
                .code(statusLine.code)
                .message(statusLine.message)
                .headers(headers)
                .build()
        } catch (e: Throwable) {
            Log.e(
                "GalvalioRequestCallback",
                "",
                e
            )
            failure = e
        }
        return response
    }

    /**
     * The defaults are what parseStatusLine returns when it cannot parse the text.
     */
    class StatusLine {
        var protocol: Protocol = Protocol.HTTP_2
        var code = 0
        var message = ""
    }

    override fun onComplete(
        stats: TnetStats,
        rspPayload: ByteArray,
        code: Int,
        message: String?
    ) {
        val request = originalRequest.newBuilder()
            .url(originalRequest.url())
            .build()
        if (code == 0) {
            listener?.responseBodyEnd(mCall, stats.mBytesReceived)
            // The body's media type comes from the content-type header set by onHeaders; without
            // that header it falls back to text/plain in UTF-8.
            val contentType = response.header("content-type")
            response = response.newBuilder()
                .body(
                    ResponseBody.create(
                        MediaType.parse(
                            contentType
                                ?: "text/plain; charset=\"utf-8\""
                        ), rspPayload
                    )
                )
                .request(request)
                .build()
            listener?.callEnd(mCall)
            // An IOException from the caller's onResponse is only logged, and done still opens to
            // release the waiting thread.
            try {
                callback?.onResponse(mCall, response)
            } catch (e: IOException) {
                Log.e("GalvalioRequestCallback", "", e)
            }
            done.open()
        } else {
            // The error path sets failure, so awaitResponse throws it. This response still
            // carries the engine code and the "{code:..}" payload.
            val cause = IOException("GalvaLio Exception Occurred $message")
            failure = cause
            try {
                response = response.newBuilder()
                    .body(
                        ResponseBody.create(
                            MediaType.parse("application/json"),
                            rspPayload
                        )
                    )
                    .code(code)
                    .request(request)
                    .build()
            } catch (t: Throwable) {
                Log.e("GalvalioRequestCallback", "", t)
            }
            // Failures in the listener or callback are logged, so done.open still runs.
            try {
                listener?.callFailed(mCall, cause)
                callback?.onFailure(mCall, cause)
            } catch (t: Throwable) {
                t.printStackTrace()
                AppLog.error(
                    "GalvalioRequestCallback",
                    "",
                    t
                )
            }
            done.open()
            // The cause goes back to the engine's onClose, whose finally block still destroys the
            // native request.
            throw cause
        }
    }

    /**
     * The engine calls this at most once per request; it replaces the placeholder response, and
     * the listener is told that headers have ended and the body has started.
     */
    override fun onHeaders(stat: TnetStats, headers: String?) {
        response = buildResponse(response, stat, headers)
        if (listener != null) {
            listener.responseHeadersEnd(mCall, response)
            listener.responseBodyStart(mCall)
        }
    }

    /**
     * Builds the engine's header map: ":method" first, then each OkHttp header, then Content-Type
     * from the body. A repeated name overwrites the earlier value, so with two Accept headers only
     * the second is sent. The method argument is passed as null; the method travels only in the
     * ":method" entry.
     */
    fun sendRequest(request: Request) {
        val urlStr = request.url().toString()

        val okHeaders = request.headers()
        val headers = LinkedHashMap<String, String>()

        val method = request.method();

        headers[":method"] = method;

        for (i in 0 until okHeaders.size()) {
            val name = okHeaders.name(i)
            val value = okHeaders.value(i)
            headers[name] = value
        }
        val body = request.body()
        var buf = Buffer()
        if (body != null) {
            val mediaType = body.contentType()
            if (mediaType != null) {
                headers["Content-Type"] = mediaType.toString()
            }
            buf = Buffer()
            // writeTo copies the whole request body into memory; with no body, payload is an empty
            // array.
            body.writeTo(buf)
        }
        val payload = buf.readByteArray()
        GalvalioEngine.holder.getInstance().sendRequest(urlStr, null, payload, headers, this)
    }

    fun awaitResponse(): Response {
        // block() has no timeout, so this returns only after onComplete opens done.
        done.block()
        if (failure != null) {
            throw (failure as Throwable)
        } else {
            return this.response
        }
    }

    /**
     * The placeholder stays in place until onHeaders runs; a successful onComplete without headers
     * yields code 200 with an empty message and no headers.
     */
    init {
        response = Response.Builder()
            .sentRequestAtMillis(System.currentTimeMillis())
            .request(originalRequest)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("")
            .build()
    }
}
