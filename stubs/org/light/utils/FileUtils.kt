// Stand-in for the Light engine's file helper (org.light.utils.FileUtils): reads an asset.
package org.light.utils

import android.content.Context

object FileUtils {
    fun loadAssetsByteArray(context: Context, name: String): ByteArray = context.assets.open(name).use { it.readBytes() }
}
