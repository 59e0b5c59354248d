/*
 * Runs one-time setup of the Shadow plugin host in the current process: it gives WebView a
 * per-process data directory and switches Shadow logging to Android Log. A static initialized flag
 * makes later runs in the same process go straight to next. The WebView suffix comes from the
 * process name, and the matching webview_data.lock file is then probed with a file lock and
 * recreated when the probe throws. The static helper checkRecoveryRuntime separately restores
 * DynamicRuntime when the process name ends in ":estPlugin".
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.utils.AndroidLogLoggerFactory;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.shadow.core.common.LoggerFactory;
import com.tencent.estv.shadow.dynamic.host.DynamicRuntime;
import com.tencent.tga.tlog.TLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.List;

public class ShadowPrepareTask extends FlowTask<InitData> {
    /**
     * Static, so it is shared by all instances in the process; it is set only after both setup
     * steps succeed, so a failed run can be retried later.
     */
    private static boolean initialized = false;

    private static final String TAG = "livesdk_ShadowPrepareTask";

    private final Context mContext;

    public ShadowPrepareTask(Context context) {
        this.mContext = context;
    }

    /**
     * 如果当前为独立进程(":estPlugin")的话，恢复DynamicRuntime
     * 参考函数DynamicRuntime#recoveryRuntime
     */
    public static void checkRecoveryRuntime(Context sInstance) {
        // For example, a process named "pkg:estPlugin" matches, while the main process "pkg" does
        // not.
        if (isProcess(sInstance, ":estPlugin")) {
            DynamicRuntime.recoveryRuntime(sInstance);
        }
    }

    /**
     * Finds the current process name by matching its pid among the running app processes; returns
     * "" when nothing matches, when the list is null, or when the lookup throws.
     */
    private static String getProcessName(Context context) {
        String processName = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= 3) {
                int pid = android.os.Process.myPid();
                ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager
                        .getRunningAppProcesses();
                if (appProcessList != null) {
                    Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcessList.iterator();
                    while (iterator.hasNext()) {
                        ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                        if (appProcess.pid == pid) {
                            processName = appProcess.processName;
                            break;
                        }
                    }
                }
            } else {
                TLog.e(TAG, "getProcessName fail. because Build.VERSION.SDK_INT < 3");
            }
        } catch (Exception e) {
            TLog.e(TAG, "getProcessName error : " + e.getMessage());
        }

        return processName;
    }

    /**
     * Tests whether the current process name ends with suffix; when no process has a matching pid
     * the name stays "" and the result is false.
     */
    private static boolean isProcess(Context context, String suffix) {
        if (android.os.Build.VERSION.SDK_INT < 3){
            TLog.w(TAG,"isProcess return false. because SDK_INT < 3");
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        String processName = "";
        for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
            if (proInfo.pid == android.os.Process.myPid()) {
                processName = proInfo.processName;
                break;
            }
        }
        return processName.endsWith(suffix);
    }

    /**
     * 设置WebView的data_data dir路径唯一性
     */
    private void setWebViewDataDirectorySuffix() {
        // setDataDirectorySuffix exists only from API 28, and it must be called before any WebView
        // is created in the process, which is why process runs this step first.
        if (android.os.Build.VERSION.SDK_INT < 28){
            TLog.w(TAG,"setWebViewDataDirectorySuffix ignore. because SDK_INT < 28");
            return;
        }

        try {
            String processName = getProcessName(mContext);
            String pkgName = mContext.getPackageName();

            String afterModifySuffix = "";
            // must be different dir.
            if (!TextUtils.equals(pkgName, processName)){
                String setSuffixName = TextUtils.isEmpty(processName) ? pkgName : processName;
                TLog.w(TAG, "setWebViewDataDirectorySuffix set suffix:" + setSuffixName);
                WebView.setDataDirectorySuffix(setSuffixName);
                afterModifySuffix = "_" + setSuffixName;
            }

            TLog.d(TAG,"setWebViewDataDirectorySuffix processName:"
                    + processName+", pkgName:"+ pkgName+", after modify suffix:"+afterModifySuffix);

            tryLockOrRecreateFile(afterModifySuffix);
        }catch (Exception e){
            TLog.e(TAG, "setWebViewDataDirectorySuffix error:"+e.getMessage());
        }
    }

    /**
     * 尝试锁定WebView的webview_data.lock文件，出错时删除并重新创建
     *
     * @param afterModifySuffix
     */
    private void tryLockOrRecreateFile(String afterModifySuffix) {
        // Context.getDataDir exists only from API 24, hence this guard.
        if (android.os.Build.VERSION.SDK_INT < 24){
            TLog.w(TAG,"tryLockOrRecreateFile ignore. because SDK_INT < 24");
            return;
        }

        // For example, .../app_webview_pkg:estPlugin/webview_data.lock in a secondary process, or
        // .../app_webview/webview_data.lock in the main one.
        String path = mContext.getDataDir().getAbsolutePath() + "/app_webview"+ afterModifySuffix +"/webview_data.lock";
        File file = new File(path);
        if (!file.exists()){
            TLog.w(TAG, "tryLockOrRecreateFile ignore. because file is not exist:"+ file.getPath());
            return;
        }

        try (FileChannel channel = new RandomAccessFile(file,"rw").getChannel()) {
            // tryLock returns null when another process holds the lock; a lock that is acquired is
            // released at once, since only the probe matters here.
            FileLock fileLock = channel.tryLock();
            if (fileLock != null){ //没有异常代表没释放，正常
                fileLock.close();
            } else{
                // 如果最后还是锁，则直接重新创建新的文件，直接使用（只是个空文件）
                FileUtils.createOrIsExistsFile(file);
            }
        }catch (Exception e){
            // Any failure while opening or locking the file deletes it and creates an empty one in
            // its place.
            TLog.e(TAG, "tryLockOrRecreateFile error:"+e.getMessage());
            if (file.exists()){
                FileUtils.deleteFile(file);
            }
            FileUtils.createOrIsExistsFile(file);
        }
    }

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        // Repeated runs in the same process skip setup but still advance the flow.
        if (initialized) {
            dispatcher.next();
            return;
        }

        try {
            //设置唯一的WebView的data_data dir路径 放在LoggerFactory之前，抢在webView之前设置
            setWebViewDataDirectorySuffix();

            //替换为Android Log
            LoggerFactory.setILoggerFactory(new AndroidLogLoggerFactory());

            initialized = true;
            dispatcher.next();
        } catch (Exception e) {
            TLog.e(TAG, "shadow prepare failed, error: " + e.getMessage());
            dispatcher.error("ShadowPrepareTask error");
        }
    }
}
