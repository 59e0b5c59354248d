// Stand-in for the TavCut render SDK's entry point (com.tencent.tavcut): it creates sessions'
// parts, players, exporters and cover providers over the Light entity tree, and draws nothing.
// The SDK is licensed: init checks the licence file, and a licence can't be verified on this
// machine, so none is accepted and loadSo, which the licence gates, loads nothing.
package com.tencent.tavcut.core

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.tencent.tavcut.core.config.DynamicSoConfig
import com.tencent.tavcut.core.creator.IComponentCreator
import com.tencent.tavcut.core.render.CoverProvider
import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.render.builder.light.model.InputSource
import com.tencent.tavcut.core.render.builder.light.model.RenderModel
import com.tencent.tavcut.core.render.builder.light.model.pag.PagEffectData
import com.tencent.tavcut.core.render.builder.light.model.type.ClipType
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.tavcut.core.render.exporter.TavCutExporter
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.tavcut.core.render.player.TavCutPlayer
import java.io.File
import java.util.UUID
import okio.ByteString
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Component
import org.light.lightAssetKit.components.Rect
import org.light.lightAssetKit.components.ScreenTransform
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.components.TimeRange

object TavCut {
    private const val TAG = "TavCut"

    @JvmField val componentCreator: IComponentCreator = object : IComponentCreator {}
    @JvmField val entityCreator = EntityCreator()
    @JvmField val inputSourceCreator = InputSourceCreator()
    @JvmField val clipSourceCreator = ClipSourceCreator()

    fun getComponentCreator() = componentCreator
    fun getEntityCreator() = entityCreator
    fun getInputSourceCreator() = inputSourceCreator
    fun getClipSourceCreator() = clipSourceCreator

    fun init(context: Context, licencePath: String, appId: String, appEntry: String) {
        Log.e(TAG, "Licence $licencePath for $appId ($appEntry) can't be verified: not licensed.")
    }

    fun installLightAssets(path: String) {
        Log.d(TAG, "Light assets at $path")
    }

    fun loadSo(configs: List<DynamicSoConfig>): Boolean {
        Log.e(TAG, "Not licensed: ${configs.map { it.soName }} not loaded.")
        return false
    }

    fun loadOrCreateTemplate(templatePaths: List<String>): RenderModel = RenderModel()

    fun createPlayer(container: FrameLayout?): IPlayer = TavCutPlayer()

    fun createExporter(renderModel: RenderModel): IExporter = TavCutExporter(renderModel)

    fun createCoverProvider(renderModel: RenderModel, size: Size, templateDir: String) = CoverProvider(size)

    /** No PAG content is read: an existing file is a composition with no size or layers. */
    fun parsePAGFile(path: String): PagEffectData? =
        if (File(path).isFile) PagEffectData(path, 0, 0, 0L, timeStretchMode = 0) else null
}

class EntityCreator {
    /** Every entity is placed on screen: one gets a screen transform when its components hold none. */
    fun createEntity(name: String, components: List<Component>): Entity =
        Entity(name, if (components.any { it is ScreenTransform }) components else components + ScreenTransform())
}

class InputSourceCreator {
    fun createPagAsset(path: String, key: String = newKey()) = InputSource(key, path, "pag")
    fun createImageData(key: String, path: String) = InputSource(key, path, "image")
    fun createAudioClipData(path: String, timeRange: TimeRange) = InputSource(newKey(), path, "audio", timeRange)
    fun createVideoClipData(key: String, path: String, timeRange: TimeRange, rect: Rect) = InputSource(key, path, "video", timeRange)
    fun createShaderData(path: String) = InputSource(newKey(), path, "shader")
    fun createJsData(path: String) = InputSource(newKey(), path, "js")
    fun createLutFilterData(path: String) = InputSource(newKey(), path, "lut")
}

class ClipSourceCreator {
    fun createVideoClipSource(path: String, timeRange: TimeRange) = clip(ClipType.VIDEO, timeRange).copy(path = path)
    fun createPhotoClipSource(path: String, timeRange: TimeRange) = clip(ClipType.PHOTO, timeRange).copy(path = path)
    fun createPhotoClipSource(sourceId: String, bytes: ByteArray, timeRange: TimeRange) =
        clip(ClipType.PHOTO, timeRange).copy(sourceId = sourceId, byteArray = ByteString.of(*bytes))

    private fun clip(type: ClipType, range: TimeRange) = ClipSource(
        sourceId = newKey(), type = type, duration = range.durationUs, startOffset = range.startUs, srcStart = range.startUs
    )
}

private fun newKey() = UUID.randomUUID().toString()
