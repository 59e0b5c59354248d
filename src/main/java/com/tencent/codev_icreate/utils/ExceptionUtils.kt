/*
 * Reports an error by showing a toast and logging it under TAG; neither overload finishes the
 * activity. A null msg is shown as the text "null".
 */
package com.tencent.codev_icreate.utils

import android.app.Activity

object ExceptionUtils {

    const val TAG = "AICreateException"

    fun exceptionExit(activity: Activity?, msg: String?){
        ToastUtils.show(activity, msg.toString())
        Logger.e(TAG,"msg:$msg")
    }

    fun exceptionExit(activity: Activity?, errCode:Int){
        val msg = "发生错误，errorCode：$errCode"
        ToastUtils.show(activity,msg)
        Logger.e(TAG,"msg:$msg")
    }

}
