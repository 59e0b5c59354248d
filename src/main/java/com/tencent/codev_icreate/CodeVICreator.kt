/*
 * Singleton entry point that parses JSON export data, opens a creator dialog on the main thread
 * and, for QQ or WeChat shares, requests share info and passes it to UeApi. The shared state is
 * the current dialog, an init flag and the Application captured at setup. setupWithAppID should
 * run first; otherwise openCreator calls it with a fixed app id. closeCreator dismisses and
 * forgets the dialog.
 */
package com.tencent.codev_icreate

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context

import com.tencent.codev_icreate.config.GlobalConfig
import com.tencent.codev_icreate.config.SetupSDK
import com.tencent.codev_icreate.network.H5InfoRequest
import com.tencent.codev_icreate.report.ReportHelper
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.codev_icreate.utils.Logger
import com.tencent.codev_icreate.utils.ToastUtils
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.thread.ThreadUtils

object CodeVICreator {
    /**
     * The last dialog opened by openCreator. closeCreator clears it, and every other use goes
     * through safe calls, so those calls do nothing when it is null.
     */
    @SuppressLint("StaticFieldLeak")
    private var codeVDialog: CodeVCreatorDialog? = null
    private const val TAG = "CodeVICreator"
    const val BIZ = 360
    const val SOURCE = "codev"
    /**
     * Set only in setupWithAppID, before SetupSDK.init runs, so a failing init is not attempted
     * again.
     */
    private var hasInit = false
    private var application: Application? = null


    /**
     * @param data 导出结果数据
     * @return true 是抖音或小红书分享
     */
    private fun isDYOrXHS(data: ExportResultData?): Boolean {
        // Null data or a missing platform becomes an empty string, so the comparison needs no null
        // check.
        val sharePlatform = data?.sharePlatform ?: ""
        return sharePlatform == CodeVSharePlatform.Douyin.nameId || sharePlatform == CodeVSharePlatform.XHS.nameId
    }

    /**
     * @return true 是分享到QQ或微信
     */
    private fun isQQorWechatShare(data: ExportResultData?): Boolean {
        val sharePlatform = data?.sharePlatform ?: ""
        return sharePlatform == CodeVSharePlatform.WechatFriends.nameId || sharePlatform == CodeVSharePlatform.QQFiends.nameId
    }

    fun closeCreator(activity: Activity?) {
        Logger.d("call closeCreator")
        codeVDialog?.dismiss()
        codeVDialog = null
    }


    /**
     * @param shareInfo 拼装的json信息
     * 分享到QQ或微信时请求h5信息，结果交给 UeApi.onGetShareInfo
     */
    fun getShareInfo(activity: Activity?, shareInfo: String?) {
        Logger.d("get share info video data is $shareInfo")
        val data = GsonUtils.json2Obj(shareInfo, ExportResultData::class.java)
        // Douyin/XHS and any platform other than QQ or WeChat only hide the loading tip; only QQ
        // and WeChat shares go on to the H5 request.
        if (isDYOrXHS(data)) {
            Logger.d("Douyin or Xiaohongshu1 hidden the loading tips.")
            codeVDialog?.hintDefaultLoading()
            return
        }
        if (!isQQorWechatShare(data)) {
            Logger.d("not support platforms other than QQ and WeChat to call H5InfoRequest.")
            codeVDialog?.hintDefaultLoading()
            return
        }
        val fileName = data?.fileName
        if (fileName.isNullOrEmpty()) {
            codeVDialog?.showDefaultLoading("分享失败")
            codeVDialog?.hintDefaultLoading()
            // Reports a fixed reason here; a failed request reports the error's string instead.
            ReportHelper.report("publish_fail_pv", mapOf("fail_reason" to "分享失败"))
            Logger.d("share info file name is empty")
        } else {
            // The first lambda handles failure and the second handles success, which passes the
            // result to UeApi.onGetShareInfo.
            H5InfoRequest.requestH5Info(data, {
                codeVDialog?.showDefaultLoading("分享失败")
                codeVDialog?.hintDefaultLoading()
                ReportHelper.report("publish_fail_pv", mapOf("fail_reason" to it.toString()))
                Logger.d("share info error $it")
            }, {
                codeVDialog?.hintDefaultLoading()
                UeApi.onGetShareInfo(it)
            })
        }
    }

    /**
     * Null until setupWithAppID has stored the application.
     */
    fun globalContext(): Context? = application?.baseContext

    /**
     * 解析视频数据并在主线程打开创作器
     */
    fun openCreator(activity: Activity?, param: String?) {
        Logger.d("video data is $param")

        // Checks run in this order: SDK flag, empty param, null activity, then filePath. Only an
        // empty param or an empty filePath shows a toast.
        if (!GlobalConfig.isEnableSDK) {
            Logger.d("enable sdk is false")
            return
        }
        if (param.isNullOrEmpty()) {
            ToastUtils.show(activity, "传递数据错误~")
            return
        }

        if (activity == null) {
            Logger.e("context can't be null.")
            return
        }
        val paramMap = GsonUtils.json2Obj(param, ExportResultData::class.java)?.apply {
            // Replaces events with the raw "events" entry, parsed as a map and re-serialized. For
            // example, {"filePath":"a.mp4","events":{"k":"v"}} gives events {k=v}.
            this.events = GsonUtils.json2Map(GsonUtils.obj2Json(GsonUtils.json2Map(param)["events"]))
        }
        if (paramMap?.filePath.isNullOrEmpty()) {
            ToastUtils.show(activity, "视频地址为空")
            Logger.e("input filePath is null")
            return
        }


        // codeVDialog is set only after show(), so a getShareInfo call before then still sees the
        // previous dialog or null.
        ThreadUtils.runInMainThread {
            if (!hasInit) {
                Logger.d("not setupWithAppID")
                setupWithAppID(activity, "9")
            }
            val dialog = CodeVCreatorDialog(activity)
            dialog.setGameData(paramMap)
            dialog.show()
            codeVDialog = dialog
        }

    }

    /**
     * 初始化 SDK
     */
    fun setupWithAppID(activity: Activity, appId: String) {
        Logger.d("CodeVICreator", "start setupWithAppID")

        if (hasInit) {
            Logger.d("CodeVICreator", "CodeVICreator has init.")
            return
        }
        // Stored before the flag is set, so globalContext works once this returns.
        application = activity.application
        hasInit = true
        Logger.d("user id is ${UeApi.getLoginUserID()}, user type ${UeApi.getLoginUserType()}")
        // 初始化SDK配置
        SetupSDK.init(activity)
    }
}
