/*
 * Drives sharing an exported video to external platforms. initShare registers the
 * ShareInitInterface that supplies the user and storage info, and bindByZw reads it back through
 * ICreateShare.shareInterface. checkAuthorize is the entry point. It sends ZW through an account
 * check and Bilibili straight to shareToPlatform, which queries authorization. An unauthorized
 * channel opens the bind dialog, and a successful bind calls checkAuthorize again with isAfterBind
 * set. An authorized channel reaches checkSuccess, which builds the share-content JSON, shows a
 * loading dialog, and calls publishVideo. publishVideo parses that JSON back and hands it to
 * ICreateShare.publishVideo.
 */
package com.tencent.codev_icreate.share

import android.app.Activity
import android.content.Context
import com.tencent.codev_icreate.ExportResultData
import com.tencent.codev_icreate.R
import com.tencent.codev_icreate.UeApi
import com.tencent.codev_icreate.network.ShareInfoRequest
import com.tencent.codev_icreate.network.ZwRelateRequest
import com.tencent.codev_icreate.utils.Logger
import com.tencent.codev_icreate.view.dialog.AicLoadingDialog
import com.tencent.icreate_bilibili.BilibiliConstant
import com.tencent.icreate_unity_share.ICreateShare
import com.tencent.icreate_unity_share.ShareHelper
import com.tencent.icreate_unity_share.ShareInitInterface
import com.tencent.icreate_unity_share.entity.ShareEntity
import com.tencent.icreate_unity_share.entity.SharePlatformAccount
import com.tencent.icreate_unity_share.network.ShareRequest
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.VideoUtils
import java.io.File

object CodeVShareHelper {

    private const val BILI_CLIENT_KEY = "YOUR_BILIBILI_CLIENT_KEY"

    /**
     * The Bilibili client key is set before the share SDK is initialised. shareInfo is a function,
     * so the login user id and type are read again on every call.
     */
    fun initShare(activity: Activity) {
        BilibiliConstant.setClientKey(BILI_CLIENT_KEY)
        ICreateShare.initShare(activity, object : ShareInitInterface {
            override fun shareInfo(): ShareEntity {
                val userId = UeApi.getLoginUserID() ?: ""
                // A login type that is not numeric becomes 0. A missing user id becomes an empty
                // string.
                return ShareEntity("codev", "10011",userId,"mobile", "", "", "", UeApi.getLoginUserType().toIntOrNull() ?: 0)
            }

            override fun cosInfo(): MutableMap<String, Any> {
                return mutableMapOf(
                    "bucket" to "your-cos-bucket",
                    "region" to "ap-nanjing",
                    "appId" to "YOUR_COS_APP_ID",
                )
            }
        })
    }

    /**
     * @desc 创建分享的extraInfo。
     */
    private fun createExtraInfo(videoPath: String, shortTitle: String): String {
        // Remote URLs get no review info, because width, height, duration and size are read from a
        // local file.
        val reviewInfo: DzExtraInfoContent?
        if (videoPath.startsWith("http")) {
            reviewInfo = null
        } else {
            // Duration comes back in microseconds and is stored in milliseconds.
            val (width, height, duration) = VideoUtils.getWidthHeightAndDuration(videoPath)
            val durationMs = TimeUtils.usToMs(duration)
            val fileSize = videoPath.run {
                // File.length returns 0 for a path that does not exist.
                File(this).length()
            }
            // Orientation is always 2 here, whatever the width and height are.
            reviewInfo = DzExtraInfoContent(
                durationMs,
                height,
                2,
                width,
                fileSize
            )
        }

        // reviewInfo is serialized first and stored as a string in content, so the outer JSON
        // holds escaped JSON. Only the user id (gopenid) and shortTitle (text) carry values
        // besides content.
        val dzExtraInfo = DzExtraInfo(
            "",
            GsonUtils.obj2Json(reviewInfo) ?: "",
            ""
            , UeApi.getLoginUserID(),
            "",
            "",
            shortTitle
        )
        return GsonUtils.obj2Json(dzExtraInfo) ?: ""
    }

