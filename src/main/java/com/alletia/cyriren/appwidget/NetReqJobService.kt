/*
 * Runs the work queued by GameDataReqService.enqueueRequest. For the action
 * "com.alletia.cyriren.refresh_data" it refreshes friend data and then PK data. Each
 * refreshDataSync blocks until its own latch is released, so the PK refresh waits for the friend
 * one. Other actions do nothing, and any throwable is printed and swallowed, so the work always
 * ends.
 */
package com.alletia.cyriren.appwidget

import android.content.Intent
import androidx.core.app.FixedJobIntentService
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.friend.FriendReqService
import com.alletia.cyriren.appwidget.pk.PkInfoReqService

class NetReqJobService : FixedJobIntentService() {
    companion object {
        private const val TAG = "NetReqJobService"
    }
    override fun onHandleWork(intent: Intent) {
        try {
            Logger2.w(
                TAG,
                "onHandleIntent: ${intent.action} from:" + intent.getStringExtra("from")
            )
            when (intent.action) {
                "com.alletia.cyriren.refresh_data" -> {
                    FriendReqService
                        .refreshDataSync(applicationContext, intent.getStringExtra("from") ?: "")
                    PkInfoReqService
                        .refreshDataSync(applicationContext, intent.getStringExtra("from") ?: "")
                }
            }
            Logger2.i(TAG, "onHandleIntent end")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
