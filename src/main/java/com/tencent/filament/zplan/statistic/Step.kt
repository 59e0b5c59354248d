package com.tencent.filament.zplan.statistic

/**
 * One timed step of a render or load, in milliseconds.
 */
class Step {
    var startTime = 0L
    var endTime = 0L

    val timeCost: Long
        get() = endTime - startTime

    override fun toString() = "Step(startTime=$startTime, endTime=$endTime, timeCost=$timeCost)"

    companion object {
        val currentTimeMillis: Long
            get() = System.currentTimeMillis()
    }
}
