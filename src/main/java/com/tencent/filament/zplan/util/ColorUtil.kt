package com.tencent.filament.zplan.util

import com.tencent.filament.zplan.avatar.model.Float4

object ColorUtil {
    /** A colour stored as 0xRRGGBBAA, as four 0..1 channels. */
    fun long2rgba(color: Long): Float4 {
        fun channel(shift: Int) = ((color shr shift) and 0xFF) / 255f
        return Float4(channel(24), channel(16), channel(8), channel(0))
    }
}
