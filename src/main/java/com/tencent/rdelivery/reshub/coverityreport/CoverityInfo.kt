/*
 * Holds, per resource, the task id, version and time of the last pull, download and load report,
 * and keeps them as one JSON string in an IRStorage. load reads the stored string and parses it
 * through fromJson; save builds the string through toJson and writes it back. Because of this, the
 * key names used by toJson and fromJson must stay in step. reset returns every field to its
 * default.
 */
package com.tencent.rdelivery.reshub.coverityreport

import com.tencent.raft.standard.storage.IRStorage
import org.json.JSONException
import org.json.JSONObject

class CoverityInfo(
    var lastPullReportTaskId: String = "",
    var lastPullReportVersion: Int = 0,
    var lastPullReportTime: Long = 0L,
    var lastDownloadReportTaskId: String = "",
    var lastDownloadReportVersion: Int = 0,
    var lastDownloadReportTime: Long = 0L,
    var lastLoadReportTaskId: String = "",
    var lastLoadReportVersion: Int = 0,
    var lastLoadReportTime: Long = 0L
) {
    companion object {
        /**
         * The storage key is this prefix plus the resource id, so each resource has its own
         * record; for example, resId "abc" is stored under "res_covered_abc".
         */
        private const val PREFIX = "res_covered_"

        fun load(storage: IRStorage, resId: String): CoverityInfo {
            // A null result, or text that is not valid JSON (JSONObject throws JSONException),
            // gives a fresh all-default CoverityInfo instead of an error.
            val jsonString = storage.getString(PREFIX + resId, "")
            return try {
                if (jsonString != null) {
                    fromJson(JSONObject(jsonString))
                } else {
                    CoverityInfo()
                }
            } catch (e: JSONException) {
                CoverityInfo()
            }
        }

        fun save(storage: IRStorage, resId: String, info: CoverityInfo) {
            val jsonString = toJson(info).toString()
            storage.putString(PREFIX + resId, jsonString)
        }

        fun toJson(info: CoverityInfo): JSONObject {
            val jsonObj = JSONObject()
            jsonObj.put("pullTaskId", info.lastPullReportTaskId)
            jsonObj.put("pullVer", info.lastPullReportVersion)
            jsonObj.put("pullTime", info.lastPullReportTime)
            jsonObj.put("downloadTaskId", info.lastDownloadReportTaskId)
            jsonObj.put("downloadVer", info.lastDownloadReportVersion)
            jsonObj.put("downloadTime", info.lastDownloadReportTime)
            jsonObj.put("loadTaskId", info.lastLoadReportTaskId)
            jsonObj.put("loadVer", info.lastLoadReportVersion)
            jsonObj.put("loadTime", info.lastLoadReportTime)
            return jsonObj
        }

        /**
         * Each key is read with an opt call, so a record missing some keys still loads, and the
         * missing fields take "", 0 or 0L.
         */
        fun fromJson(jsonObj: JSONObject): CoverityInfo {
            return CoverityInfo(
                lastPullReportTaskId = jsonObj.optString("pullTaskId", ""),
                lastPullReportVersion = jsonObj.optInt("pullVer", 0),
                lastPullReportTime = jsonObj.optLong("pullTime", 0L),
                lastDownloadReportTaskId = jsonObj.optString("downloadTaskId", ""),
                lastDownloadReportVersion = jsonObj.optInt("downloadVer", 0),
                lastDownloadReportTime = jsonObj.optLong("downloadTime", 0L),
                lastLoadReportTaskId = jsonObj.optString("loadTaskId", ""),
                lastLoadReportVersion = jsonObj.optInt("loadVer", 0),
                lastLoadReportTime = jsonObj.optLong("loadTime", 0L)
            )
        }
    }

    /**
     * Clears all three stages at once, not only the stage the caller is updating.
     */
    fun reset() {
        lastPullReportTaskId = ""
        lastPullReportVersion = 0
        lastPullReportTime = 0L
        lastDownloadReportTaskId = ""
        lastDownloadReportVersion = 0
        lastDownloadReportTime = 0L
        lastLoadReportTaskId = ""
        lastLoadReportVersion = 0
        lastLoadReportTime = 0L
    }
}
