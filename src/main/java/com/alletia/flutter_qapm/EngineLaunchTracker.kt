/*
 * Builds the launch report sent to Flutter: a "basic" map of one engine's timing fields plus the
 * begin and end marker maps from LaunchMarkers. Engine keys are taken from a shared concurrent
 * queue and looked up in a per-engine info map. Each report consumes at most one queued key.
 */
package com.alletia.flutter_qapm

import java.util.concurrent.ConcurrentLinkedQueue

class EngineLaunchTracker {
    companion object LaunchReporter {
        private val launchQueue: ConcurrentLinkedQueue<Any> = ConcurrentLinkedQueue()
        private val engineInfos: MutableMap<Any, EngineLaunchInfo> = HashMap()

        @JvmStatic
        fun collectLaunchInfo(): Map<String, Map<String, Any?>> {
            var info: EngineLaunchInfo? = null
            val engine = launchQueue.poll()
            if (engine != null && engineInfos.containsKey(engine)) {
                info = engineInfos[engine]
            }

            val baseInfo = HashMap<String, Any?>()
            if (info != null) {
                baseInfo["initBeginTime"] = info.getInitBeginTime()
                baseInfo["initEndTime"] = info.getInitEndTime()
                baseInfo["engineStartTime"] = info.getEngineStartTime()
                baseInfo["engineCount"] = info.getEngineCount()
                baseInfo["engineName"] = info.getEngineName()
            }

            val result = HashMap<String, Map<String, Any?>>()
            result["basic"] = baseInfo
            result["beginLaunch"] = LaunchMarkers.accessBeginMarkers()
            result["endLaunch"] = LaunchMarkers.accessEndMarkers()
            return result
        }
    }

    class EngineLaunchInfo {
        private var initBeginTime: Long = 0L
        private var initEndTime: Long = 0L
        private var engineStartTime: Long = 0L
        private var engineCount: Long = 0L
        private var engineName: String = "default"

        fun getEngineCount(): Long = engineCount

        fun getEngineName(): String = engineName

        fun getEngineStartTime(): Long = engineStartTime

        fun getInitBeginTime(): Long = initBeginTime

        fun getInitEndTime(): Long = initEndTime
    }
}
