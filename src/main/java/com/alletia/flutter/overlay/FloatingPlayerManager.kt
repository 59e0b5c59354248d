/*
 * Keeps one app-wide floating player that holds at most one player controller at a time.
 * getInstance builds the singleton lazily from the application context, and init fetches the
 * WindowManager that show requires. show releases any current controller before it creates and
 * starts a new one for the given player type. dismiss releases the controller and clears it, so a
 * later show starts fresh.
 */
package com.alletia.flutter.overlay

import android.content.Context
import android.view.WindowManager
import com.alletia.flutter.player.controller.BasePlayerController

/**
 * 悬浮播放器管理器：
 * - 根据播放器类型创建播放器 Controller 并启动播放；
 * - 关闭时释放当前的 Controller。
 */
class FloatingPlayerManager private constructor(context: Context) {

    /**
     * Keeps the application context so the singleton does not hold an Activity, and falls back to
     * the given context if applicationContext is null.
     */
    private val context: Context = context.applicationContext ?: context

    private var windowManager: WindowManager? = null
    private var playerController: BasePlayerController? = null

    init {
        if (windowManager == null) {
            windowManager = this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
    }

    fun dismiss() {
        playerController?.let {
            it.release()
        }
        playerController = null
    }

    /**
     * 显示 / 替换悬浮播放器。
     */
    fun show(url: String?, args: String?, playerType: Int, muted: Boolean, delayHideControlBar: Boolean?, snsVideoType: Map<Any, Any>?) {
        // show does nothing when the WindowManager could not be obtained.
        if (windowManager == null) return

        // 关闭旧的悬浮播放窗
        playerController?.release()

        playerController = BasePlayerController.create(context, playerType)
        // A null url or snsVideoType throws here, after the old controller is released and the new
        // one is created.
        playerController?.start(url!!, args, muted, delayHideControlBar, snsVideoType!!)
    }


    companion object {
        @Volatile
        private var instance: FloatingPlayerManager? = null

        fun getInstance(context: Context): FloatingPlayerManager {
            instance?.let {
                return it
            }
            // Double-checked locking: the fast path reads the volatile field, and the lock makes
            // sure only one instance is built.
            synchronized(FloatingPlayerManager::class.java) {
                if (instance == null) {
                    instance = FloatingPlayerManager(context.applicationContext)
                }
            }
            return instance!!
        }

    }
}
