/*
 * Decides when a session's downloadable page bundle gets opened and keeps the copy on disk
 * current. request() asks the V2 loader for package info and schedules a timeout.
 * onReceivePackInfo then compares the answer with the cached file and either opens the cached
 * package, waits behind a loading dialog, or starts a download; a V2 error falls back to V1, and a
 * V1 error falls back to the local package. Each completed or confirmed package has its url and
 * md5 saved in the "settings_grobot" preferences, and loadExistPack reads them back on the next
 * start. The timeout, package info and download callbacks all lead to jump(), and the hasJump flag
 * lets only one of them open the page.
 */
package com.tencent.grobot.biz.xy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.Logger;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.pack.IPackLoader;
import com.tencent.grobot.pack.PackListener;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.pack.PackageInfo;
import com.tencent.grobot.system.FFI;
import com.tencent.grobot.ui.dialog.NBLoadingDialog;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * XY 业务基类
 * <p>
 * 业务逻辑:
 * 1. 无下载包的情况下, 显示loading提示;
 * 2. 有缓存包时, 直接拉起;
 * 3. 有缓存包时, 获取到的包配置与缓存包信息不一致, 则会下载, 下载完成后拉起;
 */
public abstract class XYBaseBusiness<T extends XYBaseSession> extends SessionBusiness<T>
        implements PackListener, IResDealResultListener {

    private static final String TAG = "XYBaseBusiness";

    /**
     * In PRELOAD the package is only fetched and recorded: onNBPackageDownloadSucc skips jump(),
     * and onReceivePackInfo drops package info that is not forced. SHOW opens the page.
     */
    protected static final int TYPE_BUSINESS_PRELOAD = 0;
    protected static final int TYPE_BUSINESS_SHOW = 1;

    /**
     * 业务标签
     */
    public static final String TAG_FG = "TAG_XY_FG";

    /**
     * 默认包信息, [0] 为 URL, [1] 为 MD5
     */
    protected abstract String[] loadDefaultPack();

    /**
     * 包加载器 V1
     */
    protected PackLoaderV1 v1Loader;
    /**
     * 包加载器 V2
     */
    protected PackLoaderV2 v2Loader;


    /**
     * 是否显示loading页
     */
    protected boolean needShowLoadingPage = true;

    /**
     * 默认业务类型 - 展示
     */
    protected int businessType = TYPE_BUSINESS_SHOW;

    /**
     * Set before super.jump() runs and cleared again if it fails. Later jump() calls return false, so the timeout,
     * package info and download callbacks can all call jump() and the page opens once.
     */
    protected final AtomicBoolean hasJump = new AtomicBoolean(false);

    // loadable 包拉取, 默认超时
    private static int fetchTimeOutMs = 500;

    // 启动后是否请求到远程配置
    private boolean packageInfoFetched = false;

    /**
     * Runs on the background thread fetchTimeOutMs after request(). It is not cancelled when an
     * answer arrives, so it checks packageInfoFetched and does nothing once a loader has replied
     * or V1 has failed.
     */
    final private Runnable timeOutRunnable = () -> {
        // 包信息获取超时, 使用本地包跳转
        if (packageInfoFetched) {
            return;
        }
        TLog.i(TAG, "Fetch timed out, jump now");
        jumpToLocalPackage();
    };

    /**
     * fetchTimeOutMs is static, so a value read here also applies to every later instance. A later
     * instance whose remote value is missing, unparsable, zero or negative keeps the last accepted
     * value, not 500.
     */
    public XYBaseBusiness(@NonNull T session) {
        super(session);

        // 寻找 loadable 包拉取超时配置
        try {
            String timeoutConfig = GRobot.getStringFromRemote("XYApiTimeout");
            int timeoutInTime = Integer.parseInt(timeoutConfig);
            if (timeoutInTime > 0) {
                fetchTimeOutMs = timeoutInTime;
                TLog.i(TAG, "update time out to " + fetchTimeOutMs);
            }
        } catch (Throwable e) {
            TLog.e(TAG, "parse time out fail!");
        }
    }

    /**
     * Returns true only when the file pathId()/fileName exists and either the info carries no MD5
     * or the file's computed MD5 equals it. Null info, a missing file, an empty digest, a mismatch
     * or any read exception all give false, and the caller treats that as "must re-download".
     */
    private boolean checkCacheFileValid(PackageInfo info) {
        TLog.d(TAG, "checkCacheFileValid");
        if (info == null) {
            return false;
        }

        String destDir = session.pathId();
        final String fileName = info.fileName;
        final String filePath = FileUtil.getLocalFilePath(destDir, fileName);
        File file = new File(filePath);
        if (!file.exists()) { // 文件不存在, 后续走重新下载流程
            TLog.d(TAG, "file no exist, file=" + filePath);
            return false;
        }
        // 包信息MD5为空, 可以直接使用
        if (TextUtils.isEmpty(info.fileMD5)) {
            return true;
        }
        try {
            // 计算文件MD5
            final String fileMd5 = Encrypt.md5(new FileInputStream(filePath));
            TLog.d(TAG, "checkCacheFileValid md5=" + fileMd5);
            // 计算文件MD5失败, 不认为文件可用
            if (TextUtils.isEmpty(fileMd5)) {
                return false;
            }
            // 文件MD5与包md5一致, 才认为文件可用
            if (fileMd5.equals(info.fileMD5)) {
                TLog.d(TAG, "checkCacheFileValid ok.");
                return true;
            }
        } catch (Exception ex) {
            TLog.d(TAG, "checkCacheFileValid, ex=" + ex);
        }

        return false;
    }

    /**
     * Only closes the session registered as "current_session" when it is an XYBaseSession; any
     * other session, or none, is left untouched.
     */
    public static void close() {
        Session session = Sessions.get("current_session");
        if (session instanceof XYBaseSession) {
            String module = session.moduleName();
            final boolean done = SessionBusiness.closeSession(session, module, TAG_FG);
            TLog.d(TAG, "close, module=" + module + ", done=" + done);
        }
    }

    /**
     * Example: 1536 gives "1.50KB", exactly 1024 gives "1.00KB", and 3145728 gives "3.00MB".
     * Locale.US keeps the decimal point a dot on every device locale.
     */
    private String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else {
            return String.format(Locale.US, "%.2fMB", size / 1048576.0);
        }
    }

    /**
     * Builds the record of what ResManager holds for the "jsbundle" resource under pathId().
     * fileName and urlMD5 both come from the same getLocalResMD5 lookup, and the version is looked
     * up by the full file path. Throws if no host context is available.
     */
    private PackageInfo getLocalPackageInfo() {
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }
        String fileName = ResManager.getInstance().getLocalResMD5("jsbundle", session.pathId());
        String filePath = session.pathId() + File.separator + fileName;

        PackageInfo info = new PackageInfo();
        info.versionNo = ResManager.getInstance().getLocalResVersion("jsbundle", filePath);
        String md5 = ResManager.getInstance().getLocalResMD5("jsbundle", session.pathId());
        info.urlMD5 = md5;
        info.fileName = fileName;
        TLog.d(TAG, "getLocalPackageInfo md5 " + info.urlMD5 + " version " + info.versionNo + " fileName " + info.fileName );
        return info;
    }

    /**
     * 跳转到本地包对应URL
     */
    private void jumpToLocalPackage() {
        // 跳转至本地包
        if (!TextUtils.isEmpty(session.url())
                && !TextUtils.isEmpty(session.md5())
                || session.openMode() != Logger.GalateaOpenMode.Default.ordinal()) {
            // 情况 1.1 URL && (URL对应MD5) 非空
            // 情况 1.2 openMode 非默认模式
            // 两种情况下均尝试拉起默认配置或者缓存包
            jump();
            // Reaching here means jump() was attempted, successful or not; a failed jump() shows
            // the loading dialog on its own.
            return;
        }

        // URL || MD5 有一项为空, 拉取失败
        TLog.e(TAG, "No exist pack.");
        // Reached only when the url or md5 is empty and the open mode is Default, so there is
        // nothing to open: the dialog stays up and the native layer is told with code 1003.
        showLoadingDialog();

        JNIManager.globalCallback(1003,
                "No exist pack.");
    }

    /**
     * Must run after session.url/md5 hold the package just confirmed, because those values are
     * saved as this pathId's last good package for loadExistPack. apply() writes asynchronously.
     * It is also called when the package did not change, so in that case "download success" means
     * "current package confirmed".
     */
    private void onNBPackageDownloadSucc() {
        TLog.d(TAG, "onNBPackageDownloadSucc, url=" + session.url() + ", md5=" + session.md5());
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("settings_grobot",
                Context.MODE_PRIVATE).edit();
        editor.putString("url_module_" + session.pathId(),
                session.url());
        editor.putString("md5_module_" + session.pathId(),
                session.md5());
        editor.apply();
        // 预加载包时不跳转, 仅展示业务才跳转
        if (businessType == TYPE_BUSINESS_SHOW) {
            jump();
        }
    }

    /**
     * A missing or invalid cache file always counts as changed. Otherwise the recorded local
     * package is compared with the fetched info through PackageInfo.equals.
     */
    private boolean packageChanged(PackageInfo info) {
        PackageInfo localPackage = getLocalPackageInfo();
        if (checkCacheFileValid(localPackage)) {
            return !localPackage.equals(info);
        }
        return true;
    }

    /**
     * WebLayer cannot be used when the session opens in a new activity, so it is replaced by
     * WebPage there. The ordinal stored here is what jumpToLocalPackage compares against the
     * Default ordinal.
     */
    private void updateOpenModeFromFFICache() {
        Logger.GalateaOpenMode openMode = FFI.GetCurOpenMode();
        if (session.isNewActivity() && openMode == Logger.GalateaOpenMode.WebLayer) {
            openMode = Logger.GalateaOpenMode.WebPage;
            TLog.w(TAG, "activity mode is NewActivity, open mode is WebLayer, force to WebPage");
        }
        session.openMode(openMode.ordinal());
        session.fallbackUrl(FFI.GetCurFallbackH5Url());
        session.fallbackExtraParams(FFI.GetCurFallbackExtraParams());
    }

    @Override
    public String tag() {
        return TAG_FG;
    }

    /**
     * After a successful load, posts one report built from the saved download url, gameId and
     * openid. Nothing is sent when there is no host context or any of those three is empty, and
     * bundleId is added only for a non-empty fileName. debug()==1 picks the test host; the
     * response code is only logged.
     */
    @Override
    public void afterLoaded(boolean loadSucc, String fileName) {
        if (loadSucc) {
            Context context = AppContexts.host();
            if (context == null) {
                return;
            }
            T mySession = session;
            SharedPreferences sharedPreferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            String downloadUrl = sharedPreferences.getString("url_module_" + mySession.pathId(), "");
            final String openid = mySession.openid();
            final String gameId = mySession.gameId();
            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(openid) || TextUtils.isEmpty(gameId)) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                if(!TextUtils.isEmpty(fileName)) {
                    json.put("bundleId", fileName);
                }
                json.put("downloadUrl",downloadUrl);
                json.put("game_id", gameId);
                json.put("open_id", openid);
                json.put("report_type", 1005);
                json.put("status", "success");
                json.put("os", "Android");
            } catch (JSONException e) {
                return;
            }
            StringBuilder url = new StringBuilder();
            if (mySession.debug() == 1) {
                url = new StringBuilder("https://testsdk.xyapi.game.qq.com");
            } else {
                url = new StringBuilder("https://sdk.xyapi.game.qq.com");
            }
            url.append("/native/sdk/log/report");
            HTTPS.post(url.toString(), json, new HTTPS.BaseListener() {
                @Override
                public void onHttpResponse(final int code, final String data) {
                    TLog.d(TAG, "report updater, code:" + code);
                }
            });
        }
    }

    /**
     * Safe to call from any thread because the work is posted to the main thread.
     */
    protected void dismissLoadingDialog() {
        Threads.mainThread().post(this::dismissLoadingDialogSync);
    }

    /**
     * Must run on the main thread. Clearing the field makes the next showLoadingDialog create a
     * fresh dialog and stops pending progress updates from touching the dismissed one.
     */
    protected void dismissLoadingDialogSync() {
        TLog.i(TAG, "dismissLoadingDialog, dialog is " + loadingDialog);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The listener is registered before super.download() so onResDownloadFinish is not missed. A
     * true result is treated as immediate success. If the finish callback also reports success,
     * the second jump() is refused by hasJump.
     */
    @Override
    public boolean download() {
        ResManager.getInstance().addListener(this);
        boolean ok = super.download();
        if (ok) {
            onNBPackageDownloadSucc();
        }
        return ok;
    }

    /**
     * Order matters: a cleaned session is rejected first, then the compare-and-set claims the
     * single jump. If super.jump() fails, the flag is released so a later callback can retry, and
     * the loading dialog is shown meanwhile.
     */
    @Override
    public boolean jump() {
        if (sessionCleaned) {
            TLog.w(TAG, "jump cancelled, the session has been cleaned");
            return false;
        }

        if (!hasJump.compareAndSet(false, true)) {
            TLog.w(TAG, "jump at second time, ignore");
            return false;
        }

        boolean ok = super.jump();
        if (ok) {
            dismissLoadingDialog();
        } else {
            hasJump.set(false);
            showLoadingDialog();
        }
        return ok;
    }

    /**
     * Prefers the url/md5 last saved for this pathId. If either one is empty, both are replaced
     * together by loadDefaultPack(), so a saved url is never paired with a default md5. Throws
     * when there is no host context.
     */
    @Override
    protected void loadExistPack() {
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String url = sharedPreferences.getString("url_module_" + session.pathId(), "");
        String md5 = sharedPreferences.getString("md5_module_" + session.pathId(), "");
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            String[] pair = loadDefaultPack();
            url = pair[0];
            md5 = pair[1];
        }
        session.url(url);
        session.md5(md5);
        FFI.fetchLogConfig(session.debug() == 1, true);
        updateOpenModeFromFFICache();
        TLog.i(TAG, "load exist pack url: " + url + " || md5: " + md5
                + " || openMode: " + session.openMode() + " || fallbackUrl: " + session.fallbackUrl());
    }

    @Override
    public boolean onBackPressed(@NonNull FragmentActivity activity) {
        TLog.d(TAG, "onBackPressed=" + session);
        SessionBusiness.cleanSession(session);
        return false;
    }

    /**
     * Setting packageInfoFetched makes the pending timeout a no-op.
     */
    @Override
    public void onReceivePackInfo(IPackLoader loader, int code, PackageInfo info, boolean isForced) {
        if (code == 0) {
            // 说明有包拉下来了, 不需要再拉v1的了
            packageInfoFetched = true;
            TLog.d(TAG, "onReceivePackInfo md5 "
                    + info.fileMD5 + " version: " + info.versionNo + " fileName " + info.fileName + " forced " + isForced);
            // 类型为 强制更新 || 展示业务 时才处理
            boolean shouldLaunch = isForced || businessType == TYPE_BUSINESS_SHOW;
            // With no download url, or with non-forced info in preload mode, the call stops here
            // without jumping; the timeout was already disarmed above.
            if (TextUtils.isEmpty(info.downloadUrl) || !shouldLaunch) {
                return;
            }
            // 包信息变化
            final boolean pkgChanged = packageChanged(info);
            // 包未预下载, 需要下载
            final boolean needDownload = !ResManager.getInstance()
                    .isBundlePackagePreloaded(info.downloadUrl, info.fileMD5, session.pathId());
            // 需要重新下载包 && 强制更新
            if (pkgChanged && needDownload && isForced) {
                // A forced update whose package changed and was not preloaded waits behind the
                // dialog instead of opening the old package; the download's completion performs
                // the jump. Example: isForced=false and pkgChanged=true takes the else branch,
                // which opens the old local package now and downloads the new one for the next
                // start.
                showLoadingDialog();
            } else {
                TLog.i(TAG, String.format("pkgChanged: %b, needDownload: %b, isForced: %b, use local package",
                        pkgChanged, needDownload, isForced));
                jumpToLocalPackage();
            }
            // These are set after jumpToLocalPackage, so the local jump still uses the loaded
            // values, and before download()/onNBPackageDownloadSucc, which save them and are
            // matched against them in onResDownloadFinish.
            session.url(info.downloadUrl);
            session.md5(info.fileMD5);
            // 包变化时重新下载
            if (pkgChanged) {
                download();
            } else {
                // 预下载场景 包存在, 设置跳转参数
                // 跳转场景 尝试跳转
                onNBPackageDownloadSucc();
            }
        } else {
            // V2出错, 改用 V1 请求
            if (loader == v2Loader) {
                // packageInfoFetched stays false here, so the timeout can still fall back to the
                // local package while V1 is pending.
                TLog.e(TAG, "v2 download error, try v1 loader, code=" + code);
                v1Loader.request();
            }

            if (loader == v1Loader) {
                packageInfoFetched = true;
                TLog.e(TAG, "v1 loader failed, use local package");
                // V1出错, 如果有本地包直接拉起, 没有则要提示
                jumpToLocalPackage();
                // hasJump still false means no page was opened, either because jump() failed or
                // because there was no package, and in that case the dialog is dismissed.
                if (!hasJump.get()) {
                    // 如果不直接跳转到本地包页面的话，去掉 loading
                    dismissLoadingDialog();
                }
            }
        }
    }

    /**
     * A negative result is a failure and is only logged. A success counts only when the id equals
     * the current session url. The listener is removed after the first callback, whatever its id.
     */
    @Override
    public void onResDownloadFinish(String id, int downloadResult, String path) {
        TLog.d(TAG, "onResDownloadFinish state = " + downloadResult);
        if (downloadResult >= 0) {
            TLog.i(TAG, "onResDownloadFinish url = " + id + " done!");
            if (id.equals(session.url())) {
                onNBPackageDownloadSucc();
            }
        } else {
            TLog.e(TAG, "onResDownloadFinish fail, url:" + id + ",path:" + path + ", state:" + downloadResult);
        }
        ResManager.getInstance().removeListener(this);
    }

    /**
     * Called from an IO thread; the dialog is only updated on the main thread. Example: 512000 of
     * 1024000 bytes gives progress 50 and "500.00KB / 1000.00KB". The multiplication is done in
     * long, so large sizes do not overflow before the cast.
     */
    @Override
    public void onResDownloadProgress(String id, long finishSize, long totalSize) {
        Runnable command = () -> {
            // 由 IO 线程回调, 可能已经关闭 dialog
            if (loadingDialog == null) {
                return;
            }
            final int progress = (int) (finishSize * 100 / totalSize);
            final String message = "组件更新中...[已下载 " + formatFileSize(finishSize)
                    + " / " + formatFileSize(totalSize) + "]";
            loadingDialog.setProgress(progress);
            loadingDialog.setMessage(message);
        };

        Threads.mainThread().post(command);
    }

    /**
     * v2Loader, and v1Loader for the fallback, must be assigned before this runs.
     * packageInfoFetched is reset before the V2 request so that the timeout scheduled afterwards
     * is armed for this round.
     */
    @Override
    public void request() {
        // 尝试刷新一个 fetch 配置
        FFI.fetchLogConfig(session.debug() == 1, false);
        // 请求包信息, 超时后使用本地包
        packageInfoFetched = false;

        v2Loader.request();

        Threads.bgThread().postDelayed(timeOutRunnable, fetchTimeOutMs);
    }

    /**
     * Created lazily on the main thread and reset to null when dismissed, so a null value means no
     * dialog is showing.
     */
    @Nullable
    protected NBLoadingDialog loadingDialog;

    /**
     * Does nothing when needShowLoadingPage is false. Off the main thread it re-posts itself. An
     * existing dialog is reused. Pressing back on the dialog dismisses it and cleans the session.
     */
    protected void showLoadingDialog() {
        if (!needShowLoadingPage) {
            TLog.i(TAG, "show loading dialog, needShowLoadingPage is false, skip");
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 异步线程, 需要获取主线程后执行
            Threads.mainThread().post(this::showLoadingDialog);
            return;
        }
        TLog.i(TAG, "show loading dialog: " + loadingDialog);
        if (loadingDialog == null) {
            loadingDialog = new NBLoadingDialog(AppContexts.host());
            loadingDialog.setOnBackClickListener((dialog, which) -> {
                TLog.i(TAG, "loading dialog back pressed, close now");
                dismissLoadingDialog();
                SessionBusiness.cleanSession(session);
            });
        }
        loadingDialog.show();
    }
}
