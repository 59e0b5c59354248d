/*
 * Scans a local glTF's buffers for zplanlite-filamat URIs and downloads each referenced split
 * material concurrently through fetchZipFileWithUrl, one async job per match. One tracing span
 * covers the run. It ends with an error on an unreadable glTF or an empty downloaded file, and
 * otherwise ends OK.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.util.filename
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray

// 拉取gltf对应split protocol shader 的materia文件。gltf文件已经在本地了
suspend fun ZPlanAvatarResourceHelper.fetchSplitShaderWithGltfInScope(
    zplanSpanContext: ZPlanSpanContext?,
    gltfPath: String,
    urlTemplate: FilamentUrlTemplate
) {
    // Waits for every async child; a child that throws cancels its siblings, and the exception
    // propagates from here.
    coroutineScope {
        val fetchSplitSpan = ZPlanSpanFactory.startSpan(
            "fetchSplitShaderWithGltf",
            zplanSpanContext
        )
        fetchSplitSpan?.updateAttribute("gltfPath", gltfPath)

        // A null result from readJsonFile ends the span with an error and throws FILE_IS_BROKEN
        // (201023) with an empty URL.
        val gltfJson = FilamentFileUtil.readJsonFile(gltfPath) ?: run {
            FLog.e(
                "FilamentNativeApp[ZPlanAvatarResourceHelper]", "parse gltf fail. gltfPath:$gltfPath"
            )
            fetchSplitSpan?.endError("parse gltf fail. gltfPath:$gltfPath")
            throw FetchFileException(
                FetchFileException.Type.FILE_IS_BROKEN,
                201023,
                "parse gltf fail. gltfPath:$gltfPath",
                ""
            )
        }
        // With no buffers array there is nothing to fetch, so the span ends OK and the scope
        // returns early.
        val buffers: JSONArray = gltfJson.optJSONArray("buffers") ?: run {
            fetchSplitSpan?.endOk()
            return@coroutineScope
        }
        val jobs = (0..<buffers.length()).map { index ->
            val buffer = buffers.optJSONObject(index)
            val uri = buffer?.optString("uri")
            // Missing, empty or non-filamat URIs map to null and are dropped by filterNotNull, so
            // they start no download.
            if (uri.isNullOrEmpty() || !uri.startsWith("zplanlite-filamat://")) {
                return@map null
            }
            val sFileName = uri.substringAfter("zplanlite-filamat://")
            val sUrl = urlTemplate.materialSplitUrl.replace("{file_name}", sFileName.filename())
            return@map async {
                val resNewVersion = fetchZipFileWithUrl(fetchSplitSpan?.context, sUrl, urlTemplate)
                val filePath = FilamentFileUtil.pathAppend(resNewVersion.path, sFileName)
                val localFile = File(filePath)
                // Only an existing zero-length file fails; a file absent from the result path
                // passes this check.
                if (localFile.exists() && localFile.length() == 0L) {
                    FLog.e(
                        "FilamentNativeApp[ZPlanAvatarResourceHelper]",
                        "fetchSplitShaderWithGltf fail. file is empty. filePath:$filePath, " +
                                "gltfPath:$gltfPath, url:$sUrl"
                    )
                    fetchSplitSpan?.endError("file is empty. filePath:$filePath, gltfPath:$gltfPath")
                    throw FetchFileException(
                        FetchFileException.Type.FILE_IS_EMPTY,
                        201022,
                        "file is empty. filePath:$filePath",
                        sUrl
                    )
                }
            }
        }.filterNotNull()
        jobs.awaitAll()
        fetchSplitSpan?.endOk()
    }
}
