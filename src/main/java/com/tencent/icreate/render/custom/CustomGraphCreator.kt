/*
 * Builds a custom filter package from a JSON template in the app assets. The LUT_ID and
 * LUT_PIC_NAME placeholders are replaced with the filter id and LUT picture name, and the result
 * is written as CustomRender.json inside parentPath. That JSON is then zipped together with the
 * LUT PNG. The zip lands in the parent of parentPath, not in parentPath itself.
 * createCustomJsonFile blocks its caller with runBlocking until the IO-dispatched write and zip
 * have finished.
 */
package com.tencent.icreate.render.custom

import android.text.TextUtils
import com.tencent.icreate.render.ICreateKit
import com.tencent.videocut.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 创建自定义滤镜的json文件
 */
class CustomGraphCreator {

    companion object {
        private const val JSON_FILE_NAME = "CustomRender.json"
        private const val JSON_TEMPLATE_PATH = "lut/CustomRender.json"
        private const val LUT_ID = "LUT_ID"
        private const val LUT_PIC_NAME = "LUT_PIC_NAME"
    }

    private fun zipJsonAndLut(parentPath: String, graphPath: String, pngPath: String, zipName: String) {
        val jsonFile = File(graphPath)
        val fileArr = arrayOf(jsonFile, File(pngPath))
        // For example, parentPath "/x/filter" with zipName "a.zip" gives "/x/a.zip".
        val zipFile = File(File(parentPath).parentFile.absolutePath + File.separator + zipName)

        FileUtils.zip(fileArr, zipFile)
    }

    /**
     * 将自定滤的json保存在xxxx/CustomRender.json文件中，并与lut图片一起压缩
     * @param parentPath 父路径
     * @param renderId 滤镜id
     * @param lutPicName 对应图片的名称
     * @param pngPath lut图片的路径
     * @param zipName 压缩包名称
     */
    fun createCustomJsonFile(parentPath: String, renderId: String, lutPicName: String?, pngPath: String, zipName: String) {
        // Stopping when lutPicName is null or empty is what keeps the lutPicName!! below from
        // throwing.
        if (parentPath.isEmpty() || TextUtils.isEmpty(lutPicName)) return

        // replace substitutes every occurrence of each placeholder, not just the first.
        val data = FileUtils.loadAssetsString(ICreateKit.context, JSON_TEMPLATE_PATH)
            .replace(LUT_ID, renderId).replace(LUT_PIC_NAME, lutPicName!!)

        runBlocking {
            writeContentFile(parentPath, "$parentPath${File.separator}$JSON_FILE_NAME", data, pngPath, zipName)
        }
    }

    private suspend fun writeContentFile(parentPath: String, graphAbsolutePath: String, data: String, pngPath: String, zipName: String) {
        if (graphAbsolutePath.isEmpty()) return

        // The JSON is saved before zipping because the zip step reads that file back from disk.
        withContext(Dispatchers.IO) {
            FileUtils.saveFile(graphAbsolutePath, data.encodeToByteArray())
            zipJsonAndLut(parentPath, graphAbsolutePath, pngPath, zipName)
        }
    }
}
