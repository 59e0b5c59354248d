/*
 * Acts as the single entry point for binding third-party accounts, sharing local videos or images
 * through platform SDKs, and publishing uploaded media through ShareRequest. Each public method
 * picks an SDK branch by a platform string such as "SharePlatformDouyin". Results come back
 * through lambdas or a ClientListener instead of return values. The only shared state is
 * shareInterface: initShare must run before bindAccount, because bindAccount takes its request
 * entity from it. shareVideo first asks ShareRequest for a share id and then calls innerShareVideo
 * whether or not that request succeeds. publishVideo runs two CosManger uploads in sequence before
 * it sends the publish request.
 */
package com.tencent.icreate_unity_share

import android.app.Activity
import android.content.Context

import com.tencent.icreate_bilibili.BilibiliConstant
import com.tencent.icreate_bilibili.BilibiliShare
import com.tencent.icreate_bilibili.BilibiliToken
import com.tencent.icreate_douyin.DouYinClientListener
import com.tencent.icreate_douyin.DouYinConfig
import com.tencent.icreate_douyin.DouYinLoginListener
import com.tencent.icreate_douyin.DouYinShare
import com.tencent.icreate_kuaishou.KSLoginListener
import com.tencent.icreate_kuaishou.KuaiShouShare
import com.tencent.icreate_taptap.TapTapClientListener
import com.tencent.icreate_taptap.TapTapShare
import com.tencent.icreate_unity_share.cos.CosManger
import com.tencent.icreate_unity_share.entity.ShareInfoData
import com.tencent.icreate_unity_share.entity.SharePlatformAccount
import com.tencent.icreate_unity_share.network.ShareRequest
import com.tencent.icreate_unity_share.utils.AppUtils
import com.tencent.codev_icreate.utils.DirectoryUtil
import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate_xhs.XhsClientListener
import com.tencent.icreate_xhs.XhsShare
import com.tencent.videocut.utils.GsonUtils

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * A Kotlin object, so there is one instance, and the registered interface is shared by every
 * caller in the process.
 */
object ICreateShare {

  /**
   * This is null until initShare or setShareInterface sets it. While it is null, bindAccount works
   * with a null entity.
   */
  internal var shareInterface: ShareInitInterface? = null

  private fun createShareDirs(context: Context) {
    // Each call deletes the "iCreateShare" folder under the cache directory and recreates it
    // empty, so files left there from an earlier run are removed.
    val sharePath = context.cacheDir.absolutePath + File.separator + "iCreateShare"
    val shareFile = File(sharePath)
    if (shareFile.exists()) {
      DirectoryUtil.deleteDirectory(shareFile)
    }
    shareFile.mkdir()
  }

  fun getShareInterface(): ShareInitInterface? {
    return shareInterface
  }

  fun setShareInterface(shareInfoInterface: ShareInitInterface?) {
    shareInterface = shareInfoInterface
  }

  /**
   * 初始化分享相关的
   */
  fun initShare(activity: Activity, init: ShareInitInterface) {
    // The folder is reset before the interface is stored, and both happen on every call to
    // initShare.
    createShareDirs(activity.baseContext)
    setShareInterface(init)
  }

  /**
   * 初始化抖音
   */
  fun initDouYin(activity: Activity) {
    // The SDK is given the Application object, not the Activity itself.
    DouYinShare.douYinInit(activity.application)
  }

  /**
   * 初始化快手
   */
  fun initKuaiShou(activity: Activity) {
    KuaiShouShare.init(activity.application)
  }

  /**
   * 设置哔哩哔哩和抖音ClientKey
   */
  fun setShareClientKey(bilibiliClientKey: String, douYinClientKey: String) {
    // Kotlin prefers an overload that needs no default arguments, so a call with two arguments
    // resolves here and leaves the Xhs key unchanged.
    BilibiliConstant.setClientKey(bilibiliClientKey)
    DouYinConfig.setClientKey(douYinClientKey)
  }


