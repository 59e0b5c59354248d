/*
 * Sends hotfix telemetry through TDMReportUtil.reportEvent3 under the "ei" key, with one companion
 * method for each stage: the API query, download, unzip, processing and applying. Each method
 * first reads a remote switch from PBConfigMgr and returns without reporting when it is off. The
 * switch defaults to on for every stage except processing, which defaults to off. Each event is a
 * string map whose name field names the stage, and code, desc, duration and extra are filled in as
 * far as the stage supplies them.
 */
package com.alletia.flutter.hotfix.libapp

import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil

/**
 * Holds no state; all reporting goes through the companion functions.
 */
class HotfixAppSoReport {

    companion object {
        //上报调用getPatchApi结果
        fun reportGetApi(code: Int, desc: String, duration: String, extra: String) {
            Logger2.debug("HotfixAppSoReportMgr", "report get api event")
            if (!PBConfigMgr.getInstance().optBool(
                    "report_hotfix_app_so_get_api",
                    true
                )
            ) {
                Logger2.debug("HotfixAppSoReportMgr", "ignore report get api event")
                return
            }
            // code is converted to a string because the map holds only strings, while duration
            // arrives already formatted by the caller.
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "hotfix_app_so_get_patch_api_result"
            params["duration"] = duration
            params["code"] = code.toString()
            params["desc"] = desc
            params["extra"] = extra
            TDMReportUtil.reportEvent3("ei", params)
        }

        //上报下载Patch情况
        fun reportDownload(code: Int, desc: String, duration: String, extra: String) {
            Logger2.debug("HotfixAppSoReportMgr", "report download patch event")
            if (!PBConfigMgr.getInstance().optBool(
                    "report_hotfix_app_so_download",
                    true
                )
            ) {
                Logger2.debug("HotfixAppSoReportMgr", "ignore report download event")
                return
            }
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "hotfix_app_so_download_result"
            params["duration"] = duration
            params["code"] = code.toString()
            params["desc"] = desc
            params["extra"] = extra
            TDMReportUtil.reportEvent3("ei", params)
        }

        //上报解压Patch情况
        fun reportUnzip(code: Int, desc: String, duration: String, extra: String) {
            Logger2.debug("HotfixAppSoReportMgr", "report unzip patch event")
            if (!PBConfigMgr.getInstance().optBool("report_hotfix_app_so_unzip", true)) {
                Logger2.debug("HotfixAppSoReportMgr", "ignore report unzip event")
                return
            }
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "hotfix_app_so_unzip"
            params["duration"] = duration
            params["code"] = code.toString()
            params["desc"] = desc
            params["extra"] = extra
            TDMReportUtil.reportEvent3("ei", params)
        }

        //上报应用Patch情况
        fun reportProcessPatch(code: Int, desc: String, extra: String) {
            // Unlike the other reports, this switch defaults to off, so the event is sent only
            // when the config turns it on; it also carries no duration.
            if (!PBConfigMgr.getInstance().optBool(
                    "report_hotfix_app_so_process_patch",
                    false
                )
            ) {
                Logger2.debug("HotfixAppSoReportMgr", "ignore report process patch event")
                return
            }
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "hotfix_app_so_process_result"
            params["code"] = code.toString()
            params["desc"] = desc
            params["extra"] = extra
            TDMReportUtil.reportEvent3("ei", params)
        }

        fun reportApplyPatch(desc: String, md5: String) {
            Logger2.debug("HotfixAppSoReportMgr", "report apply patch event")
            if (!PBConfigMgr.getInstance().optBool(
                    "report_hotfix_app_so_apply_patch",
                    true
                )
            ) {
                Logger2.debug("HotfixAppSoReportMgr", "ignore report apply patch event")
                return
            }
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "hotfix_app_so_apply_patch"
            params["desc"] = desc
            // The apply event has no code or duration, and the patch md5 travels in the extra
            // field, as checkPatchTags passes it.
            params["extra"] = md5
            TDMReportUtil.reportEvent3("ei", params)
        }
    }
}
