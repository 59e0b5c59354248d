package com.alletia.cyriren.appwidget.util

import android.graphics.Bitmap

object BitmapHelper {
    /** A size x size copy of bitmap, e.g. an avatar scaled to its row's head size. */
    fun resize(bitmap: Bitmap, size: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
}
