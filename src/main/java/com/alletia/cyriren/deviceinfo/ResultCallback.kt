/*
 * Forwards a Guava future's outcome to a Flutter method-channel reply, passing values through and
 * turning failures into channel errors.
 */
package com.alletia.cyriren.deviceinfo

import com.google.common.util.concurrent.FutureCallback

import io.flutter.plugin.common.MethodChannel.Result

class ResultCallback(private val result:Result): FutureCallback<Any?> {
    override fun onFailure(ex: Throwable) {
        // The exception's class name serves as the error code.
        result.error(ex.javaClass.name, ex.message, null)
    }

    override fun onSuccess(result: Any?) {
        // The parameter shadows the field, so `this.result` is needed to reach the channel reply.
        this.result.success(result)
    }
}