  /**
   * 设置哔哩哔哩和抖音和小红书ClientKey
   */
  fun setShareClientKey(
    bilibiliClientKey: String,
    douYinClientKey: String,
    xhsClientKey: String = ""
  ) {
    // This overload is reached only when a third argument is passed explicitly. If that argument
    // is omitted, the two-argument overload above is chosen instead.
    BilibiliConstant.setClientKey(bilibiliClientKey)
    DouYinConfig.setClientKey(douYinClientKey)
    XhsShare.setXhsAppKey(xhsClientKey)
  }

  /**
   * 查询平台授权信息
   */
  fun authorizeQuery(
    platform: String,
    state: String,
    onSuccess: (List<HashMap<String, Any>>?) -> Unit,
    onFail: (Int, String?) -> Unit
  ) {
    ShareRequest.authorizeQuery(platform, state, onSuccess, onFail)
  }

  /**
   * 解除平台账号授权
   */
  fun authorizeUnbind(
    platform: String,
    accountId: String,
    onSuccess: () -> Unit,
    onFail: (Int, String?) -> Unit
  ) {
    ShareRequest.authorizeUnbind(platform, accountId, onSuccess, onFail)
  }

  /**
   * 绑定第三方账号
   *
   * @param bindPlatform 绑定平台
   * @param permissionList 权限列表
   *
   */
  fun bindAccount(
    activity: Activity?,
    bindPlatform: String,
    permissionList: List<String>?,
    onSuccess: (HashMap<String, Any>?) -> Unit,
    onFail: (Int, String?) -> Unit
  ) {
    // Failure codes used in this method are -200 for no activity, -206 for an app that is not
    // installed, -202 for a user cancel and -201 for an unknown platform. SDK failures pass
    // through the SDK's own code.
    if (activity == null) {
      onFail(-200, "activity is null")
      return
    }
    if (!AppUtils.checkInstall(activity, bindPlatform)) {
      onFail(-206, "not install share app")
      return
    }
    // If no interface is registered, shareEntity is null. The safe calls below then skip every
    // assignment, and requestBindCode receives null.
    val shareEntity = getShareInterface()?.shareInfo()
    // Each branch sets channelCode and starts the SDK authorization. On success it stores the
    // returned code in shareEntity.code and hands the entity to requestBindCode, which then
    // reports through the caller's onSuccess or onFail.
    when (bindPlatform) {
      "SharePlatformBilibili" -> {
        shareEntity?.channelCode = "bilibili"
        // The Bilibili listener has only update and failure callbacks. Unlike the Douyin and
        // Kuaishou branches, it has no callback that maps a cancel to -202.
        BilibiliShare.authBilibili(activity, object : BilibiliToken.BilibiliCodeUpdateListener {

          override fun onCodeUpdate(authCode: String) {
            shareEntity?.code = authCode
            ShareRequest.requestBindCode(shareEntity, onSuccess, onFail)
          }

          override fun onFailed(errCode: Int, msg: String) {
            Logger.e("bind account error code=$errCode,msg=$msg")
            onFail(errCode, msg)
          }
        })
      }
      "SharePlatformDouyin" -> {
        shareEntity?.channelCode = "douyin"
        // The account is sent as an empty string when either the entity or its account is null.
        DouYinShare.douYinAuthorize(
          activity, shareEntity?.account ?: "", permissionList,
          object : DouYinLoginListener {
            override fun onFailed(errState: String?, errCode: Int, errMsg: String?) {
              Logger.e("bind account error state=$errState,errCode=$errCode,errMsg=$errMsg")
              onFail(errCode, errMsg)
            }

            override fun onSuccess(code: String) {
              shareEntity?.code = code
              ShareRequest.requestBindCode(shareEntity, onSuccess, onFail)
            }

            override fun onCancel() {
              onFail(-202, "bind account cancel")
            }
          })
      }
      "SharePlatformKuaishou" -> {
        shareEntity?.channelCode = "kuaishou"
        KuaiShouShare.kuaiShouLogin(
          activity, shareEntity?.account ?: "", permissionList,
          object : KSLoginListener {
            override fun onFailed(errState: String?, errCode: Int, errMsg: String?) {
              Logger.e("bind account error code=$errCode,msg=$errMsg")
              onFail(errCode, errMsg)
            }

            override fun onSuccess(code: String) {
              shareEntity?.code = code
              ShareRequest.requestBindCode(shareEntity, onSuccess, onFail)
            }

            override fun onCancel() {
              onFail(-202, "bind account cancel kuaishou")
            }
          })
      }
      else -> {
        // An unknown platform reaches this branch only after AppUtils.checkInstall has returned
        // true for that same string.
        onFail(-201, "BindPlatform not support")
        Logger.e("ICreateShare", "BindPlatform not support")
      }
    }
  }