    /**
     * @desc 创建分享到[platform]的shareVideoContent。
     */
    private fun createShareVideoContent(data: ExportResultData, platform: CodeVSharePlatform): String {
        // With no cached share info, shareInfos is null.
        val cachedShareInfo = ShareInfoRequest.cachedShareInfo
        val contentId = data.contentId ?: ""
        val videoPath = data.filmLocalPath ?: ""
        val coverPath = data.coverLocalPath ?: ""
        // publishVideo reads back exactly these keys: videoPaths, and shortTitle inside
        // extraParams. Renaming either breaks publishing.
        val shareMap = mapOf<String, Any>(
            "videoPaths" to listOf(videoPath),
            "extraParams" to mapOf<String, Any?>(
                "contentId" to contentId,
                "coverPath" to coverPath,
                "androidProviderName" to "tmsdk_wifi_file_provider",

                // 标签列表
                "hashtags" to listOf<String>(),
                "shortTitle" to data.title.toString(),
                "title" to data.desc.toString(),
                "shareInfos" to cachedShareInfo?.toShareInfoStr(platform.channelCode)
            )
        )
        return GsonUtils.obj2Json(shareMap) ?: ""
    }

    /**
     * @desc 分享视频。
     */
    private fun publishVideo(
        context: Context,
        platformsJson: String?,
        shareContent: String?,
        onProgress: (current: Long, total: Long, index: Int) -> Unit,
        onSuccess: () -> Unit,
        onFailed: (msg: String) -> Unit
    ) {
        // The same message is reported whichever of the two inputs is missing.
        if (shareContent.isNullOrEmpty() || platformsJson.isNullOrEmpty()) {
            onFailed("shareVideoContent is null")
            return
        }
        val platformList = GsonUtils.json2ObjList(platformsJson, SharePlatformAccount::class.java)
        // An empty platform list fails the same way as one that does not parse.
        if (platformList == null || platformList.isEmpty()) {
            onFailed("platforms is null")
            return
        }

        val videoContent = GsonUtils.json2Map(shareContent)
        // These unchecked casts expect the shape built by createShareVideoContent. Other JSON
        // throws a ClassCastException. That shape always has one path, so index 0 exists.
        val videoPaths = videoContent["videoPaths"] as ArrayList<String>
        val extraParams = (videoContent["extraParams"] as Map<String, Any>)
        val shortTitle = extraParams["shortTitle"].toString()
        val videoPath = videoPaths[0]
        // Extra info is built from the first video path only.
        val extraInfo = createExtraInfo(videoPath, shortTitle)
        ICreateShare.publishVideo(context,
            platformList as ArrayList<SharePlatformAccount>,
            shortTitle,
            extraInfo,
            videoPath,
            extraParams,
            onSuccess = {
                onSuccess.invoke()
            },
            onFail = { _, msg ->
                onFailed.invoke(msg ?: "")
            }, { current, total, index ->
                onProgress.invoke(current, total, index)
            })
    }

    /**
     * @desc 点击未绑定的二级平台，去绑定二级平台。
     */
    internal fun gotoBindSharePlatform(
        activity: Activity,
        platform: CodeVSharePlatform,
        data: ExportResultData
    ) {
        // Binds through the share SDK, asking for the user_info scope.
        fun bindByShareSDK(
            onBindSuccess: (data: HashMap<String, Any>?) -> Unit,
            onBindFailed: (code: Int, msg: String?) -> Unit,
        ) {
            ICreateShare.bindAccount(activity, platform.nameId, listOf("user_info"),
                onSuccess = { bindData ->
                    onBindSuccess.invoke(bindData)
                },
                onFail = { code, msg ->
                    onBindFailed.invoke(code, msg)
                })
        }

        fun bindByZw(
            onBindSuccess: (data: HashMap<String, Any>?) -> Unit,
            onBindFailed: (code: Int, msg: String?) -> Unit,
        ) {
            // Sends the registered ShareEntity with its channel code replaced by this platform's.
            // It is null if initShare has not run.
            ShareRequest.requestBindCode(
                ICreateShare.shareInterface?.shareInfo()?.copy(channelCode = platform.channelCode),
                onSuccess = { data ->
                    onBindSuccess.invoke(data)
                },
                onFail = { code, msg ->
                    onBindFailed.invoke(code, msg)
                },
            )
        }

        // Re-enters checkAuthorize, so authorization is queried again, ZW is re-checked for an
        // account, and ueShareCallback fires a second time.
        val onBindSuccess = { _: HashMap<String, Any>? ->
            checkAuthorize(activity, platform, data, isAfterBind = true)
        }
        // A failed bind is only logged, with no message to the user.
        val onBindFailed = { code: Int, msg: String? ->
            Logger.e(
                "[onBindFailed] code:$code, msg:$msg"
            )
        }

        // Binding starts only from the dialog's callback. ZW requests a bind code, and the other
        // platforms bind through the SDK.
        ShareBindHelper.showBindDialog(activity, platform) {
            if (platform == CodeVSharePlatform.ZW){
                bindByZw(onBindSuccess, onBindFailed)
            }else{
                bindByShareSDK(onBindSuccess, onBindFailed)
            }
        }
    }

