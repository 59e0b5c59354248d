/*
 * Builds exporters and cover images from a cut session. createExporter puts the session's render
 * model into export mode, rebuilds the asset JSON from an entity-tree LightAssetDataContext and
 * hands a copy of the model to TavCut. The callback variant first binds a new player to the
 * session, which must be an LAKCutSession. It then initialises sources and renders the template
 * data, and only after that creates the exporter. exportCover renders one frame on an IO coroutine
 * and delivers the bitmap on the main thread.
 */
package com.tencent.icreate.render.resolver

import android.graphics.Bitmap
import android.util.Log
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.TemplateRender
import com.tencent.icreate.render.model.RenderData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.tavcut.core.session.LAKCutSession
import com.tencent.videocut.utils.thread.ThreadUtils
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.light.lightAssetKit.LightAssetDataContext
import org.light.lightAssetKit.LightAssetDataType
import org.light.lightAssetKit.LightAssetUtils
import org.light.lightAssetKit.components.Size

/**
 * 导出渲染解析器
 */
class ExportResolver(val iCutSession: ICutSession) {

    /**
     * 创建导出的Exporter
     */
    fun createExporter(): IExporter? {
        val renderModel = iCutSession.getRenderModel()
        // exportMode is set on the session's own model before it is copied, so the live model is
        // also left in export mode after this call.
        renderModel?.exportMode = true
        val lakLightContext = LightAssetDataContext.make(iCutSession.getLightAsset(), LightAssetDataType.EntityTree)
        if (lakLightContext == null) {
            Log.e("TemplateRender", "Error export lakLightContext is null.")
            return null
        }
        // The copy keeps every other field of the render model and replaces only the asset JSON
        // with the one exported from the entity-tree context.
        val exportRenderModel = renderModel?.copy(
            assetJsonString = LightAssetUtils.getAssetJsonString(
                lakLightContext.exportLightAsset()
            )
        )
        return TavCut.createExporter(exportRenderModel!!)
    }

    /**
     * 导出封面
     */
    fun exportCover(
        outPutPath: String = "",
        iCutSession: ICutSession,
        renderSize: Size,
        atTimeMs: Long = 10,
        saveFile: Boolean = false,
        quality: Int = 100,
        callback: ((Bitmap) -> Unit)? = null
    ) {
        // Runs on the IO dispatcher in a new scope that is not kept. A missing render model ends
        // the work with no callback.
        CoroutineScope(Dispatchers.IO).launch {
            val renderModel = iCutSession.getRenderModel()
            if (renderModel == null) {
                return@launch
            }
            val size = Size(renderSize.width, renderSize.height)
            // 生成封面图
            val coverProvider = TavCut.createCoverProvider(
                renderModel,
                size,
                ICreateKit.templateResDir
            )
            // One frame is taken at atTimeMs, 10 ms by default, and the provider is released at
            // once. A null bitmap skips both saving and the callback.
            val coverBitmap = coverProvider.getCoverAtTime(atTimeMs)
            coverProvider.release()
            coverBitmap?.let {
                if (saveFile) {
                    FileOutputStream(outPutPath).use { out ->
                        it.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    }
                }
                // With a callback, the bitmap passes to the caller on the main thread. Without
                // one, it is recycled here after the optional JPEG save at the given quality.
                if (callback != null) {
                    ThreadUtils.runInMainThread {
                        callback.invoke(it)
                    }
                } else {
                    if (!it.isRecycled) {
                        it.recycle()
                    }
                }
            }
        }
    }

    /**
     * 创建渲染Exporter
     */
    fun createExporter(data: RenderData?, templateRender: TemplateRender, onReady: (IExporter?) -> Unit) {
        (iCutSession as LAKCutSession).bindPlayer(TavCut.createPlayer(null))
        iCutSession.onInitSource()
        // The exporter is created only in the render completion callback, so it reflects the data
        // just rendered. onReady receives null if the light asset context cannot be made.
        templateRender.render(data) {
            onReady.invoke(createExporter())
        }
    }

}
