/*
 * Exports a rendered template to an MP4 file, then writes a cover image, and reports progress and
 * results through callbacks. export picks a target path and gets an exporter from the
 * TemplateRender. It passes both to exportVideo, which turns the exporter's events into
 * ExportListener calls. After the video succeeds the cover is written, and results reach the
 * caller on the main thread.
 */
package com.tencent.codev_icreate.utils

import android.annotation.SuppressLint
import android.os.Environment
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.TemplateRender
import com.tencent.icreate.render.model.RenderData
import com.tencent.tavcut.core.render.exporter.ExportOutput
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.videocut.utils.FileUtils
import com.tencent.videocut.utils.thread.ThreadUtils
import java.io.File
import java.text.SimpleDateFormat

object ExporterHelper {
    private const val COVER_FILE_SUFFIX = ".jpg"
    private const val COVER_FILE_PREFIX = "cover-"
    private const val DIR_CAMERA = "/Camera/"
    private const val BIT_RATE = 5_000_000
    private const val PROGRESS_AT_BEGINNING = 0f
    private const val COVER_QUALITY = 50
    private const val TAG = "ExporterHelper"
    private const val COVER_TIME = 0L

    /**
     * Builds a name like iCreate-<id>-<yyyyMMdd-HHmmss>.mp4 in DCIM/Camera. DIR_CAMERA already
     * ends with a slash, so no separator is added there. If that directory cannot be created, the
     * same name goes under ICreateKit.exportDir instead.
     */
    @SuppressLint("SimpleDateFormat")
    private fun createFilePath(id: String): String {
        val currentTime = System.currentTimeMillis()
        val formattedTime = SimpleDateFormat("yyyyMMdd-HHmmss").format(currentTime)
        // 尽量存到公开目录
        val dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + DIR_CAMERA
        return if (DirectoryUtil.createDirectory(dirPath)) {
            "${dirPath}iCreate-${id}-${formattedTime}.mp4"
        } else {
            ICreateKit.exportDir + File.separator + "iCreate-${id}-${formattedTime}.mp4"
        }
    }

    private fun exportVideo(
        exporter: IExporter,
        data: RenderData,
        filePath: String?,
        listener: ExportListener?,
    ) {
        // A null or empty path fails at once, before the exporter is touched. Through export this
        // never happens, because createFilePath always returns a non-empty string.
        if (filePath == null || filePath.isEmpty()) {
            listener?.onFailed("导出路径获取失败～")
            return
        }
        val compressVideoStartTs = System.currentTimeMillis()
        // Registered before export() is called, so the adapter is in place before the export's
        // first event.
        exporter.setExportListener(object : IExporter.ExportListener {
            override fun onExportStart() {
                listener?.onProgress(PROGRESS_AT_BEGINNING)
                Logger.d(TAG, "compress video start")
            }

            override fun onExportCompleted(outputPath: String?) {
                val totalTime = System.currentTimeMillis() - compressVideoStartTs
                Logger.d(TAG, "导出成功，耗时 $totalTime ms")
                // Reports the path chosen here rather than the outputPath given by the exporter.
                listener?.onSuccess(filePath)
            }

            override fun onExporting(
                progress: Float,
                modifiedTime: Long,
                encodeTime: Long,
                presentationTimeUs: Long,
            ) {
                listener?.onProgress(progress)
            }

            override fun onExportCancel() {
                FileUtils.delete(filePath)
                Logger.e(TAG, "取消导出")
                listener?.onCancel()
            }

            // Deletes the partial output file and stops the exporter. The code and message are
            // joined with no separator, so code 3 with message "x" gives "3x".
            override fun onExportError(errorCode: Int, errorMsg: String?) {
                Logger.e(TAG, "导出出错，errorCode is $errorCode errorMsg is $errorMsg")
                FileUtils.delete(filePath)
                exporter.cancelExport()
                listener?.onFailed("$errorCode$errorMsg")
            }
        })
        val exportConfig = generateExportConfig(data)
        exporter.export(exportConfig, filePath)
    }

    /**
     * Keeps the render size from the data, at a fixed 30 fps and a BIT_RATE of 5,000,000.
     */
    private fun generateExportConfig(data: RenderData): ExportOutput {
        val exportConfig = ExportOutput(data.renderWidth, data.renderHeight)
        exportConfig.resolutionLevel = 200
        exportConfig.fixOutputSize = true
        exportConfig.frameRate = 30
        exportConfig.videoBitRate = BIT_RATE
        return exportConfig
    }

    fun export(
        templateRender: TemplateRender,
        renderData: RenderData,
        onExportFailed: (errorMsg: String) -> Unit,
        onExportSuccess: (path: String, coverPath: String) -> Unit,
        onProgressSuccess: (progress: Float) -> Unit,
    ) {
        val filePath = createFilePath(renderData.id)
        // A null exporter reports failure directly on the calling thread, unlike the listener
        // callbacks below, which post to the main thread.
        val exporter = templateRender.createExporter() ?: return onExportFailed("exporter is null")
        exportVideo(exporter, renderData, filePath, object : ExportListener {
            // Cancellation is dropped here, so the caller gets no callback when an export is
            // cancelled.
            override fun onCancel() {}

            override fun onFailed(message: String) {
                ThreadUtils.runInMainThread { onExportFailed(message) }
            }

            override fun onProgress(progress: Float) {
                ThreadUtils.runInMainThread { onProgressSuccess(progress) }
            }

            override fun onSuccess(path: String) {
                // The cover is exported only after the video succeeds, and onExportSuccess fires
                // only when the cover callback runs.
                exportCover(templateRender) { coverUrl ->
                    ThreadUtils.runInMainThread { onExportSuccess(filePath, coverUrl) }
                }
            }
        })
    }

    /**
     * Passes the path cover-<current millis>.jpg under ICreateKit.coverDir to the renderer and
     * hands the same path to onExportSuccess when the renderer's callback runs. Two calls in the
     * same millisecond share one path.
     */
    fun exportCover(
        templateRender: TemplateRender,
        onExportSuccess: (coverUrl: String) -> Unit,
    ) {
        val coverPath = ICreateKit.coverDir + File.separator + COVER_FILE_PREFIX + System.currentTimeMillis() + COVER_FILE_SUFFIX
        templateRender.exportCover(coverPath, COVER_TIME, true, COVER_QUALITY) {
            onExportSuccess(coverPath)
        }
    }

    /**
     * Contract between exportVideo and its callers. export forwards every event except onCancel to
     * the main thread.
     */
    interface ExportListener {
        fun onProgress(progress: Float)
        fun onCancel()
        fun onFailed(message: String)
        fun onSuccess(path: String)
    }
}