  /**
   * 分享视频内容
   *
   * @param sharePlatform 分享平台
   * @param videoPaths 分享视频列表
   * @param params 分享参数
   * @param listener 监听接口
   */
  fun shareVideo(
    activity: Activity,
    sharePlatform: String,
    videoPaths: ArrayList<String>,
    params: MutableMap<String, Any>,
    listener: ClientListener
  ) {
    // Both the path list and the parameter map must contain at least one entry, or nothing else
    // runs.
    if (videoPaths.isNullOrEmpty() || params.isNullOrEmpty()) {
      listener.onFailed(
        -204,
        "shareVideoContent data error, videoPath or extraParams mast"
      )
      return
    }
    if (!AppUtils.checkInstall(activity, sharePlatform)) {
      listener.onFailed(-206, "not install share app")
      return
    }
    // A missing key still yields a value, because calling toString on null gives "null". The
    // provider name is set on DouYinShare for every platform, not only the Douyin branch.
    val androidProviderName = params["androidProviderName"].toString()
    Logger.d("androidProviderName is $androidProviderName")
    DouYinShare.setProviderFileName(androidProviderName)
    var hashtagList: List<HashMap<String, Any?>>? = null
    // The hashtags value is serialized to JSON and parsed back, which turns it into a list of
    // HashMaps whatever its original shape was.
    if (params["hashtags"] != null) {
      val jsonObj = GsonUtils.obj2Json(params["hashtags"])
      hashtagList = GsonUtils.json2ObjList(jsonObj, HashMap::class.java) as List<HashMap<String, Any?>>?
    }
    // On success the shareId is written into the caller's params map before sharing. On failure
    // the share still goes ahead, just without a shareId.
    ShareRequest.requestShareId(sharePlatform, params, hashtagList, { shareId ->
      params.put("shareId", shareId)
      innerShareVideo(activity, sharePlatform, videoPaths, params, listener)
    }) { errCode: Int, errMsg: String? ->
      Logger.e("request share id error, code=$errCode, msg=$errMsg")
      innerShareVideo(activity, sharePlatform, videoPaths, params, listener)
    }
  }

