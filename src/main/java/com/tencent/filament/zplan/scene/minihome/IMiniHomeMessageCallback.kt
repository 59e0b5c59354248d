/*
 * Delivers a message as a JSON string and is declared to throw JSONException.
 */
package com.tencent.filament.zplan.scene.minihome

import org.json.JSONException

interface IMiniHomeMessageCallback {
    @Throws(JSONException::class)
    fun onMiniHomeMessage(json: String)
}
