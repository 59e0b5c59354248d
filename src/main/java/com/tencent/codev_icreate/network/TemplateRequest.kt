/*
 * Fetches render templates in two chained requests. First, the video's events and recorded
 * duration are posted to the event parser. Then the first element of the parser's raw JSON array
 * is turned into the template-list request, together with the video's width and height.
 * fetchTemplate wires the first step's success into the second. The final onSuccess receives both
 * the template list and the parser JSON, so the caller can reuse the parse. A failure in either
 * step goes to the same onTemplateError.
 */
package com.tencent.codev_icreate.network

import android.util.Log
import com.tencent.codev_icreate.ExportResultData
import com.tencent.codev_icreate.config.GlobalConfig
import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate.render.model.RenderData
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.VideoUtils

object TemplateRequest {
    const val TAG = "TemplateRequest"
    /**
     * ShareInfoRequest uses this when no template id is given.
     */
    const val DEFAULT_TEMPLATE_ID = "-1"
    /**
     * H5InfoRequest also sends this as its biz value.
     */
    const val CODEV_BIZ = "10011"

    /**
     * Produces {biz, gameVersion "0.0.0", games:[{event, encoding 1, videoList:[one clip]}]}. The
     * clip spans the whole file, from RecorderStart 0 to the file's duration converted from
     * microseconds to milliseconds.
     */
    private fun createEventParseParams(data: ExportResultData?): MutableMap<String, Any> {
        val params = mutableMapOf<String, Any>()
        val game = mutableMapOf<String, Any>()
        val durationMs = TimeUtils.usToMs(VideoUtils.getDurationUs(data?.filePath))
        val video = listOf(
            mapOf(
                "path" to data?.filePath.toString(),
                "RecorderStart" to 0,
                "RecorderEnd" to durationMs
            )
        )
        game["event"] = data?.events ?: mutableMapOf<String, Any>()
        game["encoding"] = 1
        game["videoList"] = video

        params["biz"] = CODEV_BIZ
        params["gameVersion"] = "0.0.0"
        params["games"] = listOf(game)
        return params
    }

    /**
     * Copies gameInfo and clips out of the parser JSON into the template query, using an empty map
     * and an empty list when either key is absent. The render size comes from the video file
     * itself.
     */
    private fun createRequestParams(data: ExportResultData?, eventParserJson: String?): MutableMap<String, Any> {
        val params = mutableMapOf<String, Any>()
        val eventParserMap = GsonUtils.json2Map(eventParserJson)

        val uniformedDataSize = VideoUtils.getWidthAndHeight(data?.filePath)
        val width = uniformedDataSize.first
        val height = uniformedDataSize.second
        params["biz"] = CODEV_BIZ
        params["page"] = 0
        // When only the base template is configured, one result is requested; otherwise, up to 100
        // from page 0.
        params["pagesize"] = if (GlobalConfig.isOnlyBaseTemplate) 1 else 100
        params["scene"] = "6"
        params["useBase"] = true
        params["renderWidth"] = width
        params["renderHeight"] = height
        params["game_info"] = eventParserMap["gameInfo"] ?: mutableMapOf<String, Any>()
        params["clips"] = eventParserMap["clips"] ?: emptyList<Any>()
        return params
    }

    private fun requestEventParser(
        data: ExportResultData?,
        onSuccess: (jsonString: String) -> Unit,
        onTemplateError: (message: String) -> Unit,
    ) {
        val params = createEventParseParams(data)
        RequestHelper.post("iproxy/api/event_parser",
            params = params,
            listener = object : OnRequestListener<@JvmSuppressWildcards List<Any>> {
                // The payload is handled in the success callback from the raw body, so this typed
                // callback only reports a reply that failed.
                override fun onSuccess(data: CommonData?, result: List<Any>?) {
                    // A null CommonData also counts as a failure here.
                    if (data?.status != 0) onTemplateError(data?.msg ?: "Unknown error.")
                }

                override fun onFailure(status: Int, errorMsg: String?) {
                    onTemplateError(errorMsg ?: "Unknown error.")
                    Log.d(TAG, "fetch event parser error:$errorMsg")
                }
            },
            success = { utf8Json ->
                Logger.d(utf8Json ?: "")
                if (utf8Json.isNullOrEmpty() || utf8Json == "null") {
                    // A body of literally "null" is treated like an empty one, so the
                    // template-list step never runs.
                    onTemplateError("response is null.")
                } else {
                    onSuccess(utf8Json)
                }
            }
        )
    }

    internal fun requestTemplateList(data: ExportResultData?, utf8Json: String?, onSuccess: (templateList: List<RenderData>, eventParserJson: String?) -> Unit, onTemplateError: (message: String) -> Unit) {
        // This stays null if anything below throws, and the list request is then sent with an
        // empty map and eventParserJson left as "".
        var params: MutableMap<String, Any>? = null
        var eventParserJson = ""
        try {
            val jsonArray = GsonUtils.str2JsonArray(utf8Json)
            // Only the first element of the parser array is used. An empty array makes get(0)
            // throw, which the catch handles like any other parse failure.
            val jsJsonObject = jsonArray?.get(0)
            eventParserJson = GsonUtils.obj2Json(jsJsonObject)
            params = createRequestParams(data, eventParserJson)
        } catch (e: Exception) {
            Logger.e("createRequestParams error ${e.message}")
        }


        RequestHelper.post("iproxy/api/template/list",
            params = params ?: mutableMapOf(),
            listener = object : OnRequestListener<@JvmSuppressWildcards List<RenderData>> {
                override fun onSuccess(data: CommonData?, result: List<RenderData>?) {
                    // A status of 0 with a null list is still reported as an error, usually as
                    // "Unknown error." because msg is then often absent.
                    if (data?.status == 0 && result != null) {
                        onSuccess(result, eventParserJson)
                    } else {
                        onTemplateError(data?.msg ?: "Unknown error.")
                    }
                }

                override fun onFailure(status: Int, errorMsg: String?) {
                    onTemplateError(errorMsg ?: "Unknown error.")
                    Log.d(TAG, "fetch template error:$errorMsg")
                }
            })
    }

    fun fetchTemplate(
        data: ExportResultData?,
        onSuccess: (templateList: List<RenderData>, eventParserJson: String?) -> Unit,
        onTemplateError: (message: String) -> Unit,
    ) {
        Log.d(TAG, "start fetch template.")
        // The event parser's raw body becomes the utf8Json input of requestTemplateList. The
        // caller's callbacks are passed through unchanged, so one onTemplateError covers both
        // steps.
        requestEventParser(data, onSuccess = { requestTemplateList(data, it, onSuccess, onTemplateError) }, onTemplateError)
    }
}
