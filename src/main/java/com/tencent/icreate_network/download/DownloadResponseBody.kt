/*
 * Wraps an OkHttp response body so that every read from its source adds to a byte counter and
 * reports the fraction read to the handler registered under the request tag.
 */
package com.tencent.icreate_network.download

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class DownloadResponseBody(private val responseBody: ResponseBody, private val tag: Any?) : ResponseBody() {

    private var downloadBytesRead = 0L

    /**
     * Lazy, so the counting source is built once, on the first source() call, and every read
     * shares one counter.
     */
    private val bufferedSource: BufferedSource by lazy {
        Okio.buffer(source(responseBody.source()))
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        return bufferedSource
    }

    private fun source(source: Source): Source {
        downloadBytesRead = 0L
        return object : ForwardingSource(source) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // -1 marks the end of the stream, so it is neither counted nor reported.
                if (bytesRead != -1L) {
                    downloadBytesRead += bytesRead
                    // Progress is the running total over the content length: 512 of 2048 bytes
                    // gives 0.25.
                    DownloadListenerManager.getDownloadHandler(tag)?.sendProgressMessage(downloadBytesRead * 1.0f / contentLength())
                }
                return bytesRead
            }
        }
    }

}
