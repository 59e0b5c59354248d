/*
 * Sends analytics events to a backend report endpoint. reportInfo turns export, game and
 * video-file details into string fields, report adds the event name, a local timestamp and the
 * login user id, and requestReport logs the map as JSON and posts it. Nothing is returned to
 * callers, and failures are only logged.
 */
package com.tencent.codev_icreate.report

import android.util.Log
import com.tencent.codev_icreate.ExportResultData
import com.tencent.codev_icreate.GameInfo
import com.tencent.codev_icreate.KillInfo
import com.tencent.codev_icreate.UeApi
import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData
import com.tencent.videocut.utils.FileUtils
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.VideoUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportHelper {
    const val TAG = "ReportHelper"

    /**
     * Posts params to the report path with an empty extra map. Any outcome other than success with
     * status 0 only writes a debug log.
     */
    private fun requestReport(params: MutableMap<String, Any>) {
        Logger.d("report data: ${GsonUtils.obj2Json(params)}")
        RequestHelper.post(
            "iproxy/api/codev_data_report",
            params,
            mutableMapOf(),
            object : OnRequestListener<Map<String, Any>> {
                override fun onSuccess(data: CommonData?, result: Map<String, Any>?) {
                    // A null data also lands here, since null?.status is not 0, so the message
                    // logged is "null".
                    if (data?.status == 0) {
                        return
                    }
                    Log.d(TAG, "fetch report error:${data?.msg}")
                }

                override fun onFailure(code: Int, errMsg: String?) {
                    Log.d(TAG, "fetch report error:${errMsg}")
                }
            })
    }

    /**
     * Reports a copy of the caller's map, in which eventName, eventTime and app_uin overwrite any
     * entries already under those keys.
     */
    fun report(eventName: String, map: Map<String, Any>) {
        val data = map.toMutableMap()
        data["eventName"] = eventName
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val currentTime = sdf.format(Date())
        data["eventTime"] = currentTime
        data["app_uin"] = UeApi.getLoginUserID()
        requestReport(data)
    }

    /**
     * Null data or info makes most fields the literal text "null", but source falls back to "1".
     * For example, render size 1080 by 1920 and a 5000-byte file give VideoInfo "1080x1920x5000".
     */
    fun reportInfo(
        eventName: String,
        data: ExportResultData?,
        info: GameInfo?,
        videoPath: String,
        shareNameId: String,
        killList: List<KillInfo>,
    ) {
        // Both values are read from the file on the calling thread before the map is built.
        val durationUs = VideoUtils.getDurationUs(videoPath)
        val fileSize = FileUtils.getFileSize(videoPath)
        report(eventName, mutableMapOf<String, Any>().apply {
            this["source"] = "${data?.source ?: 1}"
            this["GameId"] = "${info?.GameID}"
            this["VideoDuration"] = "${TimeUtils.usToMs(durationUs)}"
            this["CreationTime"] = "${data?.editTime}"
            this["VideoInfo"] = "${data?.renderWidth}x${data?.renderHeight}x${fileSize}"
            this["VideoTitle"] = "${data?.title}"
            this["platId"] = shareNameId
            this["hero"] = "${info?.AgentID}"
            this["map"] = "${info?.MapID}"
            this["model"] = "${info?.SubModeID}"
            this["itemId"] = "${data?.templateId}"
            this["killnum"] = "${killList.size}"
        })
    }
}
