/*
 * Downloads the packages listed in a remote config one after another, keeping each checked zip and
 * saving its url and md5 in preferences. preload builds a PreLoadInfo and calls download, which
 * posts the first downloadBiz to the background thread. downloadBiz either starts an HTTPS
 * download into a .temp file with this object as listener, or calls onHttpResponse itself.
 * onHttpResponse commits the result, advances pregressIndex and starts the next entry, so the list
 * is walked in order through that callback. The static IS_RUNNING flag, shared by all instances,
 * stays set until the last entry has been handled.
 */
package com.tencent.grobot.api.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.api.system.Fonts;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.api.system.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NBPreloader implements HTTPS.Listener {

    private static final String TAG = "NBPreloader";
    private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);
    private static final String SUFFIX_ZIP = ".zip";
    private static final String SUFFIX_TEMP = ".temp";
    private static final String SUFFIX_VERIFIED = ".verified";

    /**
     * Index into preloadInfo.bizList of the entry being handled; onHttpResponse reads it to know
     * which Biz a result belongs to.
     */
    private final AtomicInteger pregressIndex = new AtomicInteger(0);
    protected final PreLoadInfo preloadInfo;

    public NBPreloader(@NonNull PreLoadInfo preloadInfo) {
        this.preloadInfo = preloadInfo;
    }

    private void commitDownloaded(Context context, PreLoadInfo.Biz biz) {
        // Same "settings_grobot" file that LogConfigPreloader uses. Keys end in the Biz dir
        // suffix, e.g. gameId "g1" with pageId "p" gives "default_url_module_g1_p".
        SharedPreferences.Editor editor = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE).edit();
        String urlKeyName = "default_url_module_" + biz.getDirSuffix();
        String md5KeyName = "default_md5_module_" + biz.getDirSuffix();
        editor.putString(urlKeyName, biz.url);
        editor.putString(md5KeyName, biz.md5);
        editor.apply();
    }

    private void downloadBiz(final PreLoadInfo.Biz biz) {
        if (TextUtils.isEmpty(biz.gameId) || TextUtils.isEmpty(biz.url) || TextUtils.isEmpty(biz.md5)) {
            // An invalid entry is reported as a failure so onHttpResponse still moves on to the
            // next entry instead of stalling the chain.
            onHttpResponse(-1, "");
            ApiLog.e(TAG, "biz is invalid, gameId:%s, pageId:%s, url:%s, md5:%s", biz.gameId, biz.pageId, biz.url, biz.md5);
            return;
        }

        ApiLog.i(TAG, "downloadBiz, gameId:%s, pageId:%s, url:%s, md5:%s", biz.gameId, biz.pageId, biz.url, biz.md5);
        // Names inside the directory come from the md5 of the url: .temp while downloading, .zip
        // once complete, and an empty .verified marker once its md5 has matched.
        String dirName = Files.getInnerFilesDir("grobot" + File.separator + "preload" + File.separator + biz.getDirSuffix());
        String urlMd5 = Encrypt.md5(biz.url);
        File zipFile = new File(dirName, urlMd5 + SUFFIX_ZIP);
        File tempFile = new File(dirName, urlMd5 + SUFFIX_TEMP);
        File verifiedFile = new File(dirName, urlMd5 + SUFFIX_VERIFIED);
        if (zipFile.exists()) {
            // 已下载过，验证有效性
            if (!isDownloadedFileValid(zipFile, verifiedFile, biz)) {
                ApiLog.i(TAG, "invalid, download again");
                Files.deleteRecursive(tempFile);
                HTTPS.download(biz.url, tempFile.getAbsolutePath(), this);
            } else {
                ApiLog.i(TAG, "already downloaded");
                // The cached zip path is passed as the result, which onHttpResponse recognises and
                // commits without renaming. This call runs synchronously and goes on to the next
                // entry before this entry's font step below.
                onHttpResponse(0, zipFile.getAbsolutePath());
            }
        } else {
            if (tempFile.exists()) {
                Files.deleteRecursive(tempFile);
            }
            ApiLog.i(TAG, "downloadBiz, gameId:%s, pageId:%s, url:%s, md5:%s, start download", biz.gameId, biz.pageId, biz.url, biz.md5);
            HTTPS.download(biz.url, tempFile.getAbsolutePath(), this);
        }
        // The font download is started independently of the package result and does not affect
        // progress through the list.
        if (!TextUtils.isEmpty(biz.fontName) && !TextUtils.isEmpty(biz.fontUrl)) {
            Context context = AppContexts.host();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            } else {
                ApiLog.i(TAG, "downloadBiz, gameId:%s, pageId:%s, url:%s, md5:%s, start download font", biz.gameId, biz.pageId, biz.url, biz.md5);
                Fonts.findAndDownloadFont(context, biz.fontName, biz.fontUrl);
            }
        }
    }

    private boolean isDownloadedFileValid(@NonNull File zipFile, @NonNull File verifiedFile, @NonNull PreLoadInfo.Biz biz) {
        if (!zipFile.exists() || !zipFile.isFile()) {
            return false;
        }
        // The marker skips hashing the zip again on later runs.
        if (verifiedFile.exists()) {
            ApiLog.i(TAG, "file:%s is already verified, no need to download again.", zipFile.getAbsolutePath());
            return true;
        }
        try {
            String md5 = Encrypt.md5(new FileInputStream(zipFile));
            // The hash must equal biz.md5 as an exact string. If the marker cannot be created, or
            // reading the file throws IOException, the file counts as invalid and is downloaded
            // again.
            if (md5 != null && md5.equals(biz.md5)) {
                boolean isSuccess = verifiedFile.createNewFile();
                if (isSuccess) {
                    ApiLog.i(TAG, "file:%s md5:%s verified.", zipFile.getAbsolutePath(), biz.md5);
                    return true;
                }
            } else {
                ApiLog.e(TAG, "file:%s md5:%s not match expected md5:%s", zipFile.getAbsolutePath(), md5, biz.md5);
            }
        } catch (IOException ignored) {

        }
        return false;
    }

    /**
     * 通过远程配置来预加载SDK的base包和字体
     */
    public static void preload() {
        Context context = AppContexts.host();
        if (context == null) {
            ApiLog.d(TAG, "open no context");
            return;
        }
        if (IS_RUNNING.get()) {
            ApiLog.d(TAG, "preload is still running.");
            return;
        }
        try {
            PreLoadInfo preLoadInfo;
            // A non-empty XYPackageConfig (a JSON array) takes priority; otherwise the
            // single-entry XY* keys are used, and from returns null if gameId, url or md5 is
            // missing.
            String packageConfig = GRobot.getStringFromRemote("XYPackageConfig");
            ApiLog.i(TAG, "get remote string packageConfig:%s", packageConfig);
            if (!TextUtils.isEmpty(packageConfig)) {
                preLoadInfo = PreLoadInfo.parse(packageConfig);
            } else {
                String gameId = GRobot.getStringFromRemote("XYGameID");
                String packageUrl = GRobot.getStringFromRemote("XYPackageURL");
                String packageMd5 = GRobot.getStringFromRemote("XYPackageMD5");
                String fontName = GRobot.getStringFromRemote("XYFontName");
                String fontUrl = GRobot.getStringFromRemote("XYFont");
                ApiLog.i(TAG, "get remote string gameId:%s, url:%s, md5:%s, fontName:%s, fontUrl:%s", gameId, packageUrl, packageMd5, fontName, fontUrl);
                preLoadInfo = PreLoadInfo.from(gameId, packageUrl, packageMd5, fontName, fontUrl);
            }
            if (preLoadInfo != null) {
                NBPreloader preloader = new NBPreloader(preLoadInfo);
                preloader.download();
            }
        } catch (IllegalArgumentException e) {
            ApiLog.e(TAG, "preload fail!", e);
        }
    }

    public boolean download() {
        boolean isAllCached = false;
        if (!this.preloadInfo.bizList.isEmpty()) {
            IS_RUNNING.set(true);
            Threads.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    pregressIndex.set(0);
                    downloadBiz(preloadInfo.bizList.get(pregressIndex.get()));
                }
            });
        } else {
            // An empty list, e.g. when every parsed entry lacked a gameId, leaves the flag cleared
            // so a later preload may run.
            IS_RUNNING.set(false);
        }
        return isAllCached;
    }

    // -------------------- impl Listener ---------------------
    @Override
    public void onHttpResponse(int status, String tempPath) {
        ApiLog.d(TAG, "download finish, code=" + status);
        if (status == 0) {
            int index = pregressIndex.get();
            // For a non-zero status the commit is skipped, but the index still advances below.
            if (index < this.preloadInfo.bizList.size()) {
                PreLoadInfo.Biz biz = this.preloadInfo.bizList.get(index);
                Context context = AppContexts.host();
                if (context == null) {
                    throw new IllegalStateException("context is null.");
                } else {
                    String dirName = Files.getInnerFilesDir("grobot" + File.separator + "preload" + File.separator + biz.getDirSuffix());
                    String urlMd5 = Encrypt.md5(biz.url);
                    File zipFile = new File(dirName, urlMd5 + SUFFIX_ZIP);
                    File tempFile = new File(dirName, urlMd5 + SUFFIX_TEMP);
                    // A match with the zip path means a cached, checked file. A match with the
                    // temp path means a fresh download, which is renamed to .zip and committed
                    // only if the rename works.
                    if (zipFile.getAbsolutePath().equals(tempPath)) {
                        commitDownloaded(context, biz);
                    } else if (tempFile.getAbsolutePath().equals(tempPath)) {
                        boolean succeed = tempFile.renameTo(zipFile);
                        if (succeed) {
                            commitDownloaded(context, biz);
                        }
                    }
                }
            }
        }
        // Example with two entries: after the first result 0 becomes 1 < 2, so the second starts;
        // after the second 1 becomes 2, so IS_RUNNING is cleared.
        int nextIndex = pregressIndex.incrementAndGet();
        if (nextIndex < this.preloadInfo.bizList.size()) {
            this.downloadBiz(this.preloadInfo.bizList.get(nextIndex));
        } else {
            IS_RUNNING.set(false);
        }
    }

    @Override
    public void onDownloadProgress(long downloaded, long total) {
    }
}
