/*
 * A single daemon thread counts frames at a fixed rate and stamps each with System.nanoTime before
 * posting it to the listener's executor. Start and stop are synchronized, so the timer and its
 * task change together, and stop shuts the thread down so that the next start makes a new one.
 */
package com.tencent.filament.zplan.util.vsync

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Ticks [fps] times a second while started, handing each frame to [listener] through [executor]
 * (the renderer's thread).
 */
class VSyncScheduler(private val listener: IVSyncListener, private val fps: Float, private val executor: Executor) {
    private var timer: ScheduledExecutorService? = null
    private var tick: ScheduledFuture<*>? = null
    private var vSyncId = 0L

    @Synchronized
    fun startScheduleVSync() {
        // A second start while ticking is ignored, so two timers never post frames at once.
        if (tick != null) {
            return
        }
        val timer = timer ?: Executors.newSingleThreadScheduledExecutor { Thread(it, "filament_vsync").apply { isDaemon = true } }
        this.timer = timer
        // The period is (1_000_000 / fps) microseconds, e.g. 16666 at 60 fps; fps must be
        // positive, as a negative period is rejected by scheduleAtFixedRate.
        tick = timer.scheduleAtFixedRate({
            // The id is taken on the timer thread and keeps counting across stop and start.
            val id = ++vSyncId
            val frameTime = System.nanoTime()
            executor.execute { listener.onVSync(id, frameTime) }
        }, 0, (1_000_000 / fps).toLong(), TimeUnit.MICROSECONDS)
    }

    @Synchronized
    fun stopScheduleVSync() {
        // cancel(false) lets a running tick finish, so a frame it already posted can still reach
        // the listener after stop.
        tick?.cancel(false)
        tick = null
        timer?.shutdown()
        timer = null
    }
}
