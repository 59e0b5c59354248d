/*
 * Wraps the Douyin open SDK for authorization and for publishing local videos or images.
 * douYinInit builds the SDK config from DouYinConfig.clientKey and must run before the factory's
 * create calls are used. douYinAuthorize and douYinShareVideo each store their listener in one
 * shared field, name DouYinCallActivity as the entry that receives the SDK result, then send the
 * request; the getters return whichever listener was stored last. Sharing first copies each
 * existing file through FileUtils on the IO dispatcher. It then builds the media, mini-app,
 * hashtag and title parts from the params map and sends them from the main thread.
 */
package com.tencent.icreate_douyin

import android.app.Activity
import android.app.Application
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.MicroAppInfo
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.base.TitleObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.tencent.icreate_douyin.douyinapi.DouYinCallActivity
import com.tencent.icreate_douyin.utils.FileUtils
import com.tencent.videocut.utils.GsonUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DouYinShare {
    private const val TYPE_VIDEO = 0 // 视频类型
    private const val TYPE_IMAGE = 1 // 图片类型

    /**
     * Only the latest listener is kept, so a second request made before the first result arrives
     * replaces it.
     */
    private var loginListener: DouYinLoginListener? = null
    private var clientListener: DouYinClientListener? = null

    fun getLoginListener(): DouYinLoginListener? {
        return loginListener
    }

    fun getClientListener(): DouYinClientListener? {
        return clientListener
    }

    fun setProviderFileName(providerFileName: String) {
        FileUtils.setProviderFileName(providerFileName)
    }

    fun douYinInit(application: Application) {
        //设置日志输出
        DouYinOpenApiFactory.setLogEnable(true)
        val config = DouYinOpenConfig(DouYinConfig.clientKey)
        //初始化sdk
        DouYinOpenApiFactory.init(config)
    }

    /**
     * 获取媒体对象
     */
    private fun getMediaObject(map: Map<String, Any>, mImagePaths: ArrayList<String?>): MediaContent {
        // A missing key gives null, whose toString is the text "null", so toIntOrNull yields null
        // and video is used.
        val mediaType = map["mediaType"].toString().toIntOrNull() ?: TYPE_VIDEO
        val mediaContent = MediaContent()
        // Values other than 0 and 1 match no branch, so the content is returned without a media
        // object.
        when (mediaType) {
            TYPE_VIDEO -> {
                val video = VideoObject()
                video.mVideoPaths = mImagePaths
                mediaContent.mMediaObject = video
            }

            TYPE_IMAGE -> {
                // 如果是上图/长图，调用ImageObject
                val image = ImageObject()
                image.mImagePaths = mImagePaths
                mediaContent.mMediaObject = image
            }
        }
        return mediaContent
    }

    /**
     * 小程序
     */
    private fun getMicroAppInfo(map: Map<String, Any>): MicroAppInfo? {
        if (!map.containsKey("microAppInfo")) return null
        val microAppInfo = map["microAppInfo"]
        // Serialising to JSON and parsing back turns the passed value into a plain map whatever
        // its concrete type.
        val microAppInfoMap = GsonUtils.json2Map(GsonUtils.obj2Json(microAppInfo))
        val microApp = MicroAppInfo()
        // A missing key is set as the text "null", because toString is applied to the null lookup.
        microApp.setAppId(microAppInfoMap["microAppId"].toString())
        microApp.setAppUrl(microAppInfoMap["microAppUrl"].toString())
        microApp.setAppTitle(microAppInfoMap["microAppTitle"].toString())
        microApp.setDescription(microAppInfoMap["microAppDesc"].toString())
        return microApp
    }

    /**
     * 获取 话题 参数
     */
    private fun getTagList(map: Map<String, Any>): ArrayList<String>? {
        if (!map.containsKey("hashtags")) return null
        val list = map["hashtags"]
        // Each entry is parsed as a map and contributes its tag field; if parsing returns null,
        // the list stays empty.
        val json2ObjList = GsonUtils.json2ObjList(GsonUtils.obj2Json(list), HashMap::class.java)
        val tagList = ArrayList<String>()
        json2ObjList?.forEach { tagList.add((it as Map<*, *>)["tag"].toString()) }
        return tagList
    }

    /**
     * 抖音授权
     */
    fun douYinAuthorize(activity: Activity, state: String, scope: List<String>?, listener: DouYinLoginListener) {
        loginListener = listener
        val api = DouYinOpenApiFactory.create(activity)
        val request = Authorization.Request()
        // Scopes are sent as one comma-joined string, e.g. ["a","b"] becomes "a,b"; a null list
        // leaves scope null.
        request.scope = scope?.joinToString(",")
        request.state = state
        request.callerLocalEntry = DouYinCallActivity::class.java.canonicalName
        api.authorize(request)
    }

    /**
     * 【从相册选】发布
     * @param activity Activity
     * @param filePaths 文件路径 需要全路径 eg:/storage/emulated/0/DCIM/Camera/VID_20231227_121359.mp4
     * @param params 分享参数
     * @param listener DouYinClientListener
     */
    fun douYinShareVideo(activity: Activity, filePaths: ArrayList<String>, params: Map<String, Any>, listener: DouYinClientListener) {
        clientListener = listener
        // The coroutine runs on the main thread and switches to IO only for the copies, so the
        // share call is made from the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            val douYinShareApi = Share.Request()
            // shareId is sent as the request state, and a missing shareId becomes the text "null".
            douYinShareApi.mState = params["shareId"].toString()
            douYinShareApi.callerLocalEntry = DouYinCallActivity::class.java.canonicalName
            val imageList: ArrayList<String?> = ArrayList()
            for (filePath in filePaths) {
                // Missing files are logged and skipped, so the shared list can be shorter than
                // filePaths or empty.
                if (!File(filePath).exists()) {
                    Log.e("douYinShareVideo", "$filePath is not exists")
                } else {
                    // 在IO线程复制文件
                    val imagePath = withContext(Dispatchers.IO) {
                        FileUtils.copyFile(activity, filePath)
                    }
                    imageList.add(imagePath)
                }
            }
            douYinShareApi.mMediaContent = getMediaObject(params, imageList)
            douYinShareApi.mMicroAppInfo = getMicroAppInfo(params)
            // When no hashtags key is present, an empty list is sent instead of null.
            douYinShareApi.mHashTagList = getTagList(params) ?: arrayListOf()
            douYinShareApi.newShare = true
            val shareParam = ShareParam()
            douYinShareApi.shareParam = shareParam

            val titleObject = TitleObject()
            // The title object is attached before its fields are set; because the request holds
            // that same object, the later assignments still reach it.
            shareParam.titleObject = titleObject
            titleObject.shortTitle = params["shortTitle"].toString()
            titleObject.title = params["title"].toString()

            val douYinApi = DouYinOpenApiFactory.create(activity)
            // shareToPublish is set only when the installed app reports support; otherwise the
            // request keeps its default.
            if (douYinApi?.isAppSupportShareToPublish() == true) {
                douYinShareApi.shareToPublish = true
            }
            // Only exceptions thrown by share itself reach the listener, as code -1 with the
            // message; if create returned null, share is skipped and no callback runs.
            try {
                douYinApi?.share(douYinShareApi)
            } catch (e: Exception) {
                listener.onFailed(-1, e.message)
                Log.e("DouYinShare-share-error", e.message ?: "")
            }
        }
    }
}
