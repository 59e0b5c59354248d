/*
 * Starts event reporting, then initialises TavCut with a licence file kept in the app's files
 * directory, copying that file from assets when it is absent.
 */
package com.tencent.icreate.render_register.lightsdk

import android.content.Context
import android.util.Log
import com.tencent.beacon.event.open.BeaconConfig
import com.tencent.beacon.event.open.BeaconReport
import com.tencent.tavcut.core.TavCut
import com.tencent.videocut.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object TavCutInitHelper {
    private const val TAG = "ICreateTavCut"
    /**
     * Any exception from reporting setup is logged and swallowed, so TavCut initialisation still
     * goes ahead.
     */
    private fun initReport(context: Context) {
        try {
            val beaconConfig = BeaconConfig.builder().build()
            BeaconReport.getInstance().setChannelID("10000000")
            BeaconReport.getInstance().start(context, "YOUR_BEACON_APP_KEY", beaconConfig)
        } catch (ex: Exception) {
            Log.e(TAG, "Init data report error,e:$ex.")
        }
    }
    fun initTavCut(
        context: Context,
        lightLicenceFile: String,
        lightAppId: String,
        lightAppEntry: String
    ) {
        initReport(context)
        val destLicenceFile = context.filesDir.path + File.separator + lightLicenceFile
        // Records whether init already ran synchronously, so the background block does not call
        // TavCut.init a second time when the file was present.
        var hasInitLicence = false
        if (FileUtils.exist(destLicenceFile)) {
            TavCut.init(context, destLicenceFile, lightAppId, lightAppEntry)
            hasInitLicence = true
        }
        // Copy the licence from assets on an IO thread if needed, then init once
        GlobalScope.launch(Dispatchers.IO) {
            // When the file is missing, it is copied from assets under the same name. Init then
            // runs on the IO thread, so TavCut may not be initialised yet when initTavCut returns.
            if (FileUtils.exist(destLicenceFile) || FileUtils.copyAssetFile(context, lightLicenceFile, destLicenceFile)) {
                if (!hasInitLicence) {
                    TavCut.init(context, destLicenceFile, lightAppId, lightAppEntry)
                }
            } else {
                Log.e(TAG, "Copy lightsdk licence error.")
            }
        }
    }
}
