/*
 * Shares a video or a set of images to Xhs through its share SDK and reports the outcome to an
 * XhsClientListener. shareVideo builds and sends the note only inside xhsInit's onRegistered
 * callback, so nothing is shared unless registration succeeds; a registration failure goes
 * straight to the listener. xhsInit also installs a share callback that turns SDK results into
 * listener calls and clears itself after success or onError2. setXhsAppKey must run before
 * sharing, because registration reads appKey.
 */
package com.tencent.icreate_xhs

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tencent.videocut.utils.GsonUtils
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean
import java.io.File

object XhsShare {
    private const val TYPE_VIDEO = 0
    private const val TYPE_IMAGE = 1

    /**
     * Read by xhsInit at each registration; it stays empty until setXhsAppKey runs.
     */
    private var appKey = ""

    fun setXhsAppKey(appKey: String) {
        this.appKey = appKey
    }


    /**
     * params supplies shortTitle, title, mediaType, coverPath, and optionally hashtags and
     * androidProviderName. For video, filePaths[0] is the video file, so the list must not be
     * empty.
     */
    fun shareVideo(
        activity: Activity,
        filePaths: ArrayList<String>,
        params: Map<String, Any?>,
        listener: XhsClientListener
    ) {
        // Uses the default provider suffix when the key is absent; xhsInit appends the suffix to
        // the package name to build the FileProvider authority.
        val androidProviderName = if (params.containsKey("androidProviderName")) params["androidProviderName"].toString() else "tmsdk_wifi_file_provider"
        xhsInit(activity, androidProviderName, listener,
            onRegistered = registered@{
                    val tagList = mutableListOf<String>()
                    getTagList(params).forEach { tag ->
                        tagList.add(tag)
                    }
                    // Joining with " #" and then prefixing one more # gives every tag its own #.
                    // For example, tags cat and dog with title T give the content "T #cat #dog",
                    // and no tags leave only the title.
                    val tags = tagList.joinToString(separator = " #")
                    val xhsNote = XhsNote()
                    xhsNote.setTitle(params["shortTitle"].toString())
                    xhsNote.setContent(if (tags.isEmpty()) "${params["title"]}" else "${params["title"]} #${tags}")


                    // A missing or non-numeric mediaType becomes null and falls to the video
                    // branch; only 1 selects images.
                    val mediaType = params["mediaType"].toString().toIntOrNull()
                    if (mediaType == TYPE_IMAGE) {
                        // 分享图片，跳过不存在的文件
                        val imageList = mutableListOf<XhsImageResourceBean>()
                        // checkExists reports each missing image to the listener and that image is
                        // left out, while the remaining images are still shared.
                        filePaths.forEach {
                            val imgFile = File(it)
                            if (!checkExists(imgFile, listener)) {
                                imageList.add(XhsImageResourceBean(imgFile))
                            }
                        }
                        val xhsImageInfo = XhsImageInfo(imageList)
                        xhsNote.setImageInfo(xhsImageInfo)
                    } else {
                        // 分享视频
                        val videoFile = File(filePaths[0])
                        val coverFile = File(params["coverPath"].toString())
                        // checkExists has already reported the missing video as a failure, so the
                        // callback returns here without sharing.
                        if (checkExists(videoFile, listener)) {
                            return@registered
                        }
                        // The cover is optional: without an existing cover file, the video is
                        // shared alone.
                        if (coverFile.exists()) {
                            val xhsVideoInfo = XhsVideoInfo(
                                XhsVideoResourceBean(videoFile),
                                XhsImageResourceBean(coverFile)
                            )

                            xhsNote.setVideoInfo(xhsVideoInfo)
                        } else {
                            val xhsVideoInfo = XhsVideoInfo(XhsVideoResourceBean(videoFile))
                            xhsNote.setVideoInfo(xhsVideoInfo)
                        }
                    }

                    XhsShareSdk.shareNote(activity, xhsNote)

            },
            onRegisterFailed = { errorCode, errorMessage ->
                listener.onFailed(errorCode, errorMessage)
            }

        )


    }

