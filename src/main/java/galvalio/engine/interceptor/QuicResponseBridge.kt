/*
 * Turns one OkHttp request into a GalvaLioEngine request and blocks the calling thread until the
 * engine answers. dispatch flattens the request into a header map with a :method entry plus body
 * bytes, then starts the engine with this object as listener. onHeadersReceived parses the raw
 * header text into a status line and OkHttp Headers. onComplete attaches the body or records an
 * IOException, then opens the condition variable. awaitResponse waits on it after dispatch and
 * then either throws the recorded error or returns the built response.
 */
package galvalio.engine.interceptor

import android.os.ConditionVariable
import android.util.Log
import com.alletia.common.log.Logger2
import com.tencent.tquic.impl.TnetStats
import java.io.IOException
import java.util.AbstractMap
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
import galvalio.engine.GalvaLioEngine

/** GalvaLio response adapter for OkHttp layer.  */
internal class QuicResponseBridge(
    private val originalRequest: Request,
    private val call: Call,
    private val eventListener: EventListener? = null,
    private val callback: Callback? = null
) : GalvaLioEngine.ResponseListener {
    /**
     * Opened in both branches of onComplete. It is never closed again, so any later awaitResponse
     * call returns at once.
     */
    private val responseReady = ConditionVariable()
    private var response: Response
    /**
     * Set by a failed onComplete or by a header parse failure in applyHeaders. Once set,
     * awaitResponse throws it even if the body step succeeded.
     */
    private var error: Throwable? = null

    /**
     * These defaults are what parseStatusLine returns for missing or unreadable text: HTTP_2, code
     * 0 and an empty message.
     */
    class StatusLine {
        var protocol: Protocol = Protocol.HTTP_2
        var code: Int = 0
        var message: String = ""
    }

    /**
     * A placeholder response, so the header and body steps can always build from
     * response.newBuilder().
     */
    init {
        // Initialize with default response
        response =
            Response.Builder().sentRequestAtMillis(System.currentTimeMillis())
                .request(originalRequest).protocol(Protocol.HTTP_1_1).code(200)
                .message("").build()
    }

    /**
     * The parsed code, protocol, message and headers replace the placeholder's values before
     * onComplete attaches the body.
     */
    override fun onHeadersReceived(stat: TnetStats, s: String?) {
        // Update main response object
        response = applyHeaders(response, stat, s)

        eventListener?.responseHeadersEnd(call, response)
        eventListener?.responseBodyStart(call)
    }

    override fun onComplete(
        stats: TnetStats,
        rspPayload: ByteArray,
        statusCode: Int,
        s: String?
    ) {
        // Attached to the final response, so response.request() is the request that was dispatched
        // here.
        val request =
            originalRequest.newBuilder().url(originalRequest.url()).build()

        // Only statusCode 0 counts as success. Any other value, including close codes the engine
        // forwards from onClose, takes the failure branch.
        if (statusCode == 0) {
            eventListener?.responseBodyEnd(call, stats.mBytesReceived)

            val contentType = response.header("content-type")
            // Falls back to text/plain in UTF-8 when the server sent no content-type.
            val mediaType = MediaType.parse(
                contentType ?: "text/plain; charset=\"utf-8\""
            )
            val body = ResponseBody.create(mediaType, rspPayload)
            this.response =
                response.newBuilder().body(body).request(request).build()

            eventListener?.callEnd(call)
            try {
                callback?.onResponse(call, response)
            } catch (e: IOException) {
                Log.e("GalvalioRequestCallback", "", e)
            }

            // Opened only after the body is attached, so a successful awaitResponse never returns
            // the header-only response.
            responseReady.open()
        } else {
            // The engine message ends the exception text, e.g. "GalvaLio Exception Occurred
            // timeout". awaitResponse rethrows this same object.
            val e = IOException("GalvaLio Exception Occurred $s")
            this.error = e
            // A negative engine code can't make a response; the error above still stands.
            try {
                val body = ResponseBody.create(
                    MediaType.parse("application/json"),
                    rspPayload
                )
                this.response = response.newBuilder().body(body).code(statusCode).request(request).build()
            } catch (t: Throwable) {
                Log.e("GalvalioRequestCallback", "", t)
            }
            // Listener and callback failures are logged and swallowed, so the condition variable
            // below still opens.
            try {
                eventListener?.callFailed(call, e)
                callback?.onFailure(call, e)
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger2.d("GalvalioRequestCallback", "", e)
            }

            responseReady.open()
            // Thrown after the waiting caller has been released. The exception returns to the
            // engine callback, where onClose's finally still destroys the request.
            throw e
        }
    }

    private fun applyHeaders(
        response: Response,
        stats: TnetStats,
        recvStr: String?
    ): Response {
        // On any failure the earlier response is returned unchanged and the throwable is recorded,
        // which makes awaitResponse throw later.
        try {
            val statusLine = parseStatusLine(stats, recvStr)
            val headers = buildHeaders(recvStr)
            return response.newBuilder()
                .receivedResponseAtMillis(System.currentTimeMillis())
                .protocol(statusLine.protocol).code(statusLine.code)
                .message(statusLine.message).headers(headers).build()
        } catch (t: Throwable) {
            Log.e("GalvalioRequestCallback", "", t)
            this.error = t
        }
        return response
    }

    private fun parseStatusLine(
        stats: TnetStats,
        recvStr: String?
    ): StatusLine {
        val statusLine = StatusLine()
        try {
            // Null or blank text keeps code 0.
            if (recvStr == null || recvStr.isBlank()) {
                statusLine.protocol = Protocol.HTTP_2
                return statusLine
            }
            val lines = recvStr.split("\n").dropLastWhile { it.isEmpty() }
            if (lines.isEmpty()) {
                statusLine.protocol = Protocol.HTTP_2
                return statusLine
            }
            // The reason phrase may hold spaces ("HTTP/1.1 404 Not Found") or be absent
            // ("HTTP/2 200"); a line without a code keeps code 0.
            val statusLineParts =
                lines[0].trim().split(" ", limit = 3)
            if (statusLineParts.size < 2) {
                statusLine.protocol = Protocol.HTTP_2
                Log.w("GalvalioRequestCallback", "illegal header:$recvStr")
                return statusLine
            }

            // A QUIC connection in the stats wins over the version token. "HTTP/1.0 301 Moved
            // Permanently" over TCP gives HTTP_1_0, code 301 and message "Moved Permanently",
            // while an unknown token such as "HTTP/2" falls back to HTTP_2.
            statusLine.protocol =
                if (stats.mIsQUIC == true) {
                    Protocol.QUIC
                } else if (statusLineParts[0] == "HTTP/1.0") {
                    Protocol.HTTP_1_0
                } else if (statusLineParts[0] == "HTTP/1.1") {
                    Protocol.HTTP_1_1
                } else if (statusLineParts[0].lowercase(Locale.ROOT) == "h2") {
                    Protocol.HTTP_2
                } else {
                    Protocol.HTTP_2
                }
            // A non-numeric token such as "OK" throws NumberFormatException, which is caught
            // below. The protocol chosen above is kept, and code and message keep their defaults.
            statusLine.code = statusLineParts[1].toInt()
            statusLine.message = statusLineParts.getOrElse(2) { "" }
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e("GalvalioRequestCallback", "", t)
        }
        return statusLine
    }

    private fun buildHeaders(recvStr: String?): Headers {
        val headerEntries = parseRawHeaders(recvStr)
        val headBuilder = Headers.Builder()
        for (headerEntry in headerEntries) {
            val key = headerEntry.key
            val value = headerEntry.value
            // Headers.Builder.add throws on an invalid name or value. Only that entry is logged
            // and skipped, and the other headers are kept.
            try {
                // Content-Encoding: gzip 对数据进行了压缩，但是这里不对数据解压，使用原始返回字节.
                if (key.equals("content-encoding", ignoreCase = true)) {
                    continue
                }
                headBuilder.add(key, value)
            } catch (e: Exception) {
                Log.w(
                    "GalvalioRequestCallback",
                    "Invalid HTTP header/value: $key:$value",
                    e
                )
            }
        }
        return headBuilder.build()
    }

    /**
     * Lines are split at the first ": ", and the status line has no ": ". A repeated name keeps
     * each of its values, in order.
     */
    private fun parseRawHeaders(recvStr: String?): List<Map.Entry<String, String>> {
        val headers = ArrayList<Map.Entry<String, String>>()
        if (recvStr == null) {
            return headers
        }
        // Splitting on \n leaves a trailing \r that is stripped from values below, so
        // "Content-Type: text/html\r" becomes (Content-Type, text/html). "Name:value" without a
        // space, and "X: " with an empty value, are both skipped.
        val lines = recvStr.split("\n").dropLastWhile { it.isEmpty() }
        try {
            for (line in lines) {
                val pair = line.split(": ", limit = 2).dropLastWhile { it.isEmpty() }
                if (pair.size == 2) {
                    val key = pair[0]
                    val value = pair[1].replace("\r", "")
                    headers.add(AbstractMap.SimpleEntry(key, value))
                }
            }
        } catch (t: Throwable) {
            Log.e("GalvalioRequestCallback", "", t)
        }
        return headers
    }

    /**
     * Dispatch request to GalvaLioEngine - launch an asynchronous GalvaLio request.
     *
     * @param originRequest the request to send
     */
    fun dispatch(originRequest: Request) {
        val fullUrl = originRequest.url().toString()
        val okheaders = originRequest.headers()
        val headers: MutableMap<String, String> = LinkedHashMap()

        // The LinkedHashMap keeps :method first, then the OkHttp order. Keys are case-sensitive
        // and put overwrites, so a repeated header name keeps only its last value.
        headers[":method"] = originRequest.method()
        for (i in 0 until okheaders.size()) {
            val name = okheaders.name(i)
            val value = okheaders.value(i)
            headers[name] = value
        }

        var buffer = Buffer()
        val requestBody = originRequest.body()
        if (requestBody != null) {
            val contentType = requestBody.contentType()
            if (contentType != null) {
                // Uses the exact key Content-Type, so it replaces a header spelled the same way
                // but not one spelled with different case.
                headers["Content-Type"] = contentType.toString()
            }

            buffer = Buffer()
            requestBody.writeTo(buffer)
        }

        // Without a request body, the empty buffer gives a zero-length array.
        val body = buffer.readByteArray()

        // Passes the full URL as domain and a null path, with this bridge as the listener.
        GalvaLioEngine.getInstance().sendRequest(fullUrl, null, body, headers, this)
    }

    /**
     * Blocks until the response is completed or an exception occurs.
     *
     * @return A Response object representing the server's response.
     * @throws Throwable if an error occurs during the request.
     */
    fun awaitResponse(): Response {
        // Has no timeout of its own, so it returns only after onComplete opens the condition
        // variable.
        responseReady.block()
        if (error != null) {
            throw error!!
        }
        return response
    }
}
