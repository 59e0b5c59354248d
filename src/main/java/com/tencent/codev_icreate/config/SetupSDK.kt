/*
 * Starts parts of the SDK from an Activity. It first sets up networking with the package name and
 * logged-in user ID, then posts a config request, then initialises sharing. The request result
 * comes back through a listener, and parseConfig copies it into GlobalConfig. initShare is called
 * right after post returns, not from that listener.
 */
package com.tencent.codev_icreate.config

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tencent.codev_icreate.UeApi
import com.tencent.codev_icreate.network.NetworkHelper
import com.tencent.codev_icreate.share.CodeVShareHelper
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData

object SetupSDK {

    private const val TAG = "CodeVSetupSDK"

    /**
     * 解析 config 配置
     */
    private fun parseConfig(model: ConfigModel?) {
        // A null response leaves every GlobalConfig value as it was.
        if (model == null) {
            Log.e(TAG, "No iCreate configuration has been fetched.")
            return
        }
        GlobalConfig.isEnableSDK = model.enableSDK
        GlobalConfig.isOnlyBaseTemplate = model.onlyBaseTemplate
        // A missing shareModule or douyin entry passes null, which empties the permission list.
        GlobalConfig.setDouYinSharePermissions(model.shareModule?.douyin?.permissions)
    }

    /**
     * 请求 config 配置文件
     */
    private fun requestConfig(context: Context) {
        RequestHelper.post("iproxy/api/get_config", mutableMapOf(), mutableMapOf(), object : OnRequestListener<ConfigModel> {
            override fun onSuccess(data: CommonData?, response: ConfigModel?) {
                val model = response as ConfigModel?
                parseConfig(model)
            }

            // On failure GlobalConfig keeps its defaults or any values set earlier.
            override fun onFailure(code: Int, message: String?) {
                Log.e(TAG, "No iCreate configuration has been fetched, err:$message")
            }
        }, false)
    }

    /**
     * 初始化 CodeV SDK 部分功能
     */
    fun init(activity: Activity) {
        val packageName = activity.packageName
        val loginUserID = UeApi.getLoginUserID()
        NetworkHelper.init(activity, packageName, loginUserID)

        // 获取iCreate配置文件
        requestConfig(activity)
        // 初始化分享 sdk
        CodeVShareHelper.initShare(activity)
    }

}
