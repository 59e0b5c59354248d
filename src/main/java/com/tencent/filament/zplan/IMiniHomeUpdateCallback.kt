/*
 * Receives mini home updates: an Int event code, raw pixel bytes with their width and height, and
 * a startup timing message.
 */
package com.tencent.filament.zplan

interface IMiniHomeUpdateCallback {
    fun onMiniHomeEventUpdated(eventCode: Int)

    fun onPixelsUpdated(pixels: ByteArray, width: Int, height: Int)

    fun onStartUpTimeStatCallback(statMsg: String)
}
