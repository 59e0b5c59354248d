/*
 * Fills a PK app widget's RemoteViews from a PK.PKWidgetReply. updateNormalUi reads the current
 * round's status and picks one display routine per status, or handles the done state inline. Each
 * routine switches between the battle layout and the registration layout and fills in texts and
 * the progress bar. updateNormalUi then binds a launch PendingIntent and loads the background.
 * Images load through Glide without blocking: AvatarTarget later pushes the bitmap into the same
 * RemoteViews through AppWidgetHelper.updateWidgetBitmap. Round times in the reply are epoch
 * seconds; they are turned into milliseconds before formatCountdown renders the remaining time.
 */
package com.alletia.cyriren.appwidget.pk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.VisibleForTesting
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.StringRes
import java.util.Calendar
import kotlin.math.roundToInt

object PkWidgetHelper {

    private const val TAG = "PKWidgetHelper"

    /**
     * Starts an asynchronous Glide load and returns at once. The image reaches viewId only when
     * AvatarTarget's callback fires. The image is circle-cropped, then has its corners rounded by
     * radius, and is decoded preferring RGB_565 to use fewer bytes per pixel. Both the remote
     * result and its decoded forms are kept in the disk cache.
     */
    private fun loadAvatar(
        context: Context, url: String?, views: RemoteViews,
        radius: Int, viewId: Int, appWidgetId: Int
    ) {
        Glide.with(context)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(url)
            .format(DecodeFormat.PREFER_RGB_565)
            .transform(
                CircleCrop(),
                RoundedCorners(radius)
            )
            .into(AvatarTarget(url, context, views, viewId, appWidgetId))
    }

    /**
     * Glide target bound to one widget view. It holds the RemoteViews and appWidgetId so a
     * callback can re-push the widget after the load finishes. The no-argument CustomTarget
     * requests the image at its original size.
     */
    private class AvatarTarget(
        private val url: String?, private val context: Context,
        private val views: RemoteViews, private val viewId: Int,
        private val appWidgetId: Int
    ) :
        CustomTarget<Bitmap>() {
        /**
         * Glide is releasing the bitmap, so the view is pushed with null rather than left holding
         * a recycled bitmap.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            Logger2.info(TAG, "onLoadCleared")
            AppWidgetHelper.updateWidgetBitmap(null, context, views, viewId, appWidgetId)
        }

        /**
         * Logs the bitmap's byte count and thread, then hands the bitmap to AppWidgetHelper, which
         * updates this widget's view.
         */
        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
        ) {
            Logger2.info(
                TAG, "${Thread.currentThread().name} onResourceReady " +
                        "size:${resource.byteCount} url:$url"
            )
            AppWidgetHelper.updateWidgetBitmap(resource, context, views, viewId, appWidgetId)
        }

        /**
         * A failed load only logs, so the view keeps whatever image it last had.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            Logger2.info(TAG, "onLoadFailed")
        }
    }

    /**
     * endTime is in epoch seconds and is multiplied by 1000. A null endTime becomes 0, which is
     * epoch zero: the gap is hugely negative, so formatCountdown falls through to its seconds
     * string. The target passed on is never null, so formatCountdown's null branch is not reached
     * from here.
     */
    private fun countdownFromNow(context: Context, endTime: Long?): String {
        val instance = Calendar.getInstance()
        return formatCountdown(context, instance.time.time, (endTime ?: 0) * 1000)
    }

