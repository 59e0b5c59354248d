/*
 * Fills the commercial home-screen widget's RemoteViews: the shop grid of four items, the
 * countdown and refresh texts, the refresh button with its spinner, the error and no-auth click
 * targets, and the open-game tip. Callers pass in a RemoteViews and these methods only set
 * visibility, text, backgrounds, images and click PendingIntents on it, so pushing it to the
 * widget is up to the caller. bindItemLayout drives the item path: for each slot it runs
 * setItemBackground, then bindItem, which may replace that background and loads the image through
 * WidgetImageLoader. Click targets are built through AppWidgetHelper, either as refresh broadcasts
 * or as launch URIs that buildCommercialUri tags with a scene and type=8.
 */
package com.alletia.cyriren.appwidget.comm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import com.alletia.avif.WidgetImageLoader
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.DrawableRes2
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutRes
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.friend.WidgetActivity
import com.alletia.cyriren.appwidget.util.ColorParser

/**
 * Holds no state beyond the log tag, so each call works only on the RemoteViews it is given.
 */
internal object CommWidgetHelper {

        private const val TAG = "CommWidgetHelper"


        /**
         * Only one click target is bound per call: the net-error layout when isNetError is true,
         * otherwise the no-role layout.
         */
        fun bindErrorClickIntent(context: Context, appWidgetId: Int , remoteViews: RemoteViews, isNetError:Boolean, isNoAuth:Boolean) {

            val appWidgetIntent: Intent =
                AppWidgetHelper.createRefreshIntent(context, WidgetCommonType.WidgetType.TYPE_COMMERCIAL)
            appWidgetIntent.putExtra("widgetId", appWidgetId)

            val pendingId: Int
            val layoutId: Int
            val origin:String
            val flag: Int

            if (isNetError) {
                // Request codes keep the PendingIntents apart, since Android treats PendingIntents
                // with equal intents and request codes as one, and extras are not part of that
                // comparison. For appWidgetId 7 the net-error code is 11113 and the no-auth code
                // is 11111.
                pendingId = appWidgetId + 11106
                layoutId = IdRes.net_error_layout
                origin = "net_error"
            } else if (isNoAuth) {
                pendingId = appWidgetId + 11104
                layoutId = IdRes.no_role_layout
                origin = "no_auth"
            } else {
                // When neither flag is set, it logs the case and falls back to the no-auth setup,
                // but with the bare appWidgetId as request code.
                origin = "no_auth"
                AppLog.info(TAG,"refresh origin error")
                pendingId = appWidgetId
                layoutId = IdRes.no_role_layout
            }
            appWidgetIntent.putExtra("origin",origin)
            appWidgetIntent.putExtra("widget_type_ordinal", WidgetCommonType.WidgetType.TYPE_COMMERCIAL.ordinal)

            val pendingIntent: PendingIntent?
            flag = if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // A network error rebinds a manual refresh broadcast. Otherwise a click opens the app
            // through a launch URI carrying scene=no_auth.
            if (isNetError) {
                appWidgetIntent.putExtra("from", "manual")
                pendingIntent = PendingIntent.getBroadcast(context, pendingId, appWidgetIntent, flag)
            } else {
                val uri = AppWidgetHelper.buildUriWithExtra("?module=100019&func_id=1000400&from=app_widget",null, mapOf("scene" to origin))
                pendingIntent = AppWidgetHelper.getLaunchPendingIntent(context,pendingId,uri)
                PendingIntent.getActivity(context, pendingId, appWidgetIntent, flag)
            }


            remoteViews.setOnClickPendingIntent(layoutId, pendingIntent)

        }

