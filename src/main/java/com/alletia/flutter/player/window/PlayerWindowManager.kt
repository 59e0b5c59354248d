/*
 * Keeps one process-wide holder for the current picture-in-picture player. getInstance lazily
 * builds it from the application context. play swaps any existing player for a new controller from
 * PipPlayerController.createController and asks it to show the video. releasePlayer removes the
 * player and forgets it.
 */
package com.alletia.flutter.player.window

import android.content.Context
import android.view.WindowManager
import com.alletia.flutter.overlay.PipPlayerController

class PlayerWindowManager private constructor(appContext: Context) {

    /**
     * Holding the application context keeps this singleton from holding on to an activity.
     */
    private val context: Context = appContext.applicationContext ?: appContext
    private var windowManager: WindowManager? = null
    private var player: PipPlayerController? = null

    companion object {

        @Volatile
        private var instance: PlayerWindowManager? = null

        /**
         * This uses double-checked locking: the volatile read returns at once after the first
         * build, and the synchronized block lets only one instance be created when calls race.
         */
        fun getInstance(context: Context): PlayerWindowManager {
            instance?.let {
                return it
            }
            synchronized(PlayerWindowManager::class.java) {
                if (instance == null) {
                    instance = PlayerWindowManager(context.applicationContext)
                }
            }
            return instance!!
        }
    }

    init {
        if (windowManager == null) {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
    }

    fun releasePlayer() {
        player?.let {
            it.removePipVideo()
            player = null
        }
    }

    fun play(
        videoUrl: String?, videoType: String?, egoUid: Int, ccEnable: Boolean, translateEnable: Boolean?, positionArgs: Map<*, *>?
    ) {
        if (windowManager == null) {
            return
        }

        // The previous player is removed first, so two windows are never up at once.
        player?.removePipVideo()
        player = PipPlayerController.createController(context, egoUid)
        // videoUrl and positionArgs are forced non-null, so a null for either one throws.
        player?.showPipPlayVideo(videoUrl!!, videoType, ccEnable, translateEnable, positionArgs!!)
    }
}
