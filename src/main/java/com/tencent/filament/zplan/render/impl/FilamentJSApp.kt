/*
 * Wraps a native JS-driven Filament app. Construction asks a proxy to load the native libraries,
 * and the load callback creates the native app and moves the status to success. Until then, every
 * call meant for the native app goes through doTask, which buffers it in a lock-guarded queue and
 * replays the queue in order once creation has succeeded. A VSync scheduler, started by onResume
 * and stopped by onPause, sends frame ticks to the native app. getView supplies a texture view
 * whose surface events go to both the native app and an outer listener.
 */
package com.tencent.filament.zplan.render.impl

import android.content.Context
import android.view.Surface
import android.view.View
import com.tencent.filament.zplan.engine.FilamentNativeJsApp
import com.tencent.filament.zplan.listener.IFilamentRenderListener
import com.tencent.filament.zplan.listener.IJsEventListener
import com.tencent.filament.zplan.render.api.IFilamentJSApp
import com.tencent.filament.zplan.util.vsync.IVSyncListener
import com.tencent.filament.zplan.util.vsync.VSyncScheduler
import com.tencent.filament.zplan.view.FilamentTextureView
import com.tencent.filament.zplanservice.proxy.api.IFilamentLoadSoProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.proxy.listener.ILoadSoListener
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.zplantracing.ZPlanSpanContext
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

