/*
 * Shows Flutter content full screen by applying immersive mode before the Flutter view is created
 * and again whenever the window regains focus, because the system bars can return after focus is
 * lost; a long toast appears on creation.
 */
package com.alletia.flutter.ids

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alletia.flutter.im.ImmersiveHelper
import io.flutter.embedding.android.FlutterActivity

class FullscreenActivity : FlutterActivity() {


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        ImmersiveHelper.enterImmersiveMode(this)
        super.onCreate(savedInstanceState)
        Toast.makeText(context, "FullScreen", Toast.LENGTH_LONG).show()

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ImmersiveHelper.enterImmersiveMode(this)
            Log.d(TAG, "onWindowFocusChanged")
        }
    }

    companion object {
        const val TAG = "FullscreenActivity"
    }
}
