// Stand-in for the TavCut render SDK's cover provider: the renderer draws nothing, so a cover is a
// blank frame of the render size.
package com.tencent.tavcut.core.render

import android.graphics.Bitmap
import org.light.lightAssetKit.components.Size

class CoverProvider(private val size: Size) {
    fun getCoverAtTime(timeMs: Long): Bitmap? =
        if (size.width > 0 && size.height > 0) Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888) else null

    fun release() {}
}