  /**
   * 内部分享方法
   *
   * @param platform 分享平台
   * @param videoPaths 分享视频列表
   * @param extraParams 分享参数
   * @param listener 监听接口
   */
  internal fun innerShareVideo(
    activity: Activity,
    platform: String,
    videoPaths: ArrayList<String>,
    extraParams: MutableMap<String, Any>,
    listener: ClientListener
  ) {
    // Each SDK callback fills this object and passes it to ShareHelper.callListener. publishState
    // "1" means success, "2" means failure and "3" means cancel, and errCode and errMsg are set
    // only where the callback provides them.
    val callBackInfo = CallBackInfo()
    callBackInfo.sharePlatform = platform
    // If the share id request failed, the key is absent and this field becomes the string "null".
    callBackInfo.shareId = extraParams["shareId"].toString()
    // The value is parsed from its string form. For example, "1" gives 1, a missing key gives
    // "null" and so 0, and a Double 1.0 gives "1.0", which fails to parse and also falls back to
    // 0.
    callBackInfo.mediaType = extraParams["mediaType"].toString().toIntOrNull() ?: 0
    when (platform) {
      "SharePlatformDouyin" -> {
        DouYinShare.douYinShareVideo(activity, videoPaths, extraParams, object :
          DouYinClientListener {
          override fun onSuccess() {
            callBackInfo.publishState = "1"
            ShareHelper.callListener(listener, callBackInfo)
          }

          override fun onCancel(message: String?) {
            callBackInfo.publishState = "3"
            callBackInfo.errMsg = message
            ShareHelper.callListener(listener, callBackInfo)
          }

          override fun onFailed(errCode: Int, errMsg: String?) {
            callBackInfo.publishState = "2"
            callBackInfo.errCode = errCode
            callBackInfo.errMsg = errMsg
            ShareHelper.callListener(listener, callBackInfo)
          }
        })
      }
      "SharePlatformTapTap" -> {
        // The TapTap branch passes the same path list to TapTapShare.shareImage.
        TapTapShare.shareImage(activity, videoPaths, extraParams, object :
          TapTapClientListener {
          override fun onSuccess() {
            callBackInfo.publishState = "1"
            ShareHelper.callListener(listener, callBackInfo)
          }

          override fun onCancel(message: String?) {
            callBackInfo.publishState = "3"
            callBackInfo.errMsg = message
            ShareHelper.callListener(listener, callBackInfo)
          }

          override fun onFailed(errCode: Int, errMsg: String?) {
            callBackInfo.publishState = "2"
            callBackInfo.errCode = errCode
            callBackInfo.errMsg = errMsg
            ShareHelper.callListener(listener, callBackInfo)
          }
        })
      }
      "SharePlatformXhs" -> {
        XhsShare.shareVideo(activity, videoPaths, extraParams, object : XhsClientListener {
          override fun onSuccess(message: String?) {
            callBackInfo.publishState = "1"
            ShareHelper.callListener(listener, callBackInfo)
          }

          override fun onCancel(message: String?) {
            callBackInfo.publishState = "3"
            callBackInfo.errMsg = message
            ShareHelper.callListener(listener, callBackInfo)
          }

          override fun onFailed(errCode: Int, errMsg: String?) {
            callBackInfo.publishState = "2"
            callBackInfo.errCode = errCode
            callBackInfo.errMsg = errMsg
            ShareHelper.callListener(listener, callBackInfo)
          }
        })
      }
      else -> {
        // An unsupported platform is reported straight to the listener with -201, and no
        // CallBackInfo is built or sent.
        listener.onFailed(-201, "not support platform")
      }
    }
  }

  /**
   * 发布视频到平台
   *
   * @param platforms 发布平台信息
   * @param publishTitle 发布标题
   * @param extraInfo 附加信息
   * @param videoPath 本地视频路径
   * @param params 参数列表 [coverPath] 封面路径
   * contentId 发布内容ID
   * mediaType 类型 0视频 1图片
   */
  fun publishVideo(
    context: Context,
    platforms: ArrayList<SharePlatformAccount>,
    publishTitle: String,
    extraInfo: String,
    videoPath: String,
    params: Map<String, Any>,
    onSuccess: () -> Unit,
    onFail: (Int?, String?) -> Unit,
    onProgress: ((Long, Long, Int) -> Unit)? = null
  ) {
    // A missing coverPath or contentId becomes the string "null", and that string is then used as
    // the cover upload path or the content id.
    val coverPath = params["coverPath"].toString()
    val contentId = params["contentId"].toString()
    // The shareInfos value is expected to be a JSON string. If the parser returns null, an empty
    // list is used instead.
    val shareInfos =
      GsonUtils.json2ObjList(params["shareInfos"].toString(), ShareInfoData::class.java)
        ?: arrayListOf()
    val mediaType = params["mediaType"].toString().toIntOrNull() ?: 0
    // A mediaType of 1 maps to "image", and every other value, including 0 and unparsable input,
    // maps to "video". In the chain below, the video upload passes 0 and the cover upload passes
    // 1. Both uploads report to the same onProgress callback, and a failure in either one goes to
    // onFail without sending the publish request.
    val mediaTypeStr = if (mediaType == 1) "image" else "video"
    // 先上传视频，再上传封面，最后请求发布
    CosManger.cosUpload(
      context,
      videoPath,
      0,
      onProgress,
      { videoUrl ->
        CosManger.cosUpload(
          context,
          coverPath,
          1,
          onProgress,
          { coverUrl ->
            ShareRequest.requestPublish(
              platforms, publishTitle, contentId, extraInfo, shareInfos,
              videoUrl, coverUrl, mediaTypeStr, onSuccess, onFail
            )
          },
          onFail
        )
      },
      onFail
    )
  }

}
