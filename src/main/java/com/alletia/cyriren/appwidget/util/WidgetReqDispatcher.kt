/*
 * Starts data refreshes for the widget families, either all of them at once or the one family of a
 * manually refreshed widget.
 */
package com.alletia.cyriren.appwidget.util

import android.content.Context
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.battle.BattleReqService
import com.alletia.cyriren.appwidget.comm.CommercialReqService
import com.alletia.cyriren.appwidget.friend.FriendReqService

object WidgetReqDispatcher {
    /**
     * FriendReqService is one shared object, while the commercial and battle services are created
     * anew on each call; they are started in that order.
     */
    fun dispatchRefreshAll(context: Context, reqFrom: String) {
        val serviceList: List<GameDataReqService> = listOf(
            FriendReqService,
            CommercialReqService(),
            BattleReqService(),
        )
        for (service in serviceList){
            service.refreshDataAsyncWithWakeLock(context, reqFrom)
        }
    }

    fun dispatchManualRefresh(context: Context, type: WidgetType?, widgetId: Int, reqFrom: String) {
        // A null type throws here through !! before any request is made. The update broadcast is
        // sent before the matching service refresh starts, and types without a branch get only the
        // broadcast.
        GameDataReqService.helper.sendUpdateBroadcast(
            context, null, type!!, widgetId, "manual", true)
        when (type) {
            WidgetType.TYPE_FRIEND -> FriendReqService.refreshDataAsync(context, reqFrom)
            WidgetType.TYPE_COMMERCIAL -> CommercialReqService().refreshDataAsync(context, reqFrom)
            WidgetType.TYPE_BATTLE -> BattleReqService().refreshDataAsync(context, reqFrom)
            else -> {

            }
        }
    }
}