    /**
     * Returns null when the package has no launch intent. Otherwise it returns a PendingIntent
     * that opens the app's launch activity with the jump url as data.
     */
    private fun createLaunchIntent(context: Context, requestCode: Int, url: String?): PendingIntent? {
        var final_url = url
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return intent?.let {
            try {
                if (!final_url.isNullOrEmpty()) {
                    final_url += if (final_url!!.contains("&")) "" else "&"
                    final_url += "type=8&scence=default"
                }
                Logger2.debug(TAG, "final url:$final_url")
            } catch (ve: Throwable) {
                ve.printStackTrace()
            }
            // Any throw from parsing is caught, so the PendingIntent is still built, just without
            // data.
            try {
                it.data = Uri.parse(final_url)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // requestCode is the appWidgetId, so each widget instance gets its own PendingIntent.
            // FLAG_CANCEL_CURRENT replaces an earlier one with the same code. Android 12 (API 31)
            // and later require a mutability flag, hence FLAG_IMMUTABLE there.
            PendingIntent.getActivity(
                context, requestCode, it, if (android.os.Build.VERSION.SDK_INT >= 31) {
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_CANCEL_CURRENT
                }
            )
        }
    }

    /**
     * Shared by the in-progress and done states. It always shows the countdown row, using round 0
     * when the round is missing. Names, scores, progress and avatars are set only when at least
     * two popularity entries exist.
     */
    private fun updateBattleInfo(views: RemoteViews, context: Context,
                                 info: PK.PKInfo?, appWidgetId: Int) {
        val curRound = info?.pkRound
        val pkPopularity = info?.pkPopularity

        views.setViewVisibility(IdRes.layout_countdown, View.VISIBLE)
        views.setTextViewText(
            IdRes.round_info_txt,
            String.format(context.getString(StringRes.vs_round), curRound?.round ?: 0)
        )

        views.setTextViewText(IdRes.normal_countdown_txt, countdownFromNow(context, curRound?.endTime))
        // Without popularity data the names are blanked. With fewer than two entries, the next
        // check returns and leaves the previous names, scores and avatars untouched.
        if (pkPopularity == null) {
            views.setTextViewText(IdRes.blue_name, "")
            views.setTextViewText(IdRes.red_name, "")
            return
        }

        if ((pkPopularity?.size ?: 0) < 2) {
            return
        }
        val blue = pkPopularity[0].player
        val red = pkPopularity[1].player
        // Entry 0 is always the blue side and entry 1 the red side. For blue 95 and red 5, the
        // bar's max is 100 and the ratio 0.95 is clamped to progress 90. For blue 3 and red 97,
        // the ratio 0.03 gives 10. When both are 0 the ratio is NaN, both comparisons are false,
        // and progress is 0.
        var blueVal = pkPopularity[0].popularity.toInt()
        val redVal = pkPopularity[1].popularity.toInt()

        // keep the progress between 10% and 90% so both sides stay visible
        views.setProgressBar(
            IdRes.pk_progress, blueVal + redVal, if (blueVal * 1.0 / (blueVal + redVal) > 0.9) {
                ((blueVal + redVal) * 0.9).roundToInt()
            } else if (blueVal * 1.0 / (blueVal + redVal) < 0.1) {
                ((blueVal + redVal) * 0.1).roundToInt()
            } else {
                blueVal
            }, false
        )
        views.setTextViewText(IdRes.blue_val_txt, blueVal.toString())
        views.setTextViewText(IdRes.red_val_txt, redVal.toString())
        // Both avatars share one radius from resources. Their bitmaps arrive later through
        // AvatarTarget.
        val radius = context.resources.getDimensionPixelSize(DimenRes.vs_user_header_radius)
        loadAvatar(context, blue.avatar, views, radius, IdRes.img_blue_head, appWidgetId)
        loadAvatar(context, red.avatar, views, radius, IdRes.img_red_head, appWidgetId)
        views.setTextViewText(IdRes.blue_name, blue.nickname)
        views.setTextViewText(IdRes.red_name, red.nickname)
    }

    /**
     * Shows the registration layout with its button in the disabled state. Times are epoch
     * seconds, so the start is compared with the current time divided by 1000. A missing or
     * already-passed start hides the countdown entirely. No click handler is bound here;
     * updateNormalUi binds it afterwards.
     */
    private fun showSignUpCountdown(views: RemoteViews, reply: PK.PKWidgetReply, context: Context) {
        views.setViewVisibility(IdRes.widget_vs_layout, View.GONE)
        views.setViewVisibility(IdRes.widget_vs_register, View.VISIBLE)
        views.setViewVisibility(IdRes.register_btn_disable_layout, View.VISIBLE)
        val curRound = reply.pkInfo?.pkRound
        val signUpStartTime = curRound?.signUpStartTime

        if (signUpStartTime == null || signUpStartTime < System.currentTimeMillis() / 1000) {
            views.setViewVisibility(IdRes.countdown_layout, View.GONE)
            Logger2.debug(TAG, "signStart time ($signUpStartTime) less than cur time")
            return
        }
        views.setViewVisibility(IdRes.countdown_layout, View.VISIBLE)
        val cd = countdownFromNow(context, signUpStartTime)
        views.setTextViewText(IdRes.countdown_txt, cd)
    }

    /**
     * Everything runs inside a catch-all, so a malformed round only logs and leaves the views
     * partly updated. It does not abort the widget update.
     */
    private fun showInProgress(
        views: RemoteViews, reply: PK.PKWidgetReply,
        context: Context, appWidgetId: Int
    ) {
        try {
            views.setViewVisibility(IdRes.widget_vs_layout, View.VISIBLE)
            views.setViewVisibility(IdRes.widget_vs_register, View.GONE)
            val info = reply.pkInfo
            val curRound = info?.pkRound
            val type = curRound?.pkType
            Logger2.debug(TAG, "pk type:$type pkPopularity:${info?.pkPopularity?.size}")
            when (type) {
                PK.PKType.PK_TYPE_1V1 -> {
                    views.setViewVisibility(IdRes.vs_4_layout, View.GONE)
                }

                // type was read from curRound, so curRound is non-null in this branch.
                PK.PKType.PK_TYPE_4V4 -> {
                    views.setViewVisibility(IdRes.vs_4_layout, View.VISIBLE)
                    views.setTextViewText(IdRes.vs_4_info, curRound!!.teamStat)
                }

                else -> {
                    Logger2.info(TAG, "no such status")
                }
            }
            updateBattleInfo(views, context, info, appWidgetId)
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.error(TAG, "", e)
        }
    }

    /**
     * Shows the registration layout with the enabled button and no countdown. The launch intent is
     * bound here and bound again by updateNormalUi with the same request code; FLAG_CANCEL_CURRENT
     * makes the later one replace this one.
     */
    private fun showSignUp(
        views: RemoteViews,
        context: Context,
        appWidgetId: Int,
        reply: PK.PKWidgetReply,
        status: PK.PKStatus?
    ) {
        views.setViewVisibility(IdRes.widget_vs_layout, View.GONE)
        views.setViewVisibility(IdRes.widget_vs_register, View.VISIBLE)
        views.setViewVisibility(IdRes.register_btn_disable_layout, View.GONE)
        views.setViewVisibility(IdRes.countdown_layout, View.GONE)
        bindOpenGameEvent(context, appWidgetId, false, views, reply.pkInfo?.jump, status)

        val curRound = reply.pkInfo?.pkRound

        // round signUpEndTime
        countdownFromNow(context, curRound?.signUpEndTime)

        // gb came from curRound, so a non-empty value means curRound is non-null. The gift
        // background is loaded with a 1-pixel corner radius.
        val gb = curRound?.giftBackground
        if (!gb.isNullOrEmpty()) {
            loadAvatar(
                context,
                curRound!!.giftBackground,
                views,
                1,
                IdRes.bg_vs_gift,
                appWidgetId
            )
        }
    }

    /**
     * Used for a null or unspecified status, meaning no round state yet: shows the registration
     * layout and binds its click.
     */
    private fun showRegisterState(
        views: RemoteViews,
        context: Context,
        appWidgetId: Int,
        reply: PK.PKWidgetReply,
        status: PK.PKStatus?
    ) {
        views.setViewVisibility(IdRes.widget_vs_layout, View.GONE)
        views.setViewVisibility(IdRes.widget_vs_register, View.VISIBLE)
        bindOpenGameEvent(context, appWidgetId, false, views, reply.pkInfo?.jump, status)
    }

    /**
     * Does nothing when the app has no launch intent. With noAuth, only the no-role layout and the
     * loading layout get the click. Otherwise, unspecified, prepare and sign-up statuses attach it
     * to the registration layout, and every other status, null included, attaches it to the battle
     * layout. The loading layout always gets it.
     */
    fun bindOpenGameEvent(
        context: Context,
        requestCode: Int,
        noAuth: Boolean,
        views: RemoteViews,
        jump: String?,
        pkStatus: PK.PKStatus?
    ) {
        val intent: PendingIntent? = createLaunchIntent(context, requestCode, jump)
        Logger2.debug(TAG, "bindOpenGameEvent noAuth:$noAuth pkStatus:$pkStatus $intent")
        if (intent == null) {
            Logger2.debug(
                "AppWidgetHelper", "queryGameIntent is null for pkg:" +
                        context.packageName
            )
        } else {
            if (noAuth) {
                views.setOnClickPendingIntent(IdRes.no_role_layout, intent)
            } else {
                when (pkStatus) {
                    PK.PKStatus.PK_STATUS_UNSPECIFIED, PK.PKStatus.PK_STATUS_PREPARE, PK.PKStatus.PK_STATUS_SIGN_UP -> {
                        views.setOnClickPendingIntent(IdRes.widget_vs_register, intent)
                    }

                    else -> {
                        views.setOnClickPendingIntent(IdRes.widget_vs_layout, intent)
                    }
                }
            }
            views.setOnClickPendingIntent(IdRes.widget_loading_layout, intent)
        }
    }

    /**
     * Days, hours and minutes come from integer division of the millisecond gap, truncated toward
     * zero. For a gap of 90,061,000 ms (1 d 1 h 1 min 1 s), days and hours are both above 0, so
     * the day string gets (1, 1). For 2 h 30 min, days is 0 and minutes is 30, so the hour string
     * gets (2, 30). A gap of 90 s gives 1 minute, which is not above 1, so the seconds string is
     * used. A gap slightly in the past also ends there.
     */
    @VisibleForTesting
    fun formatCountdown(
        context: Context,
        currentTimeMillis: Long,
        targetTimeMillis: Long?
    ): String {
        if (targetTimeMillis == null) {
            return String.format(context.getString(StringRes.vs_countdown_hour, 0, 0))
        }
        val time = targetTimeMillis - currentTimeMillis
        val days = time / (1000 * 3600 * 24)
        val hour = (time / (1000 * 3600)) % 24
        val min = (time / (1000 * 60)) % 60
        Logger2.debug(TAG, "days:$days hour:$hour min:$min")
        return if (days > 0 && hour > 0) {
            String.format(context.getString(StringRes.vs_countdown_day, days, hour))
        } else if (days.toInt() == 0 && hour >= 0 && min > 1) {
            String.format(context.getString(StringRes.vs_countdown_hour, hour, min))
        } else {
            context.getString(StringRes.vs_countdown_sec)
        }
    }

    /**
     * The entry point for a normal update, after which the caller pushes remoteViews. The status
     * dispatch, click binding and background load all run inside one catch-all, so any throw is
     * logged and the rest of the steps are skipped.
     */
    fun updateNormalUi(context: Context, remoteViews: RemoteViews, appWidgetId: Int, widgetReply: PK.PKWidgetReply) {
        try {
            val pkInfo = widgetReply.pkInfo
            val curRounds = pkInfo?.pkRound
            val status = curRounds?.pkStatus
            Logger2.warn(TAG, "updateNormalUI status $status")

            when (status) {
                // 1. null by default.
                // 2. we may get update status faster than the register success in fact as
                // all the long link connections are share.
                null, PK.PKStatus.PK_STATUS_UNSPECIFIED -> {
                    showRegisterState(remoteViews, context, appWidgetId, widgetReply, status)
                }

                PK.PKStatus.PK_STATUS_PREPARE -> {
                    showSignUpCountdown(remoteViews, widgetReply, context)
                }

                PK.PKStatus.PK_STATUS_SIGN_UP -> {
                    showSignUp(remoteViews, context, appWidgetId, widgetReply, status)
                }

                PK.PKStatus.PK_STATUS_IN_PROGRESS -> {
                    showInProgress(remoteViews, widgetReply, context, appWidgetId)
                }

                // status was read from curRounds, so curRounds is non-null here. Any type other
                // than 1v1 shows the team row. After updateBattleInfo writes the live countdown,
                // it is overwritten with zero hours and zero minutes because the round has ended.
                PK.PKStatus.PK_STATUS_DONE -> {
                    remoteViews.setViewVisibility(IdRes.widget_vs_layout, View.VISIBLE)
                    remoteViews.setViewVisibility(IdRes.widget_vs_register, View.GONE)
                    if (curRounds!!.pkType == PK.PKType.PK_TYPE_1V1) {
                        remoteViews.setViewVisibility(IdRes.vs_4_layout, View.GONE)
                    } else {
                        remoteViews.setViewVisibility(IdRes.vs_4_layout, View.VISIBLE)
                        remoteViews.setTextViewText(IdRes.vs_4_info, curRounds.teamStat)
                    }

                    remoteViews.setTextViewText(
                        IdRes.round_info_txt,
                        String.format(context.getString(StringRes.vs_round), curRounds.round)
                    )
                    updateBattleInfo(remoteViews, context, widgetReply.pkInfo, appWidgetId)
                    remoteViews.setTextViewText(
                        IdRes.normal_countdown_txt,
                        String.format(context.getString(StringRes.vs_countdown_hour), 0, 0)
                    )
                }
            }
            bindOpenGameEvent(context, appWidgetId, false, remoteViews, widgetReply.pkInfo?.jump, status)
            // The large background comes from the reply's config, not from the round, and is
            // loaded for every status with the list corner radius.
            val pkBg = widgetReply.config?.bigBackground
            if (!pkBg.isNullOrEmpty()) {
                val radius = context.resources.getDimensionPixelSize(DimenRes.list_corner_radius)
                loadAvatar(
                    context, widgetReply.config!!.bigBackground, remoteViews, radius,
                    IdRes.img_vs_bg, appWidgetId
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.error(TAG, "", e)
        }
    }
}
