/*
 * Sends one-off and once-a-day coverage events to RDelivery when a resource is pulled, downloaded
 * or loaded. Each report method loads the resource's CoverityInfo from storage. It passes that
 * stage's stored task id, version and time to checkIfCoveredReportNeed, along with two callbacks
 * that send the first and daily events. It saves the updated record only when some event was due.
 * The three stages share one stored record per resource, and each reads and writes only its own
 * fields, unless reset clears the whole record.
 */
package com.tencent.rdelivery.reshub.coverityreport

import com.tencent.raft.standard.storage.IRStorage
import com.tencent.rdelivery.RDelivery
import com.tencent.rdelivery.reshub.LogDebug
import java.util.Calendar

class CoverityReporter(
    val storage: IRStorage,
    val rDelivery: RDelivery?
) {
    private val TAG = "CoverityReporter"
    /**
     * First events fire once for each new task id or version pair. The "-s" events fire again on
     * each later calendar day for the same pair.
     */
    private val EVENT_FIRST_PULL = "rn-pull"
    private val EVENT_FIRST_DOWNLOAD = "rn-download"
    private val EVENT_FIRST_LOAD = "rn-load"
    private val EVENT_DAILY_PULL = "rn-pull-s"
    private val EVENT_DAILY_DOWANLOAD = "rn-download-s"
    private val EVENT_DAILY_LOAD = "rn-load-s"

    private val KEY_TASK_ID = "task_id"
    private val KEY_RES_VERSION = "res_ver"

    fun reportResPulled(resId: String, taskId: String, version: Int) {
        val info = CoverityInfo.load(storage, resId)

        val needReport = checkIfCoveredReportNeed(
            taskId,
            version,
            info.lastPullReportTaskId,
            info.lastPullReportVersion,
            info.lastPullReportTime,
            { t, v -> eventReport(EVENT_FIRST_PULL, t, v) },
            { t, v -> eventReport(EVENT_DAILY_PULL, t, v) }
        )

        // Saving the new time is what stops a repeat on the same day. An empty task id with
        // version 0 instead clears the record, so the daily check, which skips a lastTime of 0,
        // never fires for that pair.
        if (needReport) {
            if (taskId.isEmpty() && version == 0) {
                info.reset()
            } else {
                info.lastPullReportTaskId = taskId
                info.lastPullReportVersion = version
                info.lastPullReportTime = System.currentTimeMillis()
            }

            CoverityInfo.save(storage, resId, info)
        }
    }

    fun reportResLoaded(resId: String, taskId: String, version: Int) {
        val info = CoverityInfo.load(storage, resId)
        val needReport = checkIfCoveredReportNeed(
            taskId,
            version,
            info.lastLoadReportTaskId,
            info.lastLoadReportVersion,
            info.lastLoadReportTime,
            { t, v -> eventReport(EVENT_FIRST_LOAD, t, v) },
            { t, v -> eventReport(EVENT_DAILY_LOAD, t, v) }
        )

        if (needReport) {
            if (taskId.isEmpty() && version == 0) {
                info.reset()
            } else {
                info.lastLoadReportTaskId = taskId
                info.lastLoadReportVersion = version
                info.lastLoadReportTime = System.currentTimeMillis()
            }

            CoverityInfo.save(storage, resId, info)
        }
    }

    fun reportResDownloaded(resId: String, taskId: String, version: Int) {
        val info = CoverityInfo.load(storage, resId)

        val needReport = checkIfCoveredReportNeed(
            taskId,
            version,
            info.lastDownloadReportTaskId,
            info.lastDownloadReportVersion,
            info.lastDownloadReportTime,
            { t, v -> eventReport(EVENT_FIRST_DOWNLOAD, t, v) },
            { t, v -> eventReport(EVENT_DAILY_DOWANLOAD, t, v) }
        )

        if (needReport) {
            if (taskId.isEmpty() && version == 0) {
                info.reset()
            } else {
                info.lastDownloadReportTaskId = taskId
                info.lastDownloadReportVersion = version
                info.lastDownloadReportTime = System.currentTimeMillis()
            }

            CoverityInfo.save(storage, resId, info)
        }
    }

    // A new task or version triggers both reports; the same one triggers only the daily
    // report, once the last report is from an earlier day.
    private fun checkIfCoveredReportNeed(
        taskId: String,
        version: Int,
        lastTaskId: String,
        lastVersion: Int,
        lastTime: Long,
        firstReport: (taskId: String, version: Int) -> Unit,
        dailyReport: (taskId: String, version: Int) -> Unit
    ): Boolean {
        var first = false
        var daily = false

        // Example: the stored values are ("t1", 3, yesterday). A call with ("t1", 3) sends only
        // the daily event and returns true, the caller stores today's time, and a second call that
        // day returns false. A call with ("t2", 3) sends both events.
        if (taskId != lastTaskId || version != lastVersion) {
            first = true
            daily = true
        } else {
            daily = lastTime != 0L && !timeIsToday(lastTime)
        }

        if (first) {
            firstReport(taskId, version)
        }

        if (daily) {
            dailyReport(taskId, version)
        }

        return first || daily
    }

    private fun eventReport(event: String, taskId: String, version: Int) {
        // An empty task id with version 0 sends nothing, though the caller still gets true and
        // resets the record.
        if (taskId.isEmpty() && version == 0) {
            return
        }

        val params = mapOf(KEY_TASK_ID to taskId, KEY_RES_VERSION to version.toString())
        // With no RDelivery instance, the event is dropped but still logged.
        rDelivery?.reportBusinessEvent(reportType = event, map = params)
        LogDebug.i(TAG, "eventReport, Report event: $event with params: $params")
    }

    private fun timeIsToday(timeMillis: Long): Boolean {
        // Compares year and day of year in the default Calendar time zone, so "today" ends at
        // local midnight in that zone.
        val todayCal = Calendar.getInstance()
        todayCal.timeInMillis = System.currentTimeMillis()
        val checkCal = Calendar.getInstance()
        checkCal.timeInMillis = timeMillis
        return todayCal.get(Calendar.YEAR) == checkCal.get(Calendar.YEAR)
                && todayCal.get(Calendar.DAY_OF_YEAR) == checkCal.get(Calendar.DAY_OF_YEAR)
    }
}
