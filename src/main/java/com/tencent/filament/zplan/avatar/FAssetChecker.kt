package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.engine.js.FilamentFileUtil
import com.tencent.filament.zplan.engine.js.FilamentMD5Util
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.util.filename
import com.tencent.filament.zplanservice.verify.FilamentVerificationHelper
import java.io.File

/**
 * Checks on unzipped avatar resources.
 */
object FAssetChecker {
    /** The list of a package's files and their md5s ({"relative/path": "md5"}) that it ships. */
    const val MD5_LIST_FILE = "md5.json"

    class FaceVerifyResult(val code: Int, val message: String)

    /** Each file that the package's md5 list names is there with that md5; a package without the list fails. */
    fun passMd5Verify(dirPath: String): Boolean {
        val md5List = FilamentFileUtil.readJsonFile(FilamentFileUtil.pathAppend(dirPath, MD5_LIST_FILE)) ?: return false
        return md5List.keys().asSequence().all { name ->
            val file = File(dirPath, name)
            file.isFile && FilamentMD5Util.md5(file).equals(md5List.optString(name), ignoreCase = true)
        }
    }

    /**
     * The resource of [url] is unzipped in [dirPath]: every file that its verify list names is
     * there at that size. Without a list, a folder of its own that holds files counts; a shared
     * split-shader folder does not.
     */
    fun verifyResourceExist(dirPath: String, url: String, urlTemplate: FilamentUrlTemplate): Boolean {
        val dir = File(dirPath)
        if (!dir.isDirectory) {
            return false
        }
        return FilamentVerificationHelper.verify(dirPath, url.filename())
            ?: (!ZPlanAvatarResourceHelper.isSplitShaderUrl(url, urlTemplate) && !dir.list().isNullOrEmpty())
    }

    /** The face folder holds a glTF whose own files (buffers and images) are all there. */
    fun verifyFace(dirPath: String, url: String): FaceVerifyResult {
        val gltfPath = FilamentFileUtil.filePathInDir(dirPath, null, "gltf")
            ?: return FaceVerifyResult(FaceVerificationCode.NO_GLTF.code, "no gltf in $dirPath, url: $url")
        val gltf = FilamentFileUtil.readJsonFile(gltfPath)
            ?: return FaceVerifyResult(FaceVerificationCode.BROKEN_GLTF.code, "unreadable gltf $gltfPath")
        val gltfDir = File(gltfPath).parentFile
        for (key in listOf("buffers", "images")) {
            val entries = gltf.optJSONArray(key) ?: continue
            for (i in 0 until entries.length()) {
                val uri = entries.optJSONObject(i)?.optString("uri").orEmpty()
                if (uri.isEmpty() || uri.contains(":")) {
                    continue
                }
                if (!File(gltfDir, uri).exists()) {
                    return FaceVerifyResult(FaceVerificationCode.MISSING_FILE.code, "missing $uri of $gltfPath")
                }
            }
        }
        return FaceVerifyResult(FaceVerificationCode.PASSED.code, "ok")
    }
}
