/*
 * Creates a TavCut player in the given container and sets it to start by itself, repeat playback,
 * and paint a black background behind the video.
 */
package com.tencent.codev_icreate.view

import android.graphics.Color
import android.widget.FrameLayout
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.player.IPlayer

object PlayerWrapper {

    fun createPlayer(container: FrameLayout?): IPlayer {
        val player = TavCut.createPlayer(container)
        with(player) {
            loopPlay = true
            autoPlay = true
            bgColor = Color.parseColor("#000000")
        }
        return player
    }
}
