// Stand-in for the native JS scene runner (a renderer with a JS engine, not rebuilt here): it runs
// no script and draws nothing. It starts an entry that is there in the bundle folder (else it
// sends onFilamentRenderFail), keeps the events dispatched to it, and once it has a surface and a
// started entry, the first "__vSync" sends onFirstFrameRenderEnd to the listeners.
package com.tencent.filament.zplan.engine

import android.view.Surface
import com.tencent.filament.zplan.FilamentConstant
import com.tencent.filament.zplan.listener.IJsEventListener
import java.io.File
import org.json.JSONObject

class FilamentNativeJsApp {
    val dispatched = mutableListOf<Pair<String, String?>>()
    private val listeners = mutableMapOf<String, MutableList<IJsEventListener>>()
    private var bundleFolder = ""
    private var entry: String? = null
    private var surface: Surface? = null
    private var firstFrame = false

    fun createApp(bundleUrl: String, bundleFolder: String) {
        this.bundleFolder = bundleFolder
    }

    fun startWithEntry(entry: String) {
        if (File(bundleFolder, entry).isFile) {
            this.entry = entry
        } else {
            send(FilamentConstant.FILAMENT_NATIVE_EVENT_RENDER_FAIL, JSONObject().put("entry", entry).toString())
        }
    }

    fun attach(surface: Surface) {
        this.surface = surface
    }

    fun dispatch(event: String, data: String?) {
        if (event != "__vSync") {
            dispatched += event to data
        } else if (!firstFrame && entry != null && surface != null) {
            firstFrame = true
            send(FilamentConstant.FILAMENT_NATIVE_EVENT_FIRST_RENDER, JSONObject().put("entry", entry).toString())
        }
    }

    fun addEventListener(type: String, listener: IJsEventListener) {
        listeners.getOrPut(type) { mutableListOf() } += listener
    }

    fun removeEventListener(type: String, listener: IJsEventListener) {
        listeners[type]?.remove(listener)
    }

    fun removeEventListener(type: String) {
        listeners.remove(type)
    }

    fun destroy() {
        listeners.clear()
        surface = null
    }

    private fun send(type: String, data: String) {
        listeners[type]?.toList()?.forEach { it.onEvent(type, data) }
    }
}
