/*
 * Sends hotfix patch telemetry events through TDMReportUtil. Each method first reads its own
 * remote switch from PBConfigMgr and returns without sending when that switch is false. The switch
 * defaults to true for every event except process events, which stay off unless enabled. Every
 * event goes out with the same first argument "ei" and a map whose name field identifies the
 * stage: get api, download, unzip, process or apply. Numeric codes are converted to strings.
 */
package com.alletia.flutter.hotfix.libapp

import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil

class ReportMgr {
    // 对外提供上报功能调用的方法
    companion object ReportEvents {
        private const val TAG = "HotfixAppSoReportMgr"

        /**
         * duration is taken as an already formatted string and sent unchanged.
         */
        fun reportGetApi(code: Int, desc: String, duration: String, extra: String) {
            AppLog.i(TAG, "report get api event")
            if (!PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_get_api", true)) {
                AppLog.i(TAG, "ignore report get api event")
                return
            }
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "hotfix_app_so_get_patch_api_result",
                    "duration" to duration,
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }

        fun reportApplyPatch(desc: String, md5: String) {
            AppLog.i(TAG, "report apply patch event")
            if (!PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_apply_patch", true)) {
                AppLog.i(TAG, "ignore report apply patch event")
                return
            }
            // The patch md5 travels in the extra field, and no duration or code is sent for this
            // event.
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "hotfix_app_so_apply_patch",
                    "desc" to desc,
                    "extra" to md5
                )
            )
        }

        /**
         * code is sent as its decimal string, so 200 becomes "200".
         */
        fun reportDownload(code: Int, desc: String, duration: String, extra: String) {
            AppLog.i(TAG, "report download patch event")
            if (!PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_download", true)) {
                AppLog.i(TAG, "ignore report download event")
                return
            }
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "hotfix_app_so_download_result",
                    "duration" to duration,
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }

        fun reportProcess(code: Int, desc: String, extra: String) {
            // Unlike the others, this switch defaults to false and no entry log is written before
            // the check, so without the remote switch set the event is skipped.
            if (!PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_process_patch", false)) {
                AppLog.i(TAG, "ignore report process patch event")
                return
            }
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "hotfix_app_so_process_result",
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }

        /**
         * Same shape as reportDownload, differing only in the switch key and the event name.
         */
        fun reportUnzip(code: Int, desc: String, duration: String, extra: String) {
            AppLog.i(TAG, "report unzip patch event")
            if (!PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_unzip", true)) {
                AppLog.i(TAG, "ignore report unzip event")
                return
            }
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "hotfix_app_so_unzip",
                    "duration" to duration,
                    "code" to code.toString(),
                    "desc" to desc,
                    "extra" to extra
                )
            )
        }
    }
}
