// Stand-in for the TavCut render SDK's session over the Light asset kit: it keeps the render model
// and the entity tree (clip effects, transitions, effects, video-source entities, background
// music), and on each flush hands the tree to the bound player, then tells its listener on the main
// thread that the render chain is ready. A new render model starts a new tree. Nothing is drawn.
package com.tencent.tavcut.core.session

import android.os.Handler
import android.os.Looper
import com.tencent.tavcut.core.operator.ClipSourceOperator
import com.tencent.tavcut.core.render.builder.light.model.InputSource
import com.tencent.tavcut.core.render.builder.light.model.Painting
import com.tencent.tavcut.core.render.builder.light.model.RenderModel
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.tavcut.core.render.player.TavCutPlayer
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.LightAsset
import org.light.lightAssetKit.components.AudioSource
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.enums.AudioSourceType

interface ICutStatusCallback {
    fun onRenderChainReady()
    fun onLightEntityReload(entity: Entity?)
}

class LAKCutSession : ICutSession {
    private var renderModel: RenderModel? = null
    private val clipSourceOperator = ClipSourceOperator { renderModel }
    private var player: TavCutPlayer? = null
    private var statusCallback: ICutStatusCallback? = null
    var templateDir = ""
        private set
    var background = Triple(0, "", "")
        private set
    val inputSources = LinkedHashMap<String, InputSource>()
    val fonts = LinkedHashMap<String, String>()
    val clipEffects = mutableListOf<Entity>()
    val transitions = sortedMapOf<Int, Entity>()
    val effects = mutableListOf<Entity>()
    val videoSourceEntities = mutableListOf<Entity>()
    val bgms = mutableListOf<Entity>()

    override fun getRenderModel() = renderModel

    override fun setRenderModel(renderModel: RenderModel?) {
        this.renderModel = renderModel
        clearTree()
    }

    override fun setTemplateDir(templateDir: String) {
        this.templateDir = templateDir
    }

    override fun setMediasTotalDurationLimitationFlag(limit: Boolean) {}

    override fun getClipSourceOperator() = clipSourceOperator

    override fun getTotalDurationUs(): Long =
        renderModel?.clipsAssets?.fold(0L) { total, clip -> (total + clip.duration / (clip.speed ?: 1f)).toLong() } ?: 0L

    override fun updateRenderSize(size: Size) {
        renderModel?.painting = Painting(size)
    }

    override fun updateBackground(fillMode: Int, color: String, path: String) {
        background = Triple(fillMode, color, path)
    }

    override fun updateVolume(volume: Float, type: AudioSourceType) {
        bgms.flatMap { it.components }.filterIsInstance<AudioSource>().filter { it.audioSourceType == type }
            .forEach { it.volume = volume }
    }

    override fun registerFont(fontFamily: String, fontStyle: String, path: String) {
        fonts["$fontFamily/$fontStyle"] = path
    }

    override fun addInputSource(inputSource: InputSource) {
        inputSources[inputSource.key] = inputSource
    }

    override fun removeInputSource(key: String) {
        inputSources.remove(key)
    }

    override fun addEffect(entity: Entity) {
        effects += entity
    }

    override fun addBgm(entity: Entity) {
        bgms += entity
    }

    override fun addVideoSourceEntity(entity: Entity) {
        videoSourceEntities += entity
    }

    override fun addClipEffect(entity: Entity) {
        clipEffects += entity
    }

    override fun setTransition(entity: Entity, clipIndex: Int) {
        transitions[clipIndex] = entity
    }

    override fun removeEntity(entity: Entity) {
        listOf(clipEffects, effects, videoSourceEntities, bgms).forEach { it.remove(entity) }
        transitions.values.remove(entity)
    }

    override fun getLightAsset() = LightAsset(clipEffects + transitions.values + effects + videoSourceEntities + bgms)

    override fun onInitSource() {
        renderModel?.clipsAssets = emptyList()
        clearTree()
    }

    override fun bindPlayer(player: IPlayer) {
        this.player = player as TavCutPlayer
    }

    override fun unbindPlayer(player: IPlayer?) {
        if (this.player === player) {
            this.player = null
        }
    }

    override fun seek(timeUs: Long) {
        player?.seek(timeUs)
    }

    override fun flush() {
        player?.setSource(getLightAsset().entities, totalDurationUs)
        Handler(Looper.getMainLooper()).post { statusCallback?.onRenderChainReady() }
    }

    override fun flushWithoutDelay() = flush()

    override fun flushWithoutDelay(sync: Boolean) = flush()

    override fun setCutStatusListener(callback: ICutStatusCallback?) {
        statusCallback = callback
    }

    override fun release() {
        player = null
        statusCallback = null
        renderModel = null
        clearTree()
    }

    private fun clearTree() {
        inputSources.clear()
        listOf(clipEffects, effects, videoSourceEntities, bgms).forEach { it.clear() }
        transitions.clear()
    }

    companion object {
        fun createLAKCutSession() = LAKCutSession()
    }
}
