/*
 * Reports a success flag plus an optional error message, which defaults to null.
 */
package com.tencent.filament.zplan.scene.minihome

import org.json.JSONException

interface IMiniHomeLoadCallback {
    @Throws(JSONException::class)
    fun onMiniHomeLoadResult(success: Boolean, errorMessage: String? = null)
}
