/*
 * Sends an exported video's sharing details to a distribution-update endpoint and returns the
 * export data, with URLs from the reply added, as a JSON string. The request map is built from the
 * ExportResultData, with fixed fallbacks for null fields. RequestHelper.post receives two
 * callbacks. The typed listener only turns a non-zero status or a transport failure into onError.
 * The raw-body callback parses the reply into ShareIdData, writes its URLs onto the caller's data
 * object, and passes the serialized object to onSuccess.
 */
package com.tencent.codev_icreate.network

import android.util.Log
import com.tencent.codev_icreate.ExportResultData
import com.tencent.codev_icreate.UeApi
import com.tencent.codev_icreate.network.data.AutoShareInfoData
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData
import com.tencent.videocut.utils.GsonUtils

object H5InfoRequest {
    const val TAG = "H5InfoRequest"

    fun requestH5Info(
        data: ExportResultData?,
        onError: (message: String) -> Unit,
        onSuccess: (complete: String?) -> Unit,
    ) {
        val params = mutableMapOf<String, Any>().apply {
            put("platsource", "codev")
            put("biz", TemplateRequest.CODEV_BIZ)
            put("account", UeApi.getLoginUserID())
            put("platform", "mobile")
            put("channel_code", CodeVSharePlatform.getChannelCode(data?.sharePlatform))
            put("title", data?.title ?: "")
            put("originalId", data?.contentId ?: "")
            put("gameEnv", data?.gameEnv ?: "prod")
            put("content_type", "video")
            put("url", "cos:${data?.fileName}")
            // Settings is a one-element list that repeats the channel code and title, and adds
            // instdata as extra_info; a null data gives empty strings for both text fields.
            put("settings",
                listOf(
                    mapOf(
                        "source" to CodeVSharePlatform.getChannelCode(data?.sharePlatform),
                        "title" to (data?.title ?: ""),
                        "extra_info" to (data?.instdata ?: ""),
                    )
                )
            )
        }

        RequestHelper.post("iproxy/api/account/distribution_douyin_mobile_update",
            params = params,
            listener = object : OnRequestListener<AutoShareInfoData> {
                override fun onSuccess(data: CommonData?, result: AutoShareInfoData?) {
                    // A null CommonData also reaches onError, because null != 0. A status of 0
                    // does nothing here, since the payload is handled in the success callback from
                    // the raw body.
                    if (data?.status != 0) {
                        onError(data?.msg ?: "Unknown error.")
                    }
                }

                override fun onFailure(status: Int, errorMsg: String?) {
                    Log.d(TAG, "fetch share id error:$errorMsg")
                    onError(errorMsg ?: "Unknown error.")
                }
            },
            success = { utf8Json ->
                Logger.d("get share id $utf8Json")
                if (!utf8Json.isNullOrEmpty()) {
                    // A null or empty body skips this block, so neither callback fires from this
                    // path. The caller's own ExportResultData is mutated before it is serialized.
                    // If parsing yields null, jumpUrl and publishCoverUrl are both set to null.
                    val shareIdData = GsonUtils.json2Obj(utf8Json, ShareIdData::class.java)
                    data?.jumpUrl = shareIdData?.jumpUrl
                    data?.publishCoverUrl = shareIdData?.coverUrl
                    onSuccess(GsonUtils.obj2Json(data))
                }
            }
        )
    }
}
