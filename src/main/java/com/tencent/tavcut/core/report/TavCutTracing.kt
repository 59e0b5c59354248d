/*
 * Records timed intervals in microseconds and reports how many were recorded and their average
 * length. Calling start opens an interval and end closes it and stores it; print then reports the
 * count and the average. Only one interval can be open at a time, so start does nothing while one
 * is open and end does nothing when none is.
 */
package com.tencent.tavcut.core.report

class TavCutTracing(private val sourceTag: String) {
    private var currentTrace: TraceItem? = null
    private val traces = mutableListOf<TraceItem>()

    fun end() {
        currentTrace?.let {
            it.endTime = System.nanoTime() / 1000
            traces.add(it)
        }
        currentTrace = null
    }

    /**
     * The average uses integer division, so stored traces of 10, 10 and 11us report 10us; with no
     * traces it reports 0 rather than dividing by zero.
     */
    fun print(): String {
        // totalCount: x, average: Xus
        return "$sourceTag: totalCount: ${traces.size}, average: ${if (traces.isEmpty()) 0L else traces.sumOf { it.consumed } / traces.size}us"
    }

    private fun <T> Iterable<T>.sumOf(selector: (T) -> Long): Long {
        var sum: Long = 0
        for (element in this) {
            sum += selector(element)
        }
        return sum
    }

    fun start(extra: Map<String, String> = emptyMap()) {
        if (currentTrace != null) {
            return
        }
        currentTrace = TraceItem(startTime = System.nanoTime() / 1000, extraInfo = extra)
    }

    data class TraceItem(
        val startTime: Long = 0,
        var endTime: Long = 0,
        val extraInfo: Map<String, String> = emptyMap()
    ) {
        /**
         * Every stored item has its endTime set by end before it is added.
         */
        val consumed: Long
            get() = endTime - startTime
    }

    companion object {
        const val EXTRA_USAGE = "extra_usage"
        const val EXTRA_PTS = "extra_pts"
        const val USAGE_PLAY = "usage_play"
        const val USAGE_EXPORT = "usage_export"
        const val USAGE_SNAPSHOT = "usage_snapshot"
    }
}
