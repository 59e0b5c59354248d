/*
 * Wraps a ResponseBody so that each read from its source reports progress to the handler that
 * DownloadListenerManager holds for the request's tag. Progress is the running byte total divided
 * by contentLength, so 512 of 2048 bytes gives 0.25. The source is built lazily once, so all
 * callers of source() share one counter.
 */
package com.tencent.icreate.download

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class DownloadResponseBody(private val responseBody: ResponseBody, private val tag: Any?) : ResponseBody() {
    private var downloadBytesRead: Long = 0

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    private val bufferedSource: BufferedSource by lazy {
        Okio.buffer(source(responseBody.source()))
    }

    override fun source(): BufferedSource {
        return bufferedSource
    }

    private fun source(source: Source): Source {
        downloadBytesRead = 0
        return object : ForwardingSource(source) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A result of -1 marks the end of the stream and is not counted.
                if (bytesRead != -1L) {
                    downloadBytesRead += bytesRead
                    DownloadListenerManager.getDownloadHandler(tag)
                        ?.sendProgressMessage(downloadBytesRead * 1.0f / contentLength())
                }
                return bytesRead
            }
        }
    }

}
