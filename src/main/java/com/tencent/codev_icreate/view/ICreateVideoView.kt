/*
 * Plays a video file in a loop in a VideoView and reports to an IPlayer.PlayerListener: status
 * changes through changePlayStatus and playback position once a second. play must come first, as
 * it sets the listener and starts the timer; onDestroy cancels that timer.
 */
package com.tencent.codev_icreate.view

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView
import com.tencent.codev_icreate.utils.Logger
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.thread.ThreadUtils
import java.util.Timer
import java.util.TimerTask

class ICreateVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    VideoView(context, attrs, defStyleAttr) {

    private var progressTimer: Timer? = null
    private var playListener: IPlayer.PlayerListener? = null
    /**
     * Created once with a null argument and used only as the player argument of onStatusChanged.
     */
    private var fakePlayer: IPlayer = TavCut.createPlayer(null)

    fun changePlayStatus(isPlay: Boolean) {
        // The listener is told of the new status before start or pause is called.
        if (isPlay) {
            playListener?.onStatusChanged(IPlayer.PlayerStatus.PLAYING, fakePlayer)
            start()
        } else {
            playListener?.onStatusChanged(IPlayer.PlayerStatus.PAUSED, fakePlayer)
            pause()
        }
    }

    fun play(path: String, playListener: IPlayer.PlayerListener) {
        this.playListener = playListener
        // Cancelling the old timer keeps calls to play from stacking up progress reports.
        progressTimer?.cancel()
        progressTimer = Timer()
        setVideoPath(path)
        // Restarting on completion makes the video loop.
        setOnCompletionListener {
            start()
        }
        setOnPreparedListener {
            ThreadUtils.runInBackground {
                val progressTimerTask = object : TimerTask() {
                    override fun run() {
                        playListener.onPositionChanged(
                            TimeUtils.msToUs(currentPosition.toLong()),
                            TimeUtils.msToUs(duration.toLong())
                        )
                    }
                }
                // The task runs on the Timer's thread, once at once and then every 1000 ms, giving
                // position and duration converted with TimeUtils.msToUs.
                progressTimer?.schedule(progressTimerTask, 0, 1000)
            }
        }
        setOnErrorListener { _, what, extra ->
            Logger.e("play video error, what:${what} extra:${extra}")
            // Returning true tells VideoView the error is handled, so it shows no default error
            // dialog.
            true
        }
        start()
    }

    fun onDestroy() {
        progressTimer?.cancel()
    }
}