    /**
     * Registers with the SDK using appKey and a config that caches files under
     * cacheDir/iCreateShare and clears that cache after sharing. It then sets the share callback
     * that forwards results to listener.
     */
    private fun xhsInit(
        context: Context, androidProviderName: String,
        listener: XhsClientListener,
        onRegistered: () -> Unit,
        onRegisterFailed:(errorCode: Int, errorMessage: String)->Unit
    ) {
        XhsShareSdk.registerApp(
            context,  // 上下文
            appKey,  // app_key
            XhsShareGlobalConfig()
                .setEnableLog(true)  // 开启日志
                .setClearCacheWhenShareComplete(true) // 分享完成后清理SDK缓存
                .setCacheDirPath(context.cacheDir.absolutePath + File.separator + "iCreateShare") // 设置SDK文件缓存目录
                .setFileProviderAuthority(context.packageName + "." + androidProviderName), // 设置FileProvider
                        object : XhsShareRegisterCallback {
                override fun onSuccess() {
                    // 注册成功
                    Log.i("xhs", "onSuccess: 注册成功！")
                    onRegistered()
                }

                override fun onError(
                    errorCode: Int,
                    errorMessage: String,
                    exception: Exception?
                ) {
                    // 注册失败
                    Log.i(
                        "xhs",
                        "onError: 注册失败！errorCode: $errorCode errorMessage: $errorMessage exception: $exception"
                    )
                    onRegisterFailed(errorCode, errorMessage)
                }
            })


        // Set before the share starts. The success and onError2 paths notify listener first and
        // then clear the callback with null.
        XhsShareSdk.setShareCallback(object : XhsShareCallback {
            override fun onSuccess(shareId: String) {
                Log.i("xhs", "onSuccess: 分享成功！！！")
                listener.onSuccess(shareId)

                // 解除监听
                XhsShareSdk.setShareCallback(null)
            }

            override fun onError(
                shareId: String,
                errorSubCode: Int,
                errorSubMessage: String,
                throwable: Throwable?
            ) {
                Log.i(
                    "xhs",
                    "onError: 分享失败!! $shareId $errorSubCode $errorSubMessage $throwable"
                )
            }

            override fun onError2(
                shareId: String,
                errorCode: Int,
                errorSubCode: Int,
                errorSubMessage: String,
                throwable: Throwable?
            ) {
                Log.i(
                    "xhs",
                    "onError2: 分享失败!! $shareId $errorCode $errorSubCode $errorSubMessage $throwable"
                )
                // Code -20400003 is reported as a cancellation with the sub-message. Every other
                // code reaches onFailed with the top-level code and the sub-message.
                if (errorCode == -20400003) {
                    listener.onCancel(errorSubMessage)
                } else {
                    listener.onFailed(errorCode, errorSubMessage)
                }

                // 解除监听
                XhsShareSdk.setShareCallback(null)
            }

        })
    }
    
    /**
     * Converts hashtags to JSON and back to read it as a list of maps, then collects each entry's
     * tag value as a string. Without a hashtags key, the result is an empty list.
     */
    internal fun getTagList(map: Map<String,*>): ArrayList<String> {
        if (!map.containsKey("hashtags")) return ArrayList()
        val list = GsonUtils.json2ObjList(
            GsonUtils.obj2Json(map["hashtags"]),
            HashMap::class.java
        )
        val resultList: ArrayList<String> = ArrayList()
        list?.forEach{
            resultList.add(it["tag"].toString())
        }
        return resultList
    }

    /**
     * Returns true when the file is missing, after logging and calling onFailed with code
     * -20100004 and the file's absolute path. An existing file returns false and triggers no call.
     */
    internal fun checkExists(file: File, listener: XhsClientListener): Boolean {
        if (!file.exists()){
            Log.e("xhsShareVideo", "${file.absolutePath} is not exists")
            listener.onFailed(-20100004, "${file.absolutePath} is not exists")
            return true
        }
        return false
    }

}
