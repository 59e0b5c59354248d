/*
 * Host services that a square map object relies on: threads, coroutines, the viewer, event
 * dispatch and frame syncing.
 */
package com.tencent.filament.zplan.scene.square

import android.content.Context
import com.tencent.filament.zplan.app.impl.FilamentThreadHandler
import com.tencent.filament.zplan.engine.FilamentViewerV2305
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import kotlinx.coroutines.CoroutineScope

interface ISquareMapObjectParent {
    val filamentThread: FilamentThreadHandler
    val coroutineScope: CoroutineScope
    val mapHelper: SquareMapSceneHelper
    val viewerV2: FilamentViewerV2305
    /**
     * Nullable, so callers must handle the case where it is absent.
     */
    val currentViewportInfo: ViewportInfo?
    val viewContext: Context?
    val urlTemplate: FilamentUrlTemplate
    /**
     * Takes any SquareMapEvent subclass, such as AddObjectEvent or BootMapEvent.
     */
    fun dispatchEvent(event: SquareMapEvent)
    fun syncFrame(): Long
}
