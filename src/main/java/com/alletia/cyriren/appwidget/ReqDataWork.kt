/*
 * Runs as a WorkManager worker that refreshes friend and PK widget data synchronously on the
 * worker thread. When the "report_worker_delay" config flag is on, it reports the time elapsed
 * since the "ts" input. Any throwable ends the work with failure.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.friend.FriendReqService
import com.alletia.cyriren.appwidget.pk.PkInfoReqService
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * 兜底的 Worker
 */
class ReqDataWork(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {


    private var context: Context = appContext

    override fun doWork(): Result {
        val finishCounDown = CountDownLatch(1)
        try {
            val name = inputData.getString("name")
            val from = inputData.getString("from")
            // A missing "ts" gives 0, and the logged and reported delay then equals the current
            // epoch time in milliseconds.
            val ts = inputData.getLong("ts", 0)

            Logger2.info("ReqDataWork", "doWork from:$from name:$name delta:${System.currentTimeMillis() - ts}")

            // The calls run one after the other, and an exception in the friend refresh skips the
            // PK refresh and the report.
            FriendReqService.refreshDataSync(context, "work_mgr")
            PkInfoReqService.refreshDataSync(context, "work_mgr")

            if (PBConfigMgr.getInstance().optBool("report_worker_delay", false)) {
                val map = HashMap<String, String>()
                map["name"] = "appwidget_worker_req"
                map["third_code"] = Build.MODEL
                // The duration is in milliseconds, measured from the enqueue timestamp passed as
                // input.
                map["duration"] = (System.currentTimeMillis() - ts).toString()

                TDMReportUtil.reportEvent3("customPerf", map)
            }

            finishCounDown.countDown()
            finishCounDown.await()
            Logger2.info("ReqDataWork", "doWork done")

            return Result.success()
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger2.error("ReqDataWork", "", t)
            // failure, rather than retry, tells WorkManager not to run this work again.
            return Result.failure()
        }
    }
}
