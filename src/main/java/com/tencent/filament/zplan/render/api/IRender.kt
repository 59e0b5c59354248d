/*
 * Common render contract that supplies a View, takes a render listener and receives lifecycle
 * callbacks from resume through destroy; by default it reports no business scene.
 */
package com.tencent.filament.zplan.render.api

import android.content.Context
import android.view.View
import com.tencent.filament.zplan.business.api.IBusinessScene
import com.tencent.filament.zplan.listener.IFilamentRenderListener

interface IRender {
    fun getView(context: Context, isTransparent: Boolean? = false): View

    fun setFilamentRenderListener(listener: IFilamentRenderListener?)

    fun onResume()
    fun onPause()
    fun onFinish()
    fun onDestroy()
    fun getScene(): IBusinessScene? {
        return null
    }
}
