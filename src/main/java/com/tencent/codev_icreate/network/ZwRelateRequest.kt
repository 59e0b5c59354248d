/*
 * Asks the server whether the logged-in user has a "zw" channel account and answers through one of
 * two callbacks. Each call posts parameters read from the current login to the account check path.
 * A failed request is only logged, so neither callback runs.
 */
package com.tencent.codev_icreate.network

import android.util.Log
import com.tencent.codev_icreate.UeApi
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData

object ZwRelateRequest {

    const val TAG = "ZwRelateRequest"

    data class AccountCheck(
        val status: Int,
    )

    /**
     * A user type that is not an integer is sent as 0.
     */
    private fun requestParams() = mapOf(
        "platsource" to "codev",
        "biz" to "10011",
        "account" to UeApi.getLoginUserID(),
        "platform" to "mobile",
        "channel_code" to "zw",
        "account_type" to (UeApi.getLoginUserType().toIntOrNull() ?: 0),
    )

    fun accountCheck(onAccountExist: () -> Unit, onAccountNotExist: () -> Unit) {
        val url = UrlConstants.ZW_ACCOUNT_CHECK
        RequestHelper.post(
            url,
            requestParams().toMutableMap(),
            mutableMapOf(),
            object :
                OnRequestListener<AccountCheck> {
                override fun onSuccess(data: CommonData?, json: AccountCheck?) {
                    val resp = json as AccountCheck?
                    if (resp != null && resp.status == 1) {
                        onAccountExist.invoke()
                    } else {
                        onAccountNotExist.invoke()
                    }
                }

                override fun onFailure(code: Int, errorMsg: String?) {
                    Log.d(TAG, "ZW account check failed,e:$errorMsg")
                }
            },
            false
        )
    }
}
