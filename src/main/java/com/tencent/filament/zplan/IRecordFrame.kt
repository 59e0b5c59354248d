/*
 * Receives one recorded frame as bytes with its length and width, and implementations may throw
 * JSONException.
 */
package com.tencent.filament.zplan

import org.json.JSONException

interface IRecordFrame {
    @Throws(JSONException::class)
    fun onRecordFrame(arrayBuffer: ByteArray, arrayBufferLength: Int, recordFrameWidth: Int)
}
