/*
 * Prepares Flutter engine resources before launch: each load first sets the Flutter loader's
 * VM-leak flag from a config key, then either answers the caller at once when built-in resources
 * are used or queues the callback and starts a remote asset load. Results come back through
 * AssetsLoadForwarder or a direct dispatchResult call. On success, the downloaded assets can
 * redirect the Flutter loader to separate asset and snapshot paths. Every queued callback then
 * receives the result, and the queue is emptied.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alletia.flutter.ids.ConchConfig
import com.alletia.cyriren.utils.config.PBConfigMgr
import io.flutter.FlutterInjector
import java.io.File

object EngineResourceManager {

    /**
     * 使用独立资源
     */
    private val useRemoteRes: Boolean = ConchConfig.USE_REMOTE_RES

    /**
     * Callbacks waiting for the current remote load; the same callback is queued once even if load
     * runs again before a result arrives.
     */
    private val pendingCallbacks = mutableListOf<ResLoadCallback>()

    /**
     * Turns loader events into dispatchResult calls; progress is dropped and failures pass only
     * the code, with null message and assets.
     */
    class AssetsLoadForwarder : AssetsLoadListener, AssetsLoadCallback {
        override fun onProgress(current: Int, total: Int) {}
        override fun onSuccess(assets: AssetsInfo) {
            dispatchResult(0, null, assets)
        }

        override fun onFailed(code: Int, msg: String) {
            dispatchResult(code, null, null)
        }

    }

    /**
     *
     * 如果context非activity.context，会打开一个新的窗口显示loading状态
     */
    fun load(
        context: Context,
        callback: ResLoadCallback,
        preDownload : Boolean?
    ) {
        try {
            val acInst = PBConfigMgr.getInstance()
            // Defaults to true when the key is absent.
            if(acInst.getBoolean("a_dartLeakVm", true)){
                FlutterInjector.instance().flutterLoader().setLeakVM(true)
            }else {
                FlutterInjector.instance().flutterLoader().setLeakVM(false)
                Log.d("EngineResMgr", "a_dartLeakVm leakVm: false")
            }
        }catch (th:Throwable){
            Log.e("EngineResMgr", "set leakVm failed", th)
        }
        // The built-in path queues nothing; the callback gets code 0 and null assets
        // synchronously.
        if(useRemoteRes){
            // 常规打开模式，弹出loading框
            if(!pendingCallbacks.contains(callback)){
                pendingCallbacks.add(callback)
            }
            // Only an explicit true downloads in the background; null or false opens
            // LoadingActivity instead.
            if(preDownload == true){
                AssetsLoader.instance.assembleAssets(context, AssetsLoadForwarder(), preDownload == true)
            }else {
                val intent = Intent(context, LoadingActivity::class.java)
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        }else{
            // 使用内置资源，不做处理
            callback.onResult(0,null,null)
        }
    }

    /**
     * 是否使用远程的资源来打开
     */
    fun isRemoteRes() : Boolean{
        return useRemoteRes
    }

    /**
     * Paths are applied only for code 0 with non-null assets; any other result just reaches the
     * callbacks.
     */
    fun dispatchResult(code: Int, msg: String?, assets: AssetsInfo?){
        if(code == 0 && assets != null){
            val extObj = assets.extObj
            // With separateAssets 1 and localAssetsPath "/d", the loader uses "/d/flutter_assets"
            // if it exists; otherwise the default stays and only an error is logged.
            if(extObj?.separateAssets == 1){
                val assetsPath = assets.localAssetsPath + "/flutter_assets"
                if(File(assetsPath).exists()) {
                    FlutterInjector.instance().flutterLoader().setCustomAssetsPath(assetsPath)
                    Log.d("EngineResMgr", "use custom assets")
                }else {
                    Log.e("EngineResMgr", "error:assets not exist")
                }
            }
            if(assets.extObj?.separateSo == 1){
                val vmSnapshotPath = assets.localAssetsPath + "/VmSnapshotData.dat"
                val vmfile = File(vmSnapshotPath)
                val isolateSnapshotPath = assets.localAssetsPath + "/IsolateSnapshotData.dat"
                val iVmfile = File(isolateSnapshotPath)
                // Both snapshot files must exist, or neither path is set.
                if(vmfile.exists() && iVmfile.exists()) {
                    FlutterInjector.instance().flutterLoader().setVmSnapshotPath(vmSnapshotPath)
                    FlutterInjector.instance().flutterLoader().setIsolateSnapshotPath(isolateSnapshotPath)
                    Log.d("EngineResMgr", "use custom rodata")
                }else {
                    Log.e("EngineResMgr", "error:rodata not exist")
                }
            }
            // Replaces the leak flag set from config in load; a null extObj gives false.
            FlutterInjector.instance().flutterLoader().setLeakVM(
                assets.extObj?.run { dartVmLeakSwitch == 1 } ?: false
            )
        }
        pendingCallbacks.forEach {
            it.onResult(code, msg, assets)
        }
        // Clearing after delivery means each callback is answered once per dispatch.
        pendingCallbacks.clear()
    }
}
