/*
 * Builds the account list, bind, unbind, publish, share-id and share-report requests, and posts
 * each one through RequestHelper.post to a path from ShareUrlConstants. Every request starts from
 * setCommParams, which turns a ShareEntity into the shared platform and account fields. Most
 * methods first take that entity from ICreateShare.shareInterface and set its channelCode from the
 * target platform. Each method then adds its own fields and wraps the caller's callbacks in an
 * OnRequestListener. A transport failure and a response whose CommonData status is not 0 both
 * reach onFail with code -207, while reportRequest only logs the result.
 */
package com.tencent.icreate_unity_share.network

import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData
import com.tencent.icreate_unity_share.CallBackInfo
import com.tencent.icreate_unity_share.ICreateShare
import com.tencent.icreate_unity_share.ShareHelper
import com.tencent.icreate_unity_share.cos.CosSecretModel
import com.tencent.icreate_unity_share.entity.ShareEntity
import com.tencent.icreate_unity_share.entity.ShareInfoData
import com.tencent.icreate_unity_share.entity.SharePlatformAccount
import com.tencent.codev_icreate.utils.Logger
import com.tencent.videocut.utils.GsonUtils

object ShareRequest {
    /**
     * Returns a new mutable map so each caller can add its own keys. A null entity or a null field
     * falls back to an empty string, or to 0 for account_type, so the five common keys are always
     * present. channel_code is added only when channelCode is non-null and non-empty.
     */
    private fun setCommParams(entity: ShareEntity?): MutableMap<String, Any> {
        val params = mutableMapOf<String, Any>()
        params["platsource"] = entity?.platSource ?: ""
        params["biz"] = entity?.biz ?: ""
        params["account"] = entity?.account ?: ""
        params["platform"] = entity?.platform ?: ""
        params["account_type"] = entity?.accountType ?: 0
        entity?.channelCode?.let {
            if (it.isNotEmpty()) {
                params["channel_code"] = it
            }
        }
        return params
    }