    private fun ueShareCallback(data: ExportResultData) {
        val data = GsonUtils.obj2Json(data)
        Logger.d("click share data is: $data")
        UeApi.onChannelButtonClicked(data)
    }

    private fun shareToZW(
        activity: Activity,
        platform: CodeVSharePlatform,
        data: ExportResultData,
        isAfterBind: Boolean = false
    ) {
        // ZW needs an existing account. Without one, a dialog shows the message and dismisses
        // itself after a delay.
        ZwRelateRequest.accountCheck(
            onAccountExist = {
                shareToPlatform(activity, platform, data, isAfterBind)
            },
            onAccountNotExist = {
                val dialog = AicLoadingDialog(activity)
                dialog.build()
                dialog.setContentView(activity.getString(R.string.codev_zw_account_not_exist))
                dialog.show()
                dialog.delayedDismiss()
            }
        )
    }

    internal fun shareToPlatform(
        activity: Activity,
        platform: CodeVSharePlatform,
        data: ExportResultData,
        isAfterBind: Boolean = false
    ) {
        // The result list goes through a JSON round trip to become typed AuthorizeData.
        ICreateShare.authorizeQuery(
            platform.nameId,
            "",
            onSuccess = { authorizeDataList ->
                Logger.d("authorizeQuery is ${GsonUtils.obj2Json(authorizeDataList)}")
                val authorizeData = GsonUtils.json2ObjList(
                    GsonUtils.obj2Json(authorizeDataList),
                    AuthorizeData::class.java
                )?.firstOrNull {
                    // The match uses ShareHelper's channel-code lookup, not
                    // CodeVSharePlatform.getChannelCode.
                    it.channel_code == ShareHelper.getChannelCode(platform.nameId)
                }
                if (null == authorizeData || authorizeData.status != 1) {
                    gotoBindSharePlatform(activity, platform, data)
                } else {
                    checkSuccess(activity, platform, data, authorizeData, isAfterBind)
                }
            },
            onFail = { code, msg ->
                Logger.e("errCode=$code, errMsg=$msg")
            }
        )
    }

    /**
     * Null data or a null activity stops the flow before the UE callback. Otherwise only ZW and
     * Bilibili start a share.
     */
    fun checkAuthorize(
        activity: Activity?,
        sharePlatform: CodeVSharePlatform,
        data: ExportResultData?,
        isAfterBind: Boolean = false
    ) {
        if (data == null) {
            Logger.e("[checkAuthorize] inputGameData is null.")
            return
        }
        if (activity == null) {
            Logger.e("checkAuthorize activity is null")
            return
        }
        when (sharePlatform) {
            CodeVSharePlatform.ZW -> {
                shareToZW(activity, sharePlatform, data, isAfterBind)
            }

            CodeVSharePlatform.Bilibili -> {
                shareToPlatform(activity, sharePlatform, data, isAfterBind)
            }

            CodeVSharePlatform.XHS,
            CodeVSharePlatform.Douyin,
            CodeVSharePlatform.QQFiends,
            CodeVSharePlatform.WechatFriends -> {
                // 这些平台无需处理
            }

            else -> {
                Logger.e("unknown sharePlatform:${sharePlatform.nameId}")
            }
        }
        // 点击分享，回调UE
        ueShareCallback(data)
    }

    internal fun checkSuccess(
        activity: Activity,
        platform: CodeVSharePlatform,
        data: ExportResultData,
        authorizeData: AuthorizeData,
        isAfterBind: Boolean = false
    ) {
        // The dialog is shown for any platform, but only ZW and Bilibili publish and update it.
        val shareContent = createShareVideoContent(data, platform)
        // The authorized openid identifies the target account.
        val platforms = listOf(SharePlatformAccount(authorizeData.openid, platform.nameId))
        val platformsJson = GsonUtils.obj2Json(platforms)
        val shareDialog = AicLoadingDialog(activity).apply {
            build()
            show()
            // The publishing text depends on whether a bind just happened.
            setContentView(activity.getString(if (isAfterBind) R.string.codev_share_publishing_after_bind else R.string.codev_share_publishing))
        }
        if (platform == CodeVSharePlatform.ZW || platform == CodeVSharePlatform.Bilibili) {
            publishVideo(activity.baseContext,
                platformsJson,
                shareContent,
                { _, _, _ -> },
                {
                    // ZW and Bilibili both override shareSuccessTipResID, so this resolves to a
                    // real string.
                    shareDialog.showTips(activity.getString(platform.shareSuccessTipResID()))
                },
                {
                    Logger.d("share failed, msg:$it")
                    shareDialog.showTips(activity.getString(R.string.codev_share_failed))
                }
            )
        }
    }
}
