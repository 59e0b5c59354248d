/*
 * The answer to a native library load: success, plus an error code and message.
 */
package com.tencent.filament.zplanservice.proxy.listener

interface ILoadSoListener {
    fun onComplete(isSuccess: Boolean, flag: Boolean, errCode: Int, errMsg: String?)
}
