/*
 * Decides whether the Flutter engine runs on bundled or downloaded resources and relays the
 * outcome to waiting callers. loadResources first sets the loader's leak-VM switch from config. It
 * then either answers at once when remote resources are off, or queues the callback and starts
 * assembly: in the background when flag is true, through LoadingActivity otherwise.
 * notifyLoadResult points the Flutter loader at the downloaded assets and snapshot files, then
 * calls and clears every queued callback.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alletia.flutter.im.Flags
import com.alletia.cyriren.utils.config.PBConfigMgr
import io.flutter.FlutterInjector
import java.io.File

internal object EngineResMgr {
    /**
     * Pending callbacks; a callback already present is not added again, and the list is emptied
     * after each notify, so each queued callback hears one result.
     */
    private val resCallbacks = ArrayList<ResLoadCallback>()
    private val useRemoteRes: Boolean = Flags.USE_REMOTE_RES
    val isUseRemoteRes: Boolean
        get() = useRemoteRes

    fun loadResources(context: Context, resLoadCallback: ResLoadCallback, flag: Boolean?) {
        try {
            if (PBConfigMgr.getInstance().optBool("a_dartLeakVm",true)) {
                FlutterInjector.instance().flutterLoader().setLeakVM(true)
            } else {
                FlutterInjector.instance().flutterLoader().setLeakVM(false)
                Log.d("EngineResMgr","a_dartLeakVm leakVm: false")
            }
        } catch (e: Throwable) {
            Log.e("EngineResMgr","set leakVm failed",e)
        }

        // With remote resources off nothing is queued and the caller gets code 0 with null info.
        if(!useRemoteRes) {
            resLoadCallback.onResult(0,null,null)
            return
        }
        if (!resCallbacks.contains(resLoadCallback)) {
            resCallbacks.add(resLoadCallback)
        }
        // Only true starts background assembly; null or false opens LoadingActivity.
        if (flag == true) {
            AssetsLoader.instance.assembleAssets(context, DefaultAssetsLoadCallback(), flag == true)
            return
        }
        val intent = Intent(context, LoadingActivity::class.java)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun notifyLoadResult(code: Int, msg: String?, info: AssetsInfo?) {
        if (code == 0 && info != null) {
            if (info.extObj?.separateAssets == 1) {
                val assets = "${info.localAssetsPath}/flutter_assets"
                if (File(assets).exists()) {
                    FlutterInjector.instance().flutterLoader().setCustomAssetsPath(assets)
                    Log.d("EngineResMgr","use custom assets")
                } else {
                    Log.e("EngineResMgr","error:assets not exist")
                }
            }
            // Both snapshot files must exist; if either is missing, neither path is set on the
            // loader.
            if (info.extObj?.separateSo == 1) {
                val vm = "${info.localAssetsPath}/VmSnapshotData.dat"
                val vmDataFile = File(vm)
                val ia = "${info.localAssetsPath}/IsolateSnapshotData.dat"
                val iaDataFile = File(ia)
                if (vmDataFile.exists() && iaDataFile.exists()) {
                    FlutterInjector.instance().flutterLoader().setVmSnapshotPath(vm)
                    FlutterInjector.instance().flutterLoader().setIsolateSnapshotPath(ia)
                    Log.d("EngineResMgr","use custom rodata")
                } else {
                    Log.e("EngineResMgr","error:rodata not exist")
                }

            }

            val leakVm = info.extObj?.dartVmLeakSwitch == 1
            // 自定义资源包时，dartVmLeak使用资源包配置
            FlutterInjector.instance().flutterLoader().setLeakVM(leakVm)
        }

        // Runs for failures too, so callers also receive non-zero codes with null info.
        for (callback in resCallbacks) {
            callback.onResult(code, msg, info)
        }
        resCallbacks.clear()
    }

    /**
     * Used for background assembly: progress is ignored, and a failure passes only its code, with
     * null message and info.
     */
    class DefaultAssetsLoadCallback : AssetsLoadCallback {

        override fun onProgress(progress: Int, total: Int) {

        }

        override fun onSuccess(assets: AssetsInfo) {
            notifyLoadResult(0,null, assets)
        }

        override fun onFailed(code: Int, msg: String) {
            notifyLoadResult(code,null, null)
        }
    }
}
