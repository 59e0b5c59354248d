/*
 * A layer mark: microsecond start and duration with an optional description.
 */
package com.tencent.tavcut.core.render.builder.light.model.pag

data class LayerMarkData(val startTimeUs: Long,
                         val durationUs: Long,
                         val desc: String? = null)
