/*
 * Fills a battle widget's RemoteViews from a Battle.BattleWidgetReply: the record list, the rank
 * or emotion area on the right, and the refresh button at the top. bindBattleList picks either an
 * empty state with an optional background image or a remote list adapter whose service intent
 * carries the whole reply as JSON, and then asks AppWidgetManager to reload that list.
 * bindRankLayout switches the right side between segment info and an emotion image according to
 * curStat, and bindRefreshLayout swaps the refresh button between a spinner and a clickable icon.
 * Click links go through buildWidgetUri, and each request code passed here is the widget id plus a
 * fixed offset, so targets of different widgets stay apart.
 */
package com.alletia.cyriren.appwidget.battle

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.WidgetImageLoader
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.DrawableRes2
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutRes
import com.alletia.cyriren.appwidget.UserActionReceiver
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.UserManager
import java.util.Random

/**
 * app widget 辅助类
 */
internal object BattleWidgetHelper {
    /**
     * 绑定智能卡片中列表
     */
    fun bindBattleList(context: Context, widgetView: RemoteViews, widgetId:Int, widgetReply: Battle.BattleWidgetReply?) {
        // Any failure is logged and swallowed, so a bad reply leaves the views as far as they were
        // set before the error.
        try {
            AppWidgetHelper.bindDebugRefreshTime(widgetView)
            val listIntent = Intent(context, BattleListWidgetService::class.java)
            listIntent.putExtra("widget_id", widgetId)
            val list = widgetReply?.records?.list
            val appWidgetId = widgetId
            val jump = widgetReply?.config?.defaultJump
            // The whole-card click uses config.defaultJump and is bound before the branch, so it
            // applies in both the empty and the filled state.
            val uri = buildWidgetUri(
                jump,
                widgetReply?.statCookie,
                mapOf("scene" to "battle_list_layout")
            )
            AppWidgetHelper.bindOnClick(context, widgetView, IdRes.battle_list_layout, widgetId + 11107, uri)
            // A null reply, null records, a null list and an empty list all take the empty-state
            // path.
            if (list.isNullOrEmpty()) {
                widgetView.setViewVisibility(IdRes.battle_lv, View.INVISIBLE)
                widgetView.setViewVisibility(IdRes.battle_list_empty_layout, View.VISIBLE)
                val bgUrl = widgetReply?.records?.bgImage
                // With no background URL, list_bg keeps whatever image it already had.
                if (!bgUrl.isNullOrEmpty()) {
                    val cornerRadius = context.resources.getDimensionPixelSize(DimenRes.bg_corner_radius)
                    WidgetImageLoader.loadBackground(context, bgUrl, widgetView, cornerRadius, IdRes.list_bg, appWidgetId)
                }
            } else {
                widgetView.setImageViewResource(IdRes.list_bg, DrawableRes2.battle_list_bg)
                widgetView.setViewVisibility(IdRes.battle_list_layout, View.VISIBLE)
                widgetView.setViewVisibility(IdRes.battle_lv, View.VISIBLE)
                widgetView.setViewVisibility(IdRes.battle_list_empty_layout, View.GONE)
                // Each record gets a random refreshFlag from 0 to 999. The records live inside
                // widgetReply, so this changes the JSON below even when the server data is
                // identical.
                if (WidgetConfigMgr.optBool("battle_refresh_flag", true)){
                    val random = Random()
                    list?.forEach {
                        it.refreshFlag = random.nextInt(1000)
                    }
                }
                if (WidgetConfigMgr.optBool("ts_refresh", true)){
                    listIntent.putExtra("ts", System.currentTimeMillis())
                }
                // The whole reply is serialized, not only the list, and this includes the
                // refreshFlag values just set.
                val listDataJson = Gson().toJson(widgetReply)
                listIntent.putExtra("appWidgetId", appWidgetId)
                //将战斗列表拼到scheme中
                listIntent.putExtra("battle_list_data", listDataJson)
                // Intent.filterEquals ignores extras, so the intent is turned into a URI that
                // contains its extras (widget_id, ts, appWidgetId and the JSON) and is set as its
                // own data. A new payload then gives an intent that compares unequal to the
                // previous one. This must follow every putExtra, because extras added later would
                // not appear in the data.
                listIntent.data = Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME))
                // Only env 0 logs this, because the URI holds the full reply JSON.
                if (UserManager.getInstance().env == 0) {
                    AppLog.verbose("BattleWidgetHelper", "listIntent data :" + listIntent.data)
                }
                widgetView.setRemoteAdapter(IdRes.battle_lv, listIntent)
                val openReqCode = widgetId + 11102
                AppLog.debug("BattleWidgetHelper", "bind List for widgetId:" + appWidgetId + " openReqCode: " + openReqCode + " battleList:" + list?.size)
                // Row clicks use records.jump plus sub=inner_list, which is separate from the
                // card-wide defaultJump link.
                val uri = buildWidgetUri(
                    widgetReply?.records?.jump,
                    widgetReply?.statCookie,
                    mapOf("scene" to "battle_list_layout", "sub" to "inner_list")
                )
                val listPendingIntent = AppWidgetHelper.getLaunchPendingIntent(
                    context,
                    openReqCode,
                    uri
                )
                // Rows of a collection view cannot carry their own PendingIntent, so row clicks
                // are merged into this template.
                widgetView.setPendingIntentTemplate(IdRes.battle_lv, listPendingIntent)
                // Makes the list's factory reload its data for this widget id, after the adapter
                // intent above has been set.
                AppWidgetManager.getInstance(context)
                    .notifyAppWidgetViewDataChanged(appWidgetId, IdRes.battle_lv)
            }
        } catch (ex: Throwable) {
            AppLog.error("BattleWidgetHelper", "", ex)
        } finally {
            try {
                // Runs whether binding succeeded or threw. Its own errors are printed and never
                // rethrown.
                WidgetConfigMgr.syncLogSwitch()
            }catch (ex: Throwable){
                ex.printStackTrace();
            }
        }
    }

    /**
     * 绑定智能卡片顶部刷新事件
     */
    fun bindRefreshLayout(
        context: Context,
        appWidgetId: Int,
        widgetView: RemoteViews,
        isLoading: Boolean
    ){
        val refreshIntent = AppWidgetHelper.createRefreshIntent(context,WidgetType.TYPE_BATTLE)
        refreshIntent.putExtra("from", "manual") // 标记手动刷新
        refreshIntent.putExtra("widgetId", appWidgetId)
        refreshIntent.putExtra("widget_type_ordinal", WidgetType.TYPE_BATTLE.ordinal )
        refreshIntent.putExtra("extra", Gson().toJson(mapOf("origin" to "normal")))
        // The request code is the widget id plus 11108. FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent with the same code and intent, so the extras set above are the ones
        // delivered.
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId + 11108,
            refreshIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        showRefreshStatus(context, widgetView, isLoading)
        // While loading, the click is cleared, so a tap during a refresh starts nothing.
        if (isLoading){
            widgetView.setOnClickPendingIntent(IdRes.refresh_layout, null)
        }else{
            widgetView.setOnClickPendingIntent(IdRes.refresh_layout, refreshPendingIntent)
        }
        AppLog.info("BattleWidgetHelper", "bindNormalLayoutRefresh isLoading: $isLoading")
    }

    /**
     * 绑定智能卡片右侧表情点击事件
     */
    private fun bindEmotionClickEvent(
        context: Context,
        widgetView: RemoteViews,
        appWidgetId: Int
    ){
        AppLog.debug("BattleWidgetHelper","bindEmotionClickEvent")
        // A click posts a broadcast to UserActionReceiver with the page_action action and
        // from=page_up. It binds the same right_rank_layout that the Normal branch binds to a
        // link, so curStat decides which one is active.
        val emotionIntent = Intent(context, UserActionReceiver::class.java);
        emotionIntent.action = "com.alletia.cyriren.page_action"
        emotionIntent.putExtra("from", "page_up")
        emotionIntent.putExtra("widget_type_ordinal", WidgetType.TYPE_BATTLE.ordinal )
        val emotionPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId + 11111
            , emotionIntent
            , PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        widgetView.setOnClickPendingIntent(IdRes.right_rank_layout, emotionPendingIntent)
        return
    }

    /**
     * 更新智能卡片右侧榜单标识布局
     */
    @SuppressLint("DefaultLocale")
    fun bindRankLayout(
        context: Context,
        widgetView: RemoteViews,
        appWidgetId: Int,
        widgetReply: Battle.BattleWidgetReply?
    ) {
        try {
            val rank = widgetReply?.rankInfo
            // A null rankInfo gives null text and hides the countdown layout.
            widgetView.setTextViewText(IdRes.goal_countdown_txt, rank?.seasonRemain)
            val countDownLayoutVisibility =
                if (rank?.seasonRemain.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            // RemoteViews applies actions in order, so the curStat branch below overrides this
            // visibility in both of its cases.
            widgetView.setViewVisibility(IdRes.season_countdown_layout, countDownLayoutVisibility)

            val segmentIconSize =
                context.resources.getDimensionPixelSize(DimenRes.battle_segment_icon_width)
            val emotionIconSize =
                context.resources.getDimensionPixelSize(DimenRes.battle_segment_icon_height)

            val imageUrl: String
            // Every curStat other than Normal, including a null reply, takes the emotion branch.
            if (widgetReply?.curStat == Battle.CBRWidgetStat.Normal) { // 都展示段位信息
                widgetView.setViewVisibility(IdRes.launch_game_layout, View.VISIBLE)
                widgetView.setViewVisibility(IdRes.season_countdown_layout, View.VISIBLE)
                imageUrl = rank?.bigSegmentIcon.orEmpty()

                val uri = buildWidgetUri(
                    rank?.jump,
                    widgetReply?.statCookie,
                    mapOf("scene" to "btn")
                )
                AppWidgetHelper.bindOnClick(
                    context,
                    widgetView,
                    IdRes.right_rank_layout,
                    appWidgetId + 11112,
                    uri
                )
            } else { //  展示 表情
                widgetView.setViewVisibility(IdRes.launch_game_layout, View.INVISIBLE)
                widgetView.setViewVisibility(IdRes.season_countdown_layout, View.INVISIBLE)
                imageUrl = rank?.emotionImage.orEmpty()
                bindEmotionClickEvent(context, widgetView, appWidgetId)
            }
            AppLog.debug(
                "BattleWidgetHelper",
                "widgetReply?.curStat: " + widgetReply?.curStat + " url: " + imageUrl
            )
            // An empty URL sets resource 0, which clears the icon so that no image from an earlier
            // bind stays on screen.
            if (imageUrl.isNotEmpty()) {
                WidgetImageLoader.loadBackground(context,imageUrl, widgetView, 0, IdRes.big_segment_icon,appWidgetId);
            } else {
                widgetView.setImageViewResource(IdRes.big_segment_icon, 0)
            }

            val buttonText = rank?.buttonText
            // This has the final say on launch_game_layout. Only Normal with non-blank button text
            // shows it; otherwise it becomes INVISIBLE even after the Normal branch made it
            // visible.
            if (!buttonText.isNullOrBlank() && widgetReply?.curStat == Battle.CBRWidgetStat.Normal) {
                widgetView.setViewVisibility(IdRes.launch_game_layout, View.VISIBLE)
                widgetView.setTextViewText(IdRes.open_game_tips, rank?.buttonText)
                val uri = buildWidgetUri(rank?.buttonJump, widgetReply?.statCookie, mapOf("scene" to "launch_btn"))
                AppWidgetHelper.bindOnClick(context, widgetView, IdRes.launch_game_layout, appWidgetId + 11101, uri)
            } else {
                widgetView.setViewVisibility(IdRes.launch_game_layout, View.INVISIBLE)
            }
        }catch (ex: Throwable){
            // Errors here are only printed, and any views already updated keep their new state.
            ex.printStackTrace()
        }
    }

    private fun buildWidgetUri(
        host: String?,
        statCookie: String?,
        extras: Map<String, String>?
    ): Uri? {
        val uri = AppWidgetHelper.buildUriWithExtra(host,statCookie,extras)
        return uri?.buildUpon()?.appendQueryParameter("type", "16")?.build()
    }

    private fun showRefreshStatus(context:Context, widgetView: RemoteViews, isLoading: Boolean) {
        try {
            val drawableWhite = com.alletia.cyriren.appwidget.DrawableRes2.image_spin_progress_white
            val normalDrawableWhite = com.alletia.cyriren.appwidget.DrawableRes2.ic_widget_refresh_white
            // Loading only swaps the image of the current refresh_widget_img to the spinner
            // drawable.
            if (isLoading) {
                widgetView.setImageViewResource(IdRes.refresh_widget_img, drawableWhite)
            } else {
                // When idle, the children of refresh_layout are replaced with a fresh inflation of
                // widget_refresh_anim_layout_white before the idle icon is set, so the icon lands
                // on the newly added view.
                val animLayoutYellow = RemoteViews(context.packageName, LayoutRes.widget_refresh_anim_layout_white)
                widgetView.removeAllViews(IdRes.refresh_layout)
                widgetView.addView(IdRes.refresh_layout,animLayoutYellow)
                widgetView.setImageViewResource(IdRes.refresh_widget_img, normalDrawableWhite)
            }
        } catch (e: Throwable) {
            // Failures are logged and printed but not rethrown, so bindRefreshLayout still goes on
            // to bind or clear the click.
            AppLog.error("BattleWidgetHelper", "remoteview showRefreshStatus", e)
            e.printStackTrace()
        }
    }
}
