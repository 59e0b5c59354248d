/*
 * Formats the low 24 bits of a color as "#RRGGBBFF" with fixed opaque alpha, so 0x80123456 becomes
 * "#123456FF".
 */
package com.tencent.icreate.render.ext

import com.tencent.videocut.utils.ColorUtils

fun ColorUtils.parseColorTo32Str(color: Int): String {
    return String.format(
    "#%06XFF",
    color and 0xffffff
    )
}
