/*
 * Fetches share info for a template and a set of events, hands it to the caller, and keeps the
 * last successful result in cachedShareInfo for later reads. Only the typed listener is used. A
 * status of 0 forwards the parsed AutoShareInfoData, and any other status or a transport failure
 * goes to onTemplateError. The cache is written only after the caller's onSuccess returns.
 */
package com.tencent.codev_icreate.network

import android.util.Log
import com.tencent.codev_icreate.ExportResultData
import com.tencent.codev_icreate.network.data.AutoShareInfoData
import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData

object ShareInfoRequest {

    // 缓存下分享信息
    var cachedShareInfo: AutoShareInfoData? = null
        /**
         * Only this object can assign it. It stays null until the first status-0 reply, and a
         * status-0 reply with a null body resets it to null.
         */
        private set

    fun requestShareInfo(
        templateId: String?,
        data: ExportResultData?,
        onTemplateError: (message: String) -> Unit,
        onSuccess: (shareInfo: AutoShareInfoData?) -> Unit,
    ) {
        Logger.d("TemplateRequest", "start requestShareInfo")
        val params = mutableMapOf<String, Any>().apply {
            // A null templateId sends TemplateRequest.DEFAULT_TEMPLATE_ID ("-1"), and missing
            // events send an empty map.
            put("templateId", templateId ?: TemplateRequest.DEFAULT_TEMPLATE_ID)
            put("events", data?.events ?: mutableMapOf<String, Any>())
        }

        RequestHelper.post("iproxy/api/share/info",
            params = params,
            listener = object : OnRequestListener<AutoShareInfoData> {
                override fun onSuccess(data: CommonData?, shareInfo: AutoShareInfoData?) {
                    if (data?.status == 0) {
                        onSuccess(shareInfo)
                        // Because this runs after the callback, code inside onSuccess that reads
                        // cachedShareInfo still sees the previous value.
                        this@ShareInfoRequest.cachedShareInfo = shareInfo
                    } else {
                        // A null CommonData also ends up here, because null == 0 is false.
                        onTemplateError(data?.msg ?: "Unknown error.")
                    }
                }

                override fun onFailure(status: Int, errorMsg: String?) {
                    onTemplateError(errorMsg ?: "Unknown error.")
                    Log.d("TemplateRequest", "fetch template error:$errorMsg")
                }
            }
        )
    }
}