class FilamentJSApp(
    private val jsBundleUrl: String,
    private val jsBundleFolder: String,
    renderInterval: Int
) : IFilamentJSApp {
    private var jsApp: FilamentNativeJsApp? = null
    private var filamentView: FilamentTextureView? = null
    /**
     * The status is CREATING until the load callback runs, then CREATE_SUCCESS or CREATE_FAIL, and
     * DESTROY once onDestroy runs. Only CREATE_SUCCESS lets doTask drain the queue.
     */
    private val appStatus = AtomicInteger(APP_STATUS_CREATING)
    private var filamentRenderListener: IFilamentRenderListener? = null
    private val vSyncScheduler: VSyncScheduler
    /**
     * Holds pending calls for the native app, guarded by lock; doTask fills it and
     * evaluateTaskQueue empties it.
     */
    private val taskQueue = mutableListOf<Runnable>()
    private val lock = ReentrantLock()

    private val loadSoListener: ILoadSoListener = object : ILoadSoListener {
        override fun onComplete(isSuccess: Boolean, flag: Boolean, errCode: Int, errMsg: String?) {
            FLog.i(TAG, "load so. isSuccess: $isSuccess, errCode: $errCode, errMsg: $errMsg")
            // If onDestroy ran while loading was still in progress, no native app is built and the
            // queued tasks are never run.
            if (appStatus.get() == APP_STATUS_DESTROY) {
                FLog.i(TAG, "app already destroy")
                return
            }
            if (isSuccess.not()) {
                appStatus.set(APP_STATUS_CREATE_FAIL)
                return
            }
            jsApp = FilamentNativeJsApp()
            jsApp?.createApp(jsBundleUrl, jsBundleFolder)
            // The status is set only after createApp. A doTask racing with this either sees the
            // old status, and its task is drained on the next line, or sees the new status and
            // drains the queue itself.
            appStatus.set(APP_STATUS_CREATE_SUCCESS)
            evaluateTaskQueue()
        }
    }

    init {
        val loadSoProxy = ProxyManager.get(IFilamentLoadSoProxy::class.java)
        // Without a proxy, loading never starts and the status stays CREATING, so queued tasks
        // keep waiting.
        if (loadSoProxy == null) {
            FLog.e(TAG, "loadSoProxy is null")
        }
        loadSoProxy?.loadSo(WeakReference(loadSoListener))
        // Each tick sends __vSync straight to the native app rather than through the queue. Before
        // creation jsApp is null, so the tick does nothing. The executor runs the callback on
        // whichever thread delivers it.
        vSyncScheduler = VSyncScheduler(object : IVSyncListener {
            override fun onVSync(timestamp: Long, interval: Long) {
                jsApp?.dispatch("__vSync", null)
            }

        }, renderInterval.toFloat(), Executor { it?.run() })
    }

    // Queues the task and runs all pending tasks once the native app has been created.
    internal fun doTask(tag: String, task: () -> Unit) {
        lock.withLock {
            taskQueue.add(Runnable {
                FLog.i(TAG, "$tag run.")
                task()
            })
        }
        // The status is checked after enqueueing. A task added just before the load callback
        // changes the status is therefore still drained by that callback.
        if (appStatus.get() == APP_STATUS_CREATE_SUCCESS) {
            evaluateTaskQueue()
        }
    }

    private fun evaluateTaskQueue() {
        lock.withLock {
            // Snapshot and clear under the lock, then run outside it. Tasks run in the order they
            // were queued, other threads are not blocked while they run, and a task that calls
            // doTask adds to the fresh queue rather than to the list being iterated.
            val immutableQueue = taskQueue.toList()
            taskQueue.clear()
            immutableQueue
        }.forEach {
            it.run()
        }
    }

    override fun getView(
        context: Context,
        isTransparent: Boolean?
    ): View {
        FLog.i(TAG_LIFECYCLE, "getView: $context")
        // The view is built once and reused. Later calls only replace its render listener, and
        // their isTransparent value is ignored.
        if (filamentView == null) {
            val param = FilamentTextureView.FilamentTextureParam(context, false, isTransparent)
            filamentView = FilamentTextureView(param)
        }
        filamentView?.setFilamentRenderListener(object : IFilamentRenderListener {
            override fun onSurfaceCreate(surface: Surface, width: Int, height: Int) {
                super.onSurfaceCreate(surface, width, height)
                // Queued so the native app gets the viewport size before the surface is attached.
                // For example, a 1080x1920 surface dispatches {"width":1080,"height":1920}, then
                // attach.
                doTask("onSurfaceCreate") {
                    jsApp?.run {
                        val vsData = JSONObject()
                        vsData.put("width", width)
                        vsData.put("height", height)
                        dispatch("onViewportSizeChanged", vsData.toString())
                        this.attach(surface)
                    }
                }
                // The outer listener is told at once rather than through the queue, so it may
                // learn of the surface before the native app does.
                filamentRenderListener?.onSurfaceCreate(surface, width, height)
            }

            override fun onSurfaceChanged(surface: Surface, width: Int, height: Int) {
                super.onSurfaceChanged(surface, width, height)
                doTask("onSurfaceChanged") {
                    jsApp?.run {
                        val vsData = JSONObject()
                        vsData.put("width", width)
                        vsData.put("height", height)
                        dispatch("onViewportSizeChanged", vsData.toString())
                    }
                }
                filamentRenderListener?.onSurfaceChanged(surface, width, height)
            }

            // Surface loss reaches only the outer listener; the native app is not told.
            override fun onSurfaceDestroyed(surface: Surface) {
                super.onSurfaceDestroyed(surface)
                filamentRenderListener?.onSurfaceDestroyed(surface)
            }
        })
        return filamentView!!
    }

    override fun setFilamentRenderListener(listener: IFilamentRenderListener?) {
        FLog.i("FilamentNativeRender", "setFilamentRenderListener: $listener")
        // Read each time a surface callback fires, so it can be set before or after getView.
        this.filamentRenderListener = listener
    }

    override fun attachSurface(surface: Surface) {
        doTask("attachSurface") {
            jsApp?.attach(surface)
        }
    }

    override fun onResume() {
        FLog.i(TAG_LIFECYCLE, "onResume")
        // Frame ticks flow only between onResume and onPause.
        vSyncScheduler.startScheduleVSync()
    }

    override fun onPause() {
        FLog.i(TAG_LIFECYCLE, "onPause")
        vSyncScheduler.stopScheduleVSync()
    }

    /**
     * Only logs; teardown happens in onDestroy.
     */
    override fun onFinish() {
        FLog.i(TAG_LIFECYCLE, "onFinish")
    }

    override fun onDestroy() {
        FLog.i(TAG_LIFECYCLE, "onDestroy")
        vSyncScheduler.stopScheduleVSync()
        // If the app was already created, this runs at once and destroys it. DESTROY must be set
        // only afterwards, otherwise doTask would see a non-success status and leave this task
        // queued.
        doTask("onDestroy") {
            jsApp?.destroy()
            jsApp = null
        }
        filamentView?.destroySurface()
        filamentView = null
        // A load callback that is still pending sees this status and returns without creating the
        // native app.
        appStatus.set(APP_STATUS_DESTROY)
    }

    override fun dispatch(event: String, data: String?, parent: ZPlanSpanContext?) {
        // The parent span context is not passed to the native app.
        doTask("dispatch") {
            jsApp?.dispatch(event, data)
        }
    }

    override fun startWithEntry(entry: String) {
        doTask("startWithEntry") {
            jsApp?.startWithEntry(entry)
        }
    }

    override fun addEventListener(type: String, listener: IJsEventListener) {
        doTask("addEventListener") {
            jsApp?.addEventListener(type, listener)
        }
    }

    override fun removeEventListener(type: String, listener: IJsEventListener) {
        doTask("removeEventListener") {
            jsApp?.removeEventListener(type, listener)
        }
    }

    override fun removeEventListener(type: String) {
        // Queued so it runs after any earlier queued addEventListener.
        doTask("removeEventListenerByType") {
            jsApp?.removeEventListener(type)
        }
    }

    companion object {
        const val TAG = "FilamentJSApp"
        private const val TAG_LIFECYCLE = "FilamentJSApp_LifeCycle"
        const val APP_STATUS_CREATING = 0
        const val APP_STATUS_CREATE_SUCCESS = 1
        const val APP_STATUS_CREATE_FAIL = 2
        const val APP_STATUS_DESTROY = 3
    }
}
