/*
 * Lifecycle base for connect handlers; onCreate and onDestroy default to no-ops.
 */
package com.tencent.filament.zplan.scene.xwconnect.handler

interface IMiniHomeConnectBaseHandler {
    companion object {
        const val TAG = "ConnectHandler"
    }

    fun onCreate() {
    }

    fun onDestroy() {
    }
}
