/*
 * Callbacks reporting progress, success with asset info, or failure.
 */
package com.alletia.flutter.engine

interface AssetsLoadListener {

    fun onProgress(current: Int, total: Int)

    fun onSuccess(assets: AssetsInfo)

    fun onFailed(code: Int, msg: String)

}
