/*
 * Hosts playback in a container with rounded corners, either through an engine player given to
 * bindPlayer, which renders into fl_player_container, or through ICreateVideoView after
 * playWithoutRender. The withoutRender flag picks which one changePlayStatus and isPlaying use.
 * Clicks on the view go to the listener set with setOnPreviewOnClickListener, and onDestroy
 * releases both players.
 */
package com.tencent.codev_icreate.view

import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.tencent.codev_icreate.R
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.videocut.utils.DensityUtils
import com.tencent.videocut.utils.thread.ThreadUtils

class PlayControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private val itemView: View = LayoutInflater.from(context).inflate(R.layout.aic_player_view, this)
    private val flContent: FrameLayout = itemView.findViewById<FrameLayout>(R.id.fl_player_container)
    private var player: IPlayer? = null
    private var withoutRender = false
    private var clickListener: OnPlayContentClickListener? = null
    private val videoView: ICreateVideoView = itemView.findViewById<ICreateVideoView>(R.id.video_view)
    private val videoViewMask: View = itemView.findViewById<View>(R.id.video_view_mask)

    init {
        // The outline provider is set in a post because the property is declared after this init
        // block and is not yet set while it runs.
        itemView.post {
            itemView.outlineProvider = outlineProvider
            itemView.clipToOutline = true
        }
        initListener()
    }

    private val outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            // The corner radius is 15 dp, over the view's own width and height.
            outline.setRoundRect(
                Rect(
                    0,
                    0,
                    view.width,
                    view.height
                ),
                DensityUtils.dp2px(15f).toFloat()
            )
        }
    }

    private fun initListener() {
        setOnClickListener {
            clickListener?.onClick()
        }
    }

    fun bindPlayer(iPlayer: IPlayer) {
        player = iPlayer
    }

    fun changePlayStatus(isPlay: Boolean) {
        // Once playWithoutRender has set withoutRender, the bound player is no longer started or
        // paused here.
        if (withoutRender) {
            videoView.changePlayStatus(isPlay)
            return
        }
        if (isPlay) {
            player?.play()
        } else {
            player?.pause()
        }
    }

    fun isPlaying(): Boolean {
        if (withoutRender) {
            return videoView.isPlaying
        }
        // With no bound player this returns false.
        return player?.isPlaying() ?: false
    }

    fun getPlayerContainer(): FrameLayout = flContent

    interface OnPlayContentClickListener {

        fun onClick()
    }

    fun onDestroy() {
        player?.release()
        // Releases the bound player and stops the video view's progress timer.
        videoView.onDestroy()
    }

    fun playWithoutRender(path: String, playListener: IPlayer.PlayerListener) {
        // The engine container is hidden and the video view is shown under a mask, which is hidden
        // 100 ms after playback starts.
        flContent.visibility = View.GONE
        videoView.visibility = View.VISIBLE
        videoViewMask.visibility = View.VISIBLE
        withoutRender = true
        videoView.play(path, playListener)
        ThreadUtils.postDelayed({
            videoViewMask.visibility = View.GONE
        }, 100)
    }

    fun setOnPreviewOnClickListener(listener: OnPlayContentClickListener) {
        clickListener = listener
    }
}
