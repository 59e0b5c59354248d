// Replacement for the video-editing utility library's threads (com.tencent.videocut.utils.thread):
// work off the main thread on a shared pool, or on the main thread (now or later).
package com.tencent.videocut.utils.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ThreadUtils {
    private val background = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun runInBackground(task: Runnable) {
        background.execute(task)
    }

    /** Runs at once when already on the main thread. */
    fun runInMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }

    fun postDelayed(task: Runnable, delayMs: Long) {
        main.postDelayed(task, delayMs)
    }
}
