/*
 * Shares local images to TapTap. shareImage rejects any mediaType other than image, points
 * FileUtils at the given provider authority suffix, and copies each existing image into cache to
 * get shareable Uris. It then builds a TapTapShareBuilder bundle with title, contents, hashtags,
 * app id and group label, and reports the share result to the listener. The provider suffix must
 * be set before copying, because the Uris are built from it.
 */
package com.tencent.icreate_taptap

import android.app.Activity
import android.net.Uri
import com.tencent.icreate_taptap.utils.FileUtils
import com.tencent.videocut.utils.GsonUtils
import com.taptap.sdk.share.TapTapShareBuilder
import java.io.File
import java.util.ArrayList
import java.util.HashMap

object TapTapShare {

    private const val TYPE_VIDEO = 0

    private const val TYPE_IMAGE = 1

    private fun getTagList(map: Map<String, Any?>): ArrayList<String> {
        if (!map.containsKey("hashtags")) {
            return arrayListOf()
        }
        val tagList = arrayListOf<String>()
        // hashtags is turned into JSON and parsed back as a list of maps, and each map's tag entry
        // is stringified, so a missing tag becomes the text null.
        GsonUtils.json2ObjList(GsonUtils.obj2Json(map["hashtags"]), HashMap::class.java)
            ?.forEach {
                tagList.add(it["tag"].toString())
            }
        return tagList
    }

    fun shareImage(
        activity: Activity,
        images: ArrayList<String>,
        params: Map<String, Any?>,
        listener: TapTapClientListener
    ) {
        // A missing or non-numeric mediaType falls back to TYPE_VIDEO and fails with -1002. For
        // example, "1" passes, while absent gives "null", which becomes 0 and is rejected.
        val mediaType = params["mediaType"].toString().toIntOrNull() ?: TYPE_VIDEO
        if (mediaType != TYPE_IMAGE) {
            listener.onFailed(-1002, "mediaType error, taptap only support image share")
            return
        }
        val providerName = params["androidProviderName"].toString()
        FileUtils.setProviderFileName(providerName)
        val fileUrlList = arrayListOf<Uri?>()
        images.forEach {
            // Missing paths are skipped, and copyFile adds null for a file without a usable
            // extension.
            if (File(it).exists()) {
                val fileUri = FileUtils.copyFile(activity, it)
                fileUrlList.add(fileUri)
            }
        }
        // 构建标签列表
        val tagList = getTagList(params)
        val gameId = params["gameId"].toString()
        val labelId = params["groupLabelId"].toString()
        val builder = TapTapShareBuilder()
        builder.addTitle(params["shortTitle"].toString())
        builder.addContents(params["title"].toString())
        // 支持tag分享
        builder.addHashtagIds(tagList.joinToString(separator = ","))
        // 游戏唯一标识
        builder.addAppId(gameId)
        // 游戏的圈子标签id
        builder.addGroupLabelId(labelId)
        // 添加图片
        builder.addFooterImageUrls(fileUrlList)
        val shareBundle = builder.build()
        var useTapTap = shareBundle.share(activity)
        // Zero counts as success, and any other return value is passed on as the error code.
        // onCancel is never called here.
        if (useTapTap == 0) {
            listener.onSuccess()
        } else {
            listener.onFailed(useTapTap, "taptap share error")
        }
    }
}
