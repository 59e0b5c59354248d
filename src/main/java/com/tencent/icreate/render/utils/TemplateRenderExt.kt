/*
 * Keeps process-wide render state in one object: a clip-to-source id map, a running total of clip
 * model durations, and a list of totals recorded for some clips. reset clears all three and loads
 * an empty template, so later clip records start from zero.
 */
package com.tencent.icreate.render.utils

import com.tencent.icreate.render.AssemblyFactory
import com.tencent.icreate.render.ICreateKit
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.session.ICutSession

object TemplateRenderExt {
    private var lastRenderTime: Long = 0L
    private const val MIN_RENDER_INTERVAL = 300L
    //用于视频转场
    private val transitionMap = HashMap<String, String>()
    //总时长
    private var addedClipTotalDuration = 0L

    var sourcePlayTimeList: MutableList<Long> = mutableListOf()



    private fun resetRenderModel(session: ICutSession) {
        session.setRenderModel(TavCut.loadOrCreateTemplate(emptyList()))
    }

    fun getSourceIdFromMapping(clipId: String?): String? {
        return transitionMap[clipId]
    }

    fun getSourcePath(path: String?): String {
        //需要相对路径转绝对路径
       return ICreateKit.templateResDir + "/" + path
    }

    fun lastRenderTime(): Long = lastRenderTime

    fun reset(iCutSession: ICutSession, factory: AssemblyFactory) {
        val interval = System.currentTimeMillis() - lastRenderTime
        // A reset within 300 ms of the previous one sleeps the full 300 ms rather than the
        // remainder. For example, a reset 100 ms after the last one waits 300 ms.
        if (interval <= MIN_RENDER_INTERVAL) {
            Thread.sleep(MIN_RENDER_INTERVAL)
        }
        transitionMap.clear()
        sourcePlayTimeList.clear()
        addedClipTotalDuration = 0L
        //清理模板
        resetRenderModel(iCutSession)
        lastRenderTime = System.currentTimeMillis()
    }

    fun saveClipDuration(duration: Int, modelDuration: Long) {
        // Every call grows the total, but only a duration of 1 appends it. Models of 1000 then
        // 500, both with duration 1, record 1000 and 1500.
        addedClipTotalDuration += modelDuration
        val sourceDuration = addedClipTotalDuration
        if (duration == 1) {
            sourcePlayTimeList.add(sourceDuration)
        }
    }

    fun saveSourceIdMapping(clipId: String, sourceId: String) {
        transitionMap[clipId] = sourceId
    }
}
