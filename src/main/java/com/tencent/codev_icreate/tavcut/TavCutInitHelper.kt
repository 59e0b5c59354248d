/*
 * Starts the rendering kit and registers its licence, then reports the outcome through callbacks
 * rather than through the return value.
 */
package com.tencent.codev_icreate.tavcut

import android.content.Context
import com.tencent.codev_icreate.view.dialog.AicLoadingDialog
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render_register.ICreateRegister
import com.tencent.icreate.render_register.entity.Licence
import com.tencent.icreate.render_register.lightsdk.LightRegConfig

object TavCutInitHelper {

    private const val LIGHT_APPID = "YOUR_LIGHT_APP_ID"
    private const val LIGHT_LICENCE_FILE = "license.codev.lic"
    private const val LIGHT_APP_ENTRY = "highlight"

    fun initTavCut(
        context: Context,
        onSuccess: () -> Unit,
        onFail: (msg: String) -> Unit
    ): Boolean {
        // The kit is initialised before registration, which uses the same context and the licence
        // built below.
        ICreateKit.init(context)

        val lightConfig = LightRegConfig.Builder(context)
            .setLicence(Licence(LIGHT_LICENCE_FILE, LIGHT_APPID, LIGHT_APP_ENTRY))
            .setShowPanel(true, AicLoadingDialog(context))
            .build()

        // The first callback receives a check error and the second a load flag. A false load flag
        // goes to onFail with a fixed message.
        ICreateRegister.register(
            context,
            lightConfig,
            {
                onFail("light sdk check on failure, e:${it}")
            },
            {
                if (it) {
                    onSuccess()
                } else {
                    onFail("light sdk load failed.")
                }
            })
        // Returns true whatever happens, so callers learn the result only from onSuccess or
        // onFail.
        return true
    }
}
