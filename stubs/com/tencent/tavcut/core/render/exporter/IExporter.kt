// Stand-in for the TavCut render SDK's exporter: there is no encoder, so on its own thread it
// writes the first clip's file to the output path, reporting progress by the bytes written.
package com.tencent.tavcut.core.render.exporter

import com.tencent.tavcut.core.render.builder.light.model.RenderModel
import java.io.File
import java.io.IOException

interface IExporter {
    fun setExportListener(listener: ExportListener)

    fun export(output: ExportOutput, outputPath: String)

    fun cancelExport()

    interface ExportListener {
        fun onExportStart()
        fun onExporting(progress: Float, modifiedTime: Long, encodeTime: Long, presentationTimeUs: Long)
        fun onExportCompleted(outputPath: String?)
        fun onExportCancel()
        fun onExportError(errorCode: Int, errorMsg: String?)
    }
}

/** The output's size and encoding. */
class ExportOutput(var width: Int, var height: Int) {
    var resolutionLevel = 0
    var fixOutputSize = false
    var frameRate = 30
    var videoBitRate = 0
}

class TavCutExporter(private val renderModel: RenderModel) : IExporter {
    private var listener: IExporter.ExportListener? = null
    @Volatile
    private var cancelled = false

    override fun setExportListener(listener: IExporter.ExportListener) {
        this.listener = listener
    }

    override fun export(output: ExportOutput, outputPath: String) {
        cancelled = false
        Thread({ write(outputPath) }, "TavCutExporter").start()
    }

    override fun cancelExport() {
        cancelled = true
    }

    private fun write(outputPath: String) {
        listener?.onExportStart()
        val source = renderModel.clipsAssets.firstOrNull()?.path?.let { File(it) }
        if (source == null || !source.isFile) {
            listener?.onExportError(ERROR_NO_SOURCE, "no clip file to export")
            return
        }
        try {
            source.inputStream().use { input ->
                File(outputPath).outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        if (cancelled) {
                            listener?.onExportCancel()
                            return
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        written += read
                        listener?.onExporting(written.toFloat() / source.length(), 0L, 0L, 0L)
                    }
                }
            }
        } catch (e: IOException) {
            listener?.onExportError(ERROR_WRITE, e.message)
            return
        }
        listener?.onExportCompleted(outputPath)
    }

    private companion object {
        const val ERROR_NO_SOURCE = -1
        const val ERROR_WRITE = -2
    }
}
