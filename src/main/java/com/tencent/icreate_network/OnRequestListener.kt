/*
 * Receives one request's outcome: the parsed envelope with converted data, or an error code and
 * message.
 */
package com.tencent.icreate_network

import com.tencent.icreate_network.entity.CommonData

interface OnRequestListener<T> {
    fun onSuccess(data: CommonData?, result: T?)
    fun onFailure(code: Int, msg: String?)
}