        /**
         * Any Throwable is logged and swallowed. Views already changed before the failure keep
         * their new state, so a partial update can still be pushed.
         */
        fun bindItemLayout(context: Context, views: RemoteViews, appWidgetId: Int, widgetReply: CommercialReply?, from: String) {
            try {
                AppLog.debug(TAG, "bindItemLayout")
                // With no reply, the grid, countdown and divider are hidden, but the background
                // click is still bound. It is built from null jump and cookie values.
                if (widgetReply == null) {
                    AppLog.info(TAG, "widgetReply is null ")
                    views.setViewVisibility(IdRes.commercial_grid_layout, View.INVISIBLE)
                    views.setViewVisibility(IdRes.countdown_txt, View.INVISIBLE)
                    views.setViewVisibility(IdRes.commercial_title_divider,View.INVISIBLE)
                    bindCommercialBackground(widgetReply,context,views)
                    return
                }

                views.setViewVisibility(IdRes.commercial_title_divider,View.VISIBLE)

                // The list area opens the default jump with scene=left, and the background opens
                // the activity jump with scene=right. The two use request codes 11109 and 11110.
                val commercialUri = buildCommercialUri(widgetReply.config?.defaultJump, widgetReply.statCookie, mapOf("scene" to "left"))
                AppWidgetHelper.bindOnClick(context, views, IdRes.commercial_list_layout, 11109, commercialUri)

                bindCommercialBackground(widgetReply,context,views)

                val chest = widgetReply.chest
                // The countdown shows only when the chest has a non-empty timeDesc. A null chest
                // hides it as well.
                if (chest?.timeDesc.isNullOrEmpty()) {
                    views.setViewVisibility(IdRes.countdown_txt, View.INVISIBLE)
                } else {
                    views.setViewVisibility(IdRes.countdown_txt, View.VISIBLE)
                    views.setTextViewText(IdRes.countdown_txt, chest?.timeDesc)
                }
                val shop = widgetReply.shop
                if (shop == null) {
                    AppLog.info(TAG, "shop or chest is null")
                    views.setViewVisibility(IdRes.commercial_grid_layout, View.INVISIBLE)
                    return
                }
                views.setViewVisibility(IdRes.commercial_grid_layout, View.VISIBLE)
                // An empty shop refresh text also hides the divider, overriding the VISIBLE set
                // above.
                if (shop.timeDesc.isEmpty()) {
                    views.setViewVisibility(IdRes.commercial_items_refresh_text, View.INVISIBLE)
                    views.setViewVisibility(IdRes.commercial_title_divider,View.INVISIBLE)
                } else {
                    views.setViewVisibility(IdRes.commercial_items_refresh_text, View.VISIBLE)
                    views.setViewVisibility(IdRes.commercial_title_divider,View.VISIBLE)
                    views.setTextViewText(IdRes.commercial_items_refresh_text, shop.timeDesc)
                }

                // Exactly four slots are filled by index. A list shorter than four throws at the
                // first missing index, which the catch below absorbs, so the earlier slots stay
                // bound and the rest keep their old content.
                val shopItems = shop.items

                val item1 = shopItems[0]

                // The background is set before bindItem because statuses 0, 3 and 4 overwrite it
                // with a placeholder.
                setItemBackground(views, item1.quality, IdRes.item_1)
                bindItem(context, views, item1, IdRes.item_1, IdRes.item_1_bought, IdRes.item_1_img, appWidgetId)
                //price
                views.setTextViewText(IdRes.item_1_price, item1.payInfo?.price ?: "")
                // The price row is hidden when the price is null or empty. In that case the text
                // is set to an empty string rather than left unchanged.
                views.setViewVisibility(IdRes.item_1_price_layout, if (item1.payInfo?.price.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE)

                val item2 = shopItems[1]
                setItemBackground(views, item2.quality, IdRes.item_2)
                bindItem(context, views, item2, IdRes.item_2, IdRes.item_2_bought, IdRes.item_2_img, appWidgetId)
                //price
                views.setTextViewText(IdRes.item_2_price, item2.payInfo?.price ?: "")
                views.setViewVisibility(IdRes.item_2_price_layout, if (item2.payInfo?.price.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE)

                val item3 = shopItems[2]
                setItemBackground(views, item3.quality, IdRes.item_3)
                bindItem(context, views, item3, IdRes.item_3, IdRes.item_3_bought, IdRes.item_3_img, appWidgetId)
                //price
                views.setTextViewText(IdRes.item_3_price, item3.payInfo?.price ?: "")
                views.setViewVisibility(IdRes.item_3_price_layout, if (item3.payInfo?.price.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE)
                val item4 = shopItems[3]
                setItemBackground(views, item4.quality, IdRes.item_4)
                bindItem(context, views, item4, IdRes.item_4, IdRes.item_4_bought, IdRes.item_4_img, appWidgetId)
                //price
                views.setTextViewText(IdRes.item_4_price, item4.payInfo?.price ?: "")
                views.setViewVisibility(IdRes.item_4_price_layout, if (item4.payInfo?.price.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE)

            } catch (t: Throwable) {
                AppLog.error(TAG, "", t)
            }
        }

        /**
         * Builds a manual refresh broadcast for the refresh button. Its request code is
         * appWidgetId + 11119, e.g. 11124 for widget 5, which keeps it apart from the error codes.
         */
        fun bindNormalLayoutRefresh(context: Context, appWidgetId: Int, remoteViews: RemoteViews, isAnim: Boolean) {
            try {

                val appWidgetIntent =
                    AppWidgetHelper.createRefreshIntent(context, WidgetCommonType.WidgetType.TYPE_COMMERCIAL)

                    appWidgetIntent.putExtra("from", "manual")

                    appWidgetIntent.putExtra("widget_id", appWidgetId)
                    appWidgetIntent.putExtra("origin", "normal")
                    appWidgetIntent.putExtra(
                        "widget_type_ordinal",
                        WidgetCommonType.WidgetType.TYPE_COMMERCIAL.ordinal
                    )
                val flag: Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                val pendingIntent: PendingIntent =
                    PendingIntent.getBroadcast(context, appWidgetId + 11108 + 11, appWidgetIntent, flag)

                bindRefreshSpinner(context, remoteViews, isAnim)
                // While the spinner is playing, the click is removed, so a second refresh cannot
                // be started mid-load. The idle state restores the broadcast.
                if (isAnim) {
                    remoteViews.setOnClickPendingIntent(IdRes.refresh_layout, null)
                } else {
                    remoteViews.setOnClickPendingIntent(IdRes.refresh_layout, pendingIntent)
                }
                AppLog.info(TAG, "bindNormalLayoutRefresh isLoading: $isAnim appWidgetId: $appWidgetId")


            }catch (e:Throwable){
                AppLog.error(TAG,"bindNormalLayoutRefresh error",e)
            }
        }

        /**
         * Maps quality 1 to 5 onto their frame drawables. Any other value, such as 0 or 9, is
         * logged and drawn with the quality-5 frame.
         */
        fun setItemBackground(views: RemoteViews, quality: Int, itemId: Int) {

            when (quality) {
                1 -> views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_1_bg)
                2 -> views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_2_bg)
                3 -> views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_3_bg)
                4 -> views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_4_bg)
                5 -> views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_5_bg)
                else -> {
                    AppLog.info(TAG, "unknown quality: $quality")
                    views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_5_bg)
                }
            }
        }

        /**
         * Sets the bought marker and image for one slot from item.status. The bought marker starts
         * hidden, so only status 2 shows it.
         */
        fun bindItem(
            context: Context,
            views: RemoteViews,
            item: ShopItem,
            itemId: Int,
            boughtId: Int,
            imgId: Int,
            appWidgetId: Int
        ) {

            //default
            views.setViewVisibility(boughtId, View.INVISIBLE)

            // Statuses 0, 3 and 4 show a placeholder background, hide the image and return before
            // any image load. Status 4 picks the placeholder by quality, e.g. quality 2 gives
            // item_2_empty_bg.
            when (item.status) {
                0 -> {
                    views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_unkown_bg)
                    views.setViewVisibility(boughtId, View.INVISIBLE)
                    views.setViewVisibility(imgId, View.INVISIBLE)
                    return
                }
                3 -> {
                    views.setInt(itemId, "setBackgroundResource", DrawableRes2.item_empty_bg)
                    views.setViewVisibility(boughtId, View.INVISIBLE)
                    views.setViewVisibility(imgId, View.INVISIBLE)
                    return
                }

                4 -> {
                    views.setInt(itemId, "setBackgroundResource", getQualityEmptyBg(item))
                    views.setViewVisibility(boughtId, View.INVISIBLE)
                    views.setViewVisibility(imgId, View.INVISIBLE)
                    return
                }
                else -> {
                    when (item.status) {
                        1 -> {
                            views.setViewVisibility(boughtId, View.INVISIBLE)
                            views.setViewVisibility(imgId,View.VISIBLE)
                        }
                        2 ->{
                            views.setViewVisibility(boughtId, View.VISIBLE)
                            views.setViewVisibility(imgId, View.VISIBLE)
                        }
                        else ->{
                        }
                    }
                }
            }


            // A null imgUrl is passed as an empty string instead of skipping the load.
            WidgetImageLoader.loadBackground(
                context, item.imgUrl ?: "", views, 0, imgId,
                appWidgetId
            )

        }

        /**
         * Quality values outside 1 to 4 all map to the quality-5 placeholder.
         */
        private fun getQualityEmptyBg(item: ShopItem): Int {
            return when (item.quality) {
                1 -> {
                    DrawableRes2.item_1_empty_bg
                }
                2 -> {
                    DrawableRes2.item_2_empty_bg
                }
                3 -> {
                    DrawableRes2.item_3_empty_bg
                }
                4 -> {
                    DrawableRes2.item_4_empty_bg
                }
                else -> {
                    DrawableRes2.item_5_empty_bg
                }
            }
        }



        /**
         * Errors here are logged and printed, and never reach bindNormalLayoutRefresh's own catch.
         */
        private fun bindRefreshSpinner(context: Context, views: RemoteViews, isPlay: Boolean) {
            try {
                val imgRefreshId: Int = DrawableRes2.image_spin_progress_white
                val refreshId: Int = DrawableRes2.ic_widget_refresh_white
                // Playing only swaps the icon drawable to the spinner. Idle rebuilds the refresh
                // container with a fresh copy of the animation layout, then sets the static icon.
                if (isPlay) {
                    views.setImageViewResource(IdRes.refresh_widget_img, imgRefreshId)
                } else {
                    val spinnerView =
                        RemoteViews(context.packageName, LayoutRes.widget_refresh_anim_layout_white)
                    // Clearing first keeps repeated idle binds from stacking copies of the spinner
                    // layout inside refresh_layout.
                    views.removeAllViews(IdRes.refresh_layout)
                    views.addView(IdRes.refresh_layout,spinnerView)
                    views.setImageViewResource(IdRes.refresh_widget_img, refreshId)
                }
            } catch (t: Throwable) {
                AppLog.error(TAG,"", t)
                t.printStackTrace()
            }
        }

        /**
         * Returns null whenever AppWidgetHelper cannot build the base URI. Otherwise it appends
         * type=8 to whatever query that URI already has.
         */
        private fun buildCommercialUri(buyUri: String?, cmCode: String?, extra: Map<String, String>): Uri? {
            val orgUri = AppWidgetHelper.buildUriWithExtra(buyUri, cmCode, extra) ?: return null
            return orgUri.buildUpon()
                .appendQueryParameter("type","8").build()
        }

        private fun bindCommercialBackground(widgetReply: CommercialReply?,context: Context,remoteViews: RemoteViews){
            val uri = buildCommercialUri(widgetReply?.activity?.jump, widgetReply?.statCookie, mapOf("scene" to "right"))
            AppWidgetHelper.bindOnClick(context, remoteViews, IdRes.commercial_bg, 11110, uri)
        }

        /**
         * A null activity leaves the tip untouched. A color that ColorParser cannot parse keeps
         * the current text color while the name is still replaced.
         */
        fun bindOpenGameTips(context: Context, remoteView: RemoteViews, activity: WidgetActivity?, appWidgetId: Int) {
            if (activity == null) return
            val color = ColorParser.parseColor(activity.nameColor)
            if (color != null) {
                remoteView.setTextColor(IdRes.open_game_tips, color)
            }
            remoteView.setTextViewText(IdRes.open_game_tips, activity.name)
            // The gift icon is loaded only for a non-empty img, so an empty one leaves the
            // previous icon in place.
            if (!TextUtils.isEmpty(activity.img)) {
                WidgetImageLoader.loadBackground(
                    context,
                    activity.img,
                    remoteView,
                    0,
                    IdRes.gift_icon,
                    appWidgetId
                )
            }
        }

}
