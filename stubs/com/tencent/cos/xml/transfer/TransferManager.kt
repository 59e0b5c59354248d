// Stand-in for the COS SDK's transfers: an upload PUTs the file to its key (see CosXmlSimpleService),
// telling its listeners the bytes sent and how it ended. It starts when the caller sets its result
// listener (after the progress one), on whichever thread the caller is.
package com.tencent.cos.xml.transfer

import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.listener.CosXmlProgressListener
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio

class TransferConfig private constructor() {
    class Builder {
        fun build() = TransferConfig()
    }
}

open class COSXMLTask internal constructor() {
    @Volatile internal var progressListener: CosXmlProgressListener? = null
    @Volatile internal var resultListener: CosXmlResultListener? = null
    internal var start: () -> Unit = {}

    fun setCosXmlProgressListener(listener: CosXmlProgressListener) {
        progressListener = listener
    }

    fun setCosXmlResultListener(listener: CosXmlResultListener) {
        resultListener = listener
        start()
    }
}

class TransferManager(private val service: CosXmlSimpleService, config: TransferConfig) {

    fun upload(bucket: String, cosPath: String, srcPath: String, uploadId: String?): COSXMLTask {
        val task = COSXMLTask()
        val file = File(srcPath)
        val body = object : RequestBody() {
            override fun contentType() = MediaType.parse("application/octet-stream")
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                Okio.source(file).use { source ->
                    var sent = 0L
                    while (true) {
                        val read = source.read(sink.buffer(), 64 * 1024L)
                        if (read < 0) break
                        sink.emit()
                        sent += read
                        task.progressListener?.onProgress(sent, file.length())
                    }
                }
            }
        }
        task.start = {
            CosXmlSimpleService.worker.execute {
                service.send("PUT", CosXmlRequest(bucket, cosPath), body, task.resultListener) { CosXmlResult(it) }
            }
        }
        return task
    }
}
