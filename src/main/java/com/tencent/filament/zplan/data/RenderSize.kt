/*
 * An immutable pair of width and height, compared by value.
 */
package com.tencent.filament.zplan.data

data class RenderSize(val width: Int, val height: Int)
