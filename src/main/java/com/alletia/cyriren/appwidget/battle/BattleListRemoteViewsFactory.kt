/*
 * Supplies the rows of the battle widget's scrolling list from a JSON reply carried in the host's
 * intent under "battle_list_data". onCreate and onDataSetChanged both call getData, which parses
 * that extra with Gson into reply and records; getCount and getViewAt then read only those two
 * fields. Row 0 is a daily-performance header filled by bindListTitle, and every later row maps to
 * records[position - 1] and is filled by bindRecord. badgeSize is read once in onCreate and bounds
 * the segment badge bitmap.
 */
package com.alletia.cyriren.appwidget.battle

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.avif.WidgetImageLoader
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.R
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.Battle.BattleWidgetReply
import com.alletia.cyriren.appwidget.battle.Battle.CBRWidgetDailyPerformance
import com.alletia.cyriren.appwidget.battle.Battle.CBRWidgetRecord
import com.alletia.cyriren.appwidget.util.ColorParser
import com.alletia.cyriren.utils.CyrirenUtil
import java.lang.reflect.Type

/**
 * BattleListWidgetService's adapter
 */
class BattleListRemoteViewsFactory(private val context: Context, private val intent: Intent?) :
    RemoteViewsService.RemoteViewsFactory {

    /**
     * Whole parsed reply; the header row reads its dailyPerformance and getCount checks its
     * rankInfo.
     */
    private var reply: Battle.BattleWidgetReply? = null
    /**
     * Stays null until getData gets past parsing; after that it is the reply's list or an empty
     * list.
     */
    private var records: List<Battle.CBRWidgetRecord>? = null
    private var badgeSize: Int = 0

    override fun onCreate() {
        getData()
        badgeSize = context.resources.getDimensionPixelSize(R.dimen.widget_segment_badge_size)
        AppLog.info("BattleListWidgetService", "onCreate")
    }

    override fun onDataSetChanged() {
        AppLog.info("BattleListWidgetService", "onDataSetChanged")
        getData()
    }

    override fun onDestroy() {
        AppLog.info("BattleListWidgetService", "onDestroy")
    }

    override fun getCount(): Int {
        // After any parse records is non-null, so the header row always counts; e.g. 3 records
        // give 4 rows, and no records give just the header.
        if (records == null && reply?.rankInfo == null) {
            return 0
        }
        return (records?.size ?: 0) + 1
    }

    override fun getViewAt(position: Int): RemoteViews {
        val rv: RemoteViews
        // The two layouts used here match the 2 returned by getViewTypeCount.
        if (position == 0) {
            rv = RemoteViews(
                context.packageName,
                R.layout.battle_list_item_performance
            )
            bindListTitle(rv, reply?.dailyPerformance)
        } else {
            rv = RemoteViews(context.packageName, R.layout.battle_list_item)
            // The header takes row 0, so position 3 binds records[2].
            bindRecord(rv, position - 1)
        }
        return rv
    }

    override fun getLoadingView(): RemoteViews {
        val id: Int
        // The config flag picks the loading placeholder layout and defaults to the new one when
        // unset.
        if (WidgetConfigMgr.optBool("new_item_loading", true)) {
            id = R.layout.battle_item_new_loading;
        } else {
            id = R.layout.battle_item_loading;
        }
        return RemoteViews(context.packageName, id)
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemId(position: Int): Long {
        // Ids are row positions, so the stable ids follow the row index, not the record shown in
        // it.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    private fun bindRecord(rv: RemoteViews, position: Int) {
        val record = records!![position]
        rv.setTextViewText(R.id.match_mode, record.matchMode)
        rv.setTextViewText(R.id.match_result, record.matchResult)
        // Color is applied only when matchColor is present; an unparseable value falls back to
        // match_result_suc.
        if (!record.matchColor.isNullOrEmpty()) {
            var color = ColorParser.parseColor(record.matchColor!!)
            if (color == null) {
                color = context.resources.getColor(R.color.match_result_suc)
            }
            rv.setTextColor(R.id.match_result, color)
        }

        rv.setTextViewText(R.id.kda, record.kda ?: "")
        rv.setTextViewText(R.id.performance, record.performance ?: "")

        val segmentIcon = record.segmentIcon
        if (!segmentIcon.isNullOrEmpty()) {
            val bitmap = WidgetImageLoader.loadAvatarBitmap(
                context, segmentIcon, badgeSize, false
            )
            if (bitmap != null) {
                AppLog.info("BattleListWidgetService", "getBadging success pos:$position $segmentIcon size:${bitmap.width}x${bitmap.height}")
                rv.setImageViewBitmap(R.id.item_segment_icon, bitmap)
            } else {
                AppLog.warn("BattleListWidgetService", "getBadging failed")
                // Resource 0 leaves the badge slot empty when the bitmap can't be loaded.
                rv.setImageViewResource(R.id.item_segment_icon, 0)
            }
        } else {
            rv.setImageViewResource(R.id.item_segment_icon, 0)
        }

        rv.setTextViewText(R.id.segment_name, record.segmentName)
        // A null change counts as 0; e.g. 12 gives " (+12)", -5 gives " (-5)" and null gives "
        // (0)".
        val changeRating = record.changeRating ?: 0
        val ratingGap = if (changeRating > 0) {
            String.format(" (+%s)", changeRating)
        } else {
            String.format(" (%s)", changeRating)
        }

        // Bold HTML puts the current rating and the gap in two colors, turned into styled text by
        // fromHtml.
        val currentCoinHtmlFormat =
            String.format(
                "<b><font color='#C6C5C1'>%s</font><font color='#EAE79A'>%s</font></b>",
                record.curRating ?: "", ratingGap
            )

        rv.setTextViewText(R.id.cur_rating, CyrirenUtil.fromHtml(currentCoinHtmlFormat))

        val fillInIntent = Intent()
        // The index passed is the record index, already shifted by one, and the host merges this
        // extra into the list's pending-intent template on click.
        fillInIntent.putExtra("item_pos", position)
        rv.setOnClickFillInIntent(R.id.battle_list_item, fillInIntent)
    }

     private fun getData() {
        // Any parse failure is logged and swallowed, leaving the previous reply and records in
        // place.
        try {
            // With no intent nothing is parsed, so records stays null and getCount returns 0
            // unless an earlier parse filled it.
            if (intent == null) {
                return
            }
            val json = intent.getStringExtra("battle_list_data")
            val type: Type = object : TypeToken<BattleWidgetReply>() {}.type
            reply = Gson().fromJson<BattleWidgetReply>(json, type)
            // A missing list becomes an empty list, which keeps the !! in bindRecord from failing
            // once data is parsed.
            records = if (reply?.records?.list != null) reply?.records?.list else emptyList<CBRWidgetRecord>()
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.error("BattleListWidgetService", "", e)
        }
    }

    /**
     * A non-empty guideText switches the header to its empty-state view showing that text;
     * otherwise it shows total kills, KDA and points under the title. When a color is missing, it
     * is parsed as "", and when parsing returns null the matching color resource is used.
     */
    fun bindListTitle(
        rv: RemoteViews,
        performance: CBRWidgetDailyPerformance?
    ) {
        AppLog.info(
            "BattleListWidgetService",
            "bindListTitle ${performance?.guideText} titleText:${performance?.titleText}"
        )
        if (!performance?.guideText.isNullOrEmpty()) {
            rv.setViewVisibility(R.id.perform_layout, View.GONE)
            rv.setViewVisibility(R.id.performance_empty_layout, View.VISIBLE)
            rv.setViewVisibility(R.id.today_performance_title, View.GONE)

            rv.setTextViewText(R.id.today_no_performance, performance?.guideText)
            var color = ColorParser.parseColor(performance?.guideTextColor ?: "")
            if (color == null) {
                color = context.resources.getColor(R.color.battle_no_performance)
            }
            rv.setTextColor(R.id.today_no_performance, color)
        } else {
            rv.setViewVisibility(R.id.perform_layout, View.VISIBLE)
            rv.setViewVisibility(R.id.performance_empty_layout, View.GONE)
            rv.setViewVisibility(R.id.today_performance_title, View.VISIBLE)
            rv.setTextViewText(R.id.kill_num_val, performance?.totalKill)
            rv.setTextViewText(R.id.kd_val, performance?.kda)
            rv.setTextViewText(R.id.cur_rating, performance?.point)

            rv.setTextViewText(R.id.today_performance_title, performance?.titleText)
            var color = ColorParser.parseColor(performance?.titleColor ?: "")
            if (color == null) {
                color = context.resources.getColor(R.color.battle_performance_title)
            }
            rv.setTextColor(R.id.today_performance_title, color)
        }
    }
}