    /**
     * 绑定查询
     */
    fun authorizeQuery(
        platform: String,
        state: String,
        onSuccess: (list: List<HashMap<String, Any>>?) -> Unit,
        onFail: (errorCode: Int, errorMsg: String?) -> Unit
    ) {
        // apply sets channelCode on the returned entity before setCommParams reads it. If
        // shareInterface or shareInfo() is null, entity stays null and the common fields are sent
        // with their defaults.
        val entity = ICreateShare.shareInterface?.shareInfo()?.apply {
            channelCode = ShareHelper.getChannelCode(platform)
        }
        val params = setCommParams(entity)
        // An empty state is left out of the request rather than sent as an empty value.
        if (state.isNotEmpty()) {
            params["state"] = state
        }
        RequestHelper.post(
            ShareUrlConstants.ACCOUNT_LIST,
            params,
            listener = object : OnRequestListener<List<HashMap<String, Any>>> {
                // The transport error is reported as -207, and the original code and message
                // survive only inside the message text.
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    onFail(-207, "errorCode is $errorCode, errorMessage is $errorMessage")
                }

                override fun onSuccess(
                    commonData: CommonData?,
                    data: List<HashMap<String, Any>>?
                ) {
                    // A null commonData also counts as failure, because null == 0 is false; in
                    // that case the whole commonData is serialized to JSON as the error message.
                    if (commonData?.status == 0) {
                        onSuccess(data)
                    } else {
                        onFail(-207, GsonUtils.obj2Json(commonData))
                    }
                }
            }
        )
    }

    /**
     * 解绑
     */
    fun authorizeUnbind(
        platform: String,
        accountId: String,
        onSuccess: () -> Unit,
        onFail: (errorCode: Int, errorMsg: String?) -> Unit
    ) {
        val entity = ICreateShare.shareInterface?.shareInfo()?.apply {
            channelCode = ShareHelper.getChannelCode(platform)
        }
        // The account to unbind is sent as openid alongside the common fields.
        val params = setCommParams(entity).apply { put("openid", accountId) }
        RequestHelper.post(
            ShareUrlConstants.ACCOUNT_UNBIND,
            params,
            listener = object : OnRequestListener<String> {
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    onFail(-207, "errorCode is $errorCode, errorMessage is $errorMessage")
                }

                override fun onSuccess(commonData: CommonData?, data: String?) {
                    if (commonData?.status == 0) {
                        onSuccess()
                    } else {
                        onFail(-207, GsonUtils.obj2Json(commonData))
                    }
                }
            }
        )
    }

    /**
     * 上报分享结果
     */
    fun reportRequest(callBackInfo: CallBackInfo) {
        // Nothing is returned to the caller here: there is no callback, and the outcome is only
        // logged.
        val entity = ICreateShare.shareInterface?.shareInfo()?.apply {
            channelCode = ShareHelper.getChannelCode(callBackInfo.sharePlatform)
        }

        val params = setCommParams(entity).apply {
            put("shareId", callBackInfo.shareId ?: "")
            // A mediaType of 1 maps to image; any other value is reported as video.
            put("content_type", if (callBackInfo.mediaType == 1) "image" else "video")
            // A null publishState is sent as the string 2.
            put("publishState", callBackInfo.publishState ?: "2")
            // errCode and errMsg are packed into one JSON string inside extra_info instead of
            // being sent as separate fields.
            put("extra_info", GsonUtils.obj2Json(mapOf(
                "errCode" to callBackInfo.errCode.toString(),
                "errMsg" to callBackInfo.errMsg.toString()
            )).toString())
        }

        RequestHelper.post(
            ShareUrlConstants.DISTRIBUTION_DATA_REPORT,
            params,
            listener = object : OnRequestListener<String> {
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    Logger.e("errorCode is $errorCode, errorMessage is $errorMessage")
                }

                override fun onSuccess(commonData: CommonData?, data: String?) {
                    Logger.d("report commonData is ${commonData?.msg}")
                }
            }
        )
    }

    /**
     * 绑定
     */
    fun requestBindCode(
        entity: ShareEntity?,
        onSuccess: (hashMap: HashMap<String, Any>?) -> Unit,
        onFail: (errorCode: Int, errorMsg: String?) -> Unit
    ) {
        // Here the entity comes from the caller, so its channelCode must already be set for
        // channel_code to be sent. The authorization code is sent as code, or as an empty string
        // when it is missing.
        val params = setCommParams(entity).apply {
            put("code", entity?.code ?: "")
        }
        RequestHelper.post(
            ShareUrlConstants.ACCOUNT_BIND,
            params,
            listener = object : OnRequestListener<HashMap<String, Any>> {
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    onFail(-207, "errorCode is $errorCode, errorMessage is $errorMessage")
                }

                override fun onSuccess(commonData: CommonData?, data: HashMap<String, Any>?) {
                    if (commonData?.status == 0) {
                        onSuccess(data)
                    } else {
                        onFail(-207, GsonUtils.obj2Json(commonData))
                    }
                }
            }
        )
    }

    /**
     * 请求发布
     */
    fun requestPublish(
        platforms: ArrayList<SharePlatformAccount>,
        publishTitle: String,
        contentId: String,
        extraInfo: String,
        shareInfos: List<ShareInfoData>,
        cosVideoPath: String,
        cosCoverPath: String,
        contentType: String,
        onSuccess: () -> Unit,
        onFail: (errorCode: Int, errorMsg: String?) -> Unit
    ) {
        // channelCode is not set here, so channel_code is sent only if the shared entity already
        // has one; the codes for each platform go in distributions instead.
        val entity = ICreateShare.shareInterface?.shareInfo()
        // settings
        val settings = mutableListOf<Map<String, Any>>()
        // Adds one settings entry per ShareInfoData, in input order. Null fields become empty
        // strings or an empty topic list, tags are joined with commas, and every entry gets the
        // same extraInfo.
        shareInfos.forEach {
            settings.add(
                mapOf(
                    "source" to (it.channel ?: ""),
                    "desc" to (it.desc ?: ""),
                    "title" to (it.title ?: ""),
                    "tags" to (it.tags?.joinToString(",") ?: ""),
                    "topics" to (it.topics ?: emptyList<String>()),
                    "extra_info" to extraInfo
                )
            )
        }

        // url & cover
        val videoUrl = if (!cosVideoPath.startsWith("http")) "cos:$cosVideoPath" else cosVideoPath
        val coverUrl = if (cosCoverPath.startsWith("http")) cosCoverPath else "cos:$cosCoverPath"

        val params = setCommParams(entity).apply {
            put("url", videoUrl)
            put("cover", coverUrl)
            put("originalId", contentId)
            put("type", "2")
            put("title", publishTitle)
            put("publishType", "1")
            // This is Unix time in seconds; dividing by 1000 before toInt keeps the value within
            // Int range.
            put("publishTime", (System.currentTimeMillis() / 1000).toInt()) // 秒
            put("distributions",
                platforms.map {
                    mapOf(
                        "source" to ShareHelper.getChannelCode(it.platform),
                        "accountid" to it.accountId
                    )
                }
            )
            put("settings", settings)
            put("content_type", contentType)
        }
        RequestHelper.post(
            ShareUrlConstants.ACCOUNT_DISTRIBUTION_UPDATE,
            params,
            listener = object :
                OnRequestListener<CosSecretModel> {
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    onFail(-207, "errorCode is $errorCode, errorMessage is $errorMessage")
                }

                // The CosSecretModel body is ignored; only the status decides between success and
                // failure.
                override fun onSuccess(commonData: CommonData?, data: CosSecretModel?) {
                    if (commonData?.status == 0) {
                        onSuccess()
                    } else {
                        onFail(-207, GsonUtils.obj2Json(commonData))
                    }
                }
            }
        )
    }

    /**
     * 请求抖音分享 ID
     */
    fun requestShareId(
        platform: String,
        params: Map<String, Any>,
        list: List<HashMap<*, *>>?,
        onSuccess: (shareId: String) -> Unit,
        onFail: (errorCode: Int, errorMsg: String?) -> Unit
    ) {
        val topicList = mutableListOf<String>()
        // Each topic map's tag value is turned into a string, and the strings are later joined
        // with commas into one tags value. A null list gives an empty tags string.
        list?.forEach {
            topicList.add(it["tag"].toString())
        }
        val entity = ICreateShare.shareInterface?.shareInfo()?.apply {
            channelCode = ShareHelper.getChannelCode(platform)
        }

        val title = params["shortTitle"].toString()
        // mediaType can arrive as any type, so it is parsed from its string form. A value that
        // cannot be parsed becomes 0 and is therefore sent as video.
        val mediaType = params["mediaType"].toString().toIntOrNull() ?: 0
        val contentType = if (mediaType == 1) "image" else "video"

        val commParams = setCommParams(entity)
        commParams["title"] = title
        commParams["content_type"] = contentType
        // Only one settings entry is sent, for the given platform, and it carries the same title
        // as the top level.
        commParams["settings"] = listOf(
            mapOf(
                "source" to ShareHelper.getChannelCode(platform),
                "title" to title,
                "tags" to topicList.joinToString(",")
            )
        )

        // HTTP 请求
        RequestHelper.post(
            ShareUrlConstants.ACCOUNT_DISTRIBUTION_DOUYIN_MOBILE_UPDATE,
            commParams,
            listener = object :
                OnRequestListener<HashMap<String, Any>> {
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    onFail(-207, "errorCode is $errorCode, errorMessage is $errorMessage")
                }

                override fun onSuccess(commonData: CommonData?, data: HashMap<String, Any>?) {
                    if (commonData?.status == 0) {
                        // The new share id is read from the response's shareId key and passed to
                        // the caller as a string.
                        onSuccess(data?.get("shareId").toString())
                    } else {
                        onFail(-207, GsonUtils.obj2Json(commonData))
                    }
                }
            }
        )
    }

}
