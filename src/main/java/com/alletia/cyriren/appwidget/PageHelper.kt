/*
 * Shows a friend list three entries at a time for the large widget on manufacturers allowed by
 * config. The list and the position live in this object, so they are shared across calls in the
 * process. A plain refresh stores the full list and returns to page 0. Arrow taps broadcast
 * page_up or page_down, and the next refreshPage call with that value moves through the stored
 * list. Each change redraws the arrows, rebinds both taps and returns the visible slice as JSON.
 */
package com.alletia.cyriren.appwidget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.friend.WidgetFriend

object PageHelper {

    /**
     * Zero-based page; page n covers friends 3n up to 3n+3, capped at friendCount.
     */
    private var pageIndex: Int = 0
    /**
     * Size of allFriends, or 0 for a null list; together with pageIndex it decides which arrows
     * are enabled.
     */
    private var friendCount: Int = 0;

    //分页展示的 3条好友数据
    private var pageFriends: List<WidgetFriend>?=null
    //全量好友数据
    private var allFriends: List<WidgetFriend>?=null

    /**
     * The fixed request codes 20020 and 20021 keep the two broadcast PendingIntents distinct, so
     * binding one arrow does not cancel the other. The direction travels in the from extra.
     */
    private fun bindPageClick(context: Context, views: RemoteViews,from: String?) {
        val pageID = if (isPageUp(from)) 20020 else 20021
        val areaID = if (isPageUp(from)) R.id.page_up_click_area else R.id.page_down_click_area
        val intent = Intent(context, UserActionReceiver::class.java)
        intent.setAction("com.alletia.cyriren.page_action")
        intent.putExtra("from",from)
        views.setOnClickPendingIntent(areaID,
            PendingIntent.getBroadcast(context,
                pageID, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        )
    }

    private fun pageAction(context: Context, views: RemoteViews,from: String?): List<WidgetFriend>? {
        val ret = if (isPageUp(from)){
            pageUp()
        }else{
            pageDown()
        }
        updatePageState(context,views)
        return ret
    }

    //页面数量 %3 !=0 ,多1页
    private fun hasNextPage() = (pageIndex + 1) * 3 < friendCount

    private fun hasPrevPage() = pageIndex > 0

    private fun isPageDown(from: String?): Boolean {
        return "page_down" == from
    }

    private fun isPageUp(from: String?): Boolean {
        return "page_up" == from
    }

    /**
     * Needs resetPages to have run first, since it reads allFriends with !!. On the last page it
     * returns the current slice. With 7 friends on page 1, (1+1)*3=6<7, so it moves to page 2 and
     * takes 6 to 7, a single friend.
     */
    private fun pageDown():List<WidgetFriend>?{
        //如果点在边界正好空白区域不响应
        if (!hasNextPage()) {
            return pageFriends
        }
        pageIndex++
        val startIndex = pageIndex * 3
        val endIndex = if((pageIndex + 1) * 3 > friendCount) friendCount else (pageIndex + 1) * 3
        Logger2.debug("PageHelper", "after pageDownAction startIndex:$startIndex dstIndex:$endIndex")
        pageFriends = allFriends!!.subList(startIndex, endIndex)
        return pageFriends
    }

    /**
     * The end index is the old page's start, so the previous page is always a full three: moving
     * from page 2 takes 3 to 6. On page 0 it returns the current slice.
     */
    private fun pageUp():List<WidgetFriend>?{
        if (!hasPrevPage()) {
            return pageFriends
        }
        val endIndex = pageIndex * 3
        pageIndex--
        val startIndex = pageIndex * 3
        pageFriends = allFriends!!.subList(startIndex, endIndex)
        Logger2.debug("PageHelper", "after pageUpAction expireIndex:$startIndex dstIndex:$endIndex")
        return pageFriends
    }

    /**
     * Returns the first three friends, or the whole list (null included) when it has three or
     * fewer. A list of exactly 3 shows no next page, because 3 < 3 is false.
     */
    private fun resetPages(context: Context, views: RemoteViews, list: List<WidgetFriend>?): List<WidgetFriend>?{
        pageIndex = 0
        allFriends = list
        friendCount = list?.size  ?: 0
        updatePageState(context,views)
        return if(friendCount > 3)allFriends!!.subList(0,3) else allFriends
    }

    /**
     * Both click areas are rebound even when an arrow is drawn disabled; the edge checks in
     * pageDown and pageUp then keep the current page.
     */
    private fun updatePageState(context: Context, views: RemoteViews) {
        Logger2.debug("PageHelper", "setPageState  total:$friendCount curPage:$pageIndex hasPre:${hasPrevPage()} hasNext:${hasNextPage()}")
        if(hasPrevPage()){
            views.setImageViewResource(R.id.page_up_img, R.drawable.ic_page_up_enable)
        }else{
            views.setImageViewResource(R.id.page_up_img, R.drawable.ic_page_up_disable)
        }

        if(hasNextPage()){
            views.setImageViewResource(R.id.page_down_img, R.drawable.ic_page_down_enable)
        }else{
            views.setImageViewResource(R.id.page_down_img, R.drawable.ic_page_down_disable)
        }

        bindPageClick(context,views,"page_up")
        bindPageClick(context,views,"page_down")
    }

    private fun setPageableVisible(views: RemoteViews, visible: Boolean) {
        views.setViewVisibility(R.id.vivo_pageable_widget,if(visible) View.VISIBLE else View.GONE)
    }

    /**
     * Allowed when vivo_wl is on (default true) and the vivo_manu_list text (default vivo)
     * contains Build.MANUFACTURER as a substring. It also shows or hides the paging container, so
     * calling it changes the views.
     */
    fun isVivoPageable(views: RemoteViews):Boolean {
        Logger2.debug("PageHelper", "manufacture:${Build.MANUFACTURER}")
        val onoff = WidgetConfigMgr.optBool("vivo_wl",true)
        val modelList = WidgetConfigMgr.optString("vivo_manu_list", "vivo")
        val ret = onoff && modelList.contains(Build.MANUFACTURER)
        setPageableVisible(views,ret)
        return ret
    }

    fun isPageAction(from: String?): Boolean = isPageUp(from) || isPageDown(from)


    /**
     * Any from other than page_up or page_down, null included, resets paging to the given list; a
     * page move ignores list. A null result makes bindFriendList skip its adapter binding.
     */
    fun refreshPage(context: Context, views: RemoteViews, list: List<WidgetFriend>?, from: String?):String?{
        val data: String? = if (!isPageAction(from)) {
            val ret = resetPages(context,views,list)
            Logger2.debug("AppWidgetHelper", "refresh $from")
            Gson().toJson(ret)
        } else {
            val ret = pageAction(context,views,from)
            Logger2.debug("AppWidgetHelper", "isPageAction data:${ret?.size}")
            if(ret == null){
                return null
            }
            Gson().toJson(ret)
        }
        return data
    }

}
