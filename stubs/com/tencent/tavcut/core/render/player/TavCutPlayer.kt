// Stand-in for the TavCut render SDK's player: it keeps the entity tree that its session hands it
// on each flush and reports the source, its status and its position to its listeners; it draws
// nothing, and its position moves only when the session seeks.
package com.tencent.tavcut.core.render.player

import org.light.lightAssetKit.Entity

class TavCutPlayer : IPlayer {
    private val listeners = mutableListOf<IPlayer.PlayerListener>()
    private var playing = false
    private var loopPlay = false
    private var autoPlay = false
    private var bgColor = 0
    var entities: List<Entity> = emptyList()
        private set
    var durationUs = 0L
        private set
    var positionUs = 0L
        private set

    fun setSource(entities: List<Entity>, durationUs: Long) {
        this.entities = entities
        this.durationUs = durationUs
        listeners.toList().forEach {
            it.onPlayerSourceReady(this)
            it.onPositionChanged(positionUs, durationUs)
        }
        if (autoPlay) {
            play()
        }
    }

    fun seek(timeUs: Long) {
        positionUs = timeUs
        listeners.toList().forEach { it.onPositionChanged(positionUs, durationUs) }
    }

    override fun play() = changeStatus(true)

    override fun pause() = changeStatus(false)

    private fun changeStatus(play: Boolean) {
        playing = play
        val status = if (play) IPlayer.PlayerStatus.PLAYING else IPlayer.PlayerStatus.PAUSED
        listeners.toList().forEach { it.onStatusChanged(status, this) }
    }

    override fun isPlaying() = playing

    override fun release() {
        playing = false
        listeners.clear()
        entities = emptyList()
    }

    override fun getLoopPlay() = loopPlay

    override fun setLoopPlay(loopPlay: Boolean) {
        this.loopPlay = loopPlay
    }

    override fun getAutoPlay() = autoPlay

    override fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    override fun getBgColor() = bgColor

    override fun setBgColor(bgColor: Int) {
        this.bgColor = bgColor
    }

    override fun addPlayerListener(listener: IPlayer.PlayerListener) {
        listeners += listener
    }
}
