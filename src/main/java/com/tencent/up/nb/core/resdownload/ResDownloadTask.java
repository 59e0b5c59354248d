/*
 * Downloads, verifies and unpacks a resource zip on a background thread, and offers static helpers
 * that reuse an already cached or bundled zip. doInBackground takes five string arguments and
 * prepares the unzip directory. It waits if the same URL is already downloading, can try the
 * cache, then downloads synchronously and passes the file to unzipFile. unzipFile checks the MD5,
 * records version and time in the setting's SharedPreferences under ResManager keys, unpacks the
 * zip and prunes sibling directories of the same bid. The resulting STATE_ code goes to ResManager
 * in onPostExecute, which frees the URL and notifies listeners.
 */
package com.tencent.up.nb.core.resdownload;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.GZipUtil;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 下载资源异步任务
 */
public class ResDownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Negative codes are failures. doInBackground and its callers treat 0 from unzipFile or
     * tryUseCacheBundle as the only success.
     */
    public static final int STATE_FILE_DOWNLOAD_FAILED = -1;// 下载失败:-1
    public static final int STATE_FILE_CHECK_FAILED = -2;// 校验失败
    public static final int STATE_FILE_CREATE_FAILED = -3;
    public static final int STATE_FILE_DOWNLOAD_CHECKED = 0;// 0下载成功并检查md5
    public static final int STATE_FILE_EXISTS_CHECKED = 1;// 1直接返回,不重新下载
    private static final String TAG = "ResDownloadTask";
    private String downloadUrl;
    private String md5;
    private Boolean useCache;
    /**
     * Read from paths[2] in doInBackground and passed to unzipFile as the bid, so both the
     * preference keys and the split on "/" come from it.
     */
    private String unzipRelativePath;// 需要和bid相对应
    /**
     * Cache path plus unzipRelativePath plus "/"; onPostExecute reports it to listeners as the
     * result path.
     */
    private String unzipAbsPath;
    private String version;
    private ResSetting resSetting;
    private SharedPreferences mSharedPreferences;

    /**
     * The setting supplies the cache root, preferences, context and resType used by every later
     * step.
     */
    public ResDownloadTask(ResSetting setting) {
        resSetting = setting;
    }

    /**
     * 获取Bundle压缩包的完整路径
     *
     * @param mResSetting 资源配置
     * @param path        相对路径
     * @param version     版本
     * @return 压缩包的绝对路径
     */
    public static String getBundleZipFullPath(ResSetting mResSetting, String path, String version) {
        // Example: cache path /c/, path a/b and version 1 give /c/a/b/1.zip, so the zip sits
        // inside its own unzip directory.
        String bundlePath = getUnzipAbsPath(mResSetting, path);
        File file = new File(bundlePath, version + ".zip");
        return file.getAbsolutePath();
    }

    /**
     * 获取Bundle解压路径
     *
     * @param mResSetting 资源配置
     * @param path        相对路径
     * @return 解压目录的绝对路径
     */
    private static String getUnzipAbsPath(ResSetting mResSetting, String path) {
        // No separator is inserted between the cache path and path, so getCachePath must end with
        // one for the result to be a subdirectory.
        return mResSetting.getCachePath() + path + "/";
    }

    public static boolean isBundlePackagePreloaded(String downloadUrl, String filePath) {
        // Uses the same filePath/md5(url) layout that ResManager builds for jsbundles, but looks
        // for it as a zip under the preload directory. Only existence is checked.
        String fileRelativePath = filePath + File.separator + Encrypt.md5(downloadUrl);
        String preloadBundlePath =
                GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + fileRelativePath + ".zip";
        File localFile = new File(preloadBundlePath);
        return localFile.exists();
    }

    /**
     * Returns STATE_FILE_DOWNLOAD_CHECKED when a cached or preloaded zip was verified and
     * unpacked. It first reuses the local versioned zip if the saved version is at least the
     * requested one. Otherwise it copies a preloaded package into place. It returns
     * STATE_FILE_CHECK_FAILED when neither works.
     */
    public static int tryUseCacheBundle(ResSetting mResSetting, String unzipRelativePath, String version, String md5) {
        String bundleFullPath = getBundleZipFullPath(mResSetting, unzipRelativePath, version);
        File bundleFile = new File(bundleFullPath);
        String absBundlePath = getUnzipAbsPath(mResSetting, unzipRelativePath);

        SharedPreferences shared = mResSetting.getSharedPreferences();
        // The default "0" covers a bid with no saved version. Example: a requested "1" with
        // nothing saved gives 1 <= 0, which is false, so the copy path runs even if the zip
        // exists.
        String versionSaved = shared.getString(ResManager.KEY_VERSION + unzipRelativePath, "0");
        try {
            // A non-numeric version or saved value throws NumberFormatException. That exception,
            // like one from unzipFile here, is logged and falls through to the copy path.
            if ((Integer.parseInt(version) <= Integer.parseInt(versionSaved)) && bundleFile.exists()) {
                return unzipFile(mResSetting, absBundlePath, bundleFile, unzipRelativePath, md5, version);
            }
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground version " + version + ", " + versionSaved, e);
        }
        TLog.d(TAG, "doInBackground no file cache " + unzipRelativePath);

        //从预置目录或assetes目录中拷贝
        try {
            File assetesFile = null;
            // Type 2 copies from the preload directory; any other type copies from assets at
            // resType/unzipRelativePath.zip. Both write to bundleFullPath, the same place a
            // downloaded zip lands.
            if (GlobalUtil.getInstance().defaultPackageType() == 2) {
                String preloadBundlePath =
                        GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + unzipRelativePath + ".zip";
                assetesFile = FileUtil
                        .copyFiles2SD(mResSetting.getContext(), preloadBundlePath, bundleFullPath);
            } else {
                assetesFile = FileUtil.copyAssetesFiles2SD(mResSetting.getContext(),
                        mResSetting.getResType() + File.separator + unzipRelativePath + ".zip", bundleFullPath);
            }
            // A missing or zero-length copy counts as no package and ends in
            // STATE_FILE_CHECK_FAILED.
            if (assetesFile != null && assetesFile.exists() && assetesFile.length() != 0) {
                TLog.d(TAG, "copyAssetsFiles: " + unzipRelativePath);
                return unzipFile(mResSetting, absBundlePath, assetesFile, unzipRelativePath, md5, version);
            }
        } catch (Exception e) {
            TLog.e(TAG, "assetesFile " + e);
        }
        return STATE_FILE_CHECK_FAILED;
    }

    /**
     * Verifies and unpacks one zip for bid and updates its preference records. commit() writes
     * each record before the method goes on. The MD5 check is skipped in debug builds or when md5
     * is empty. Version and time are saved before unpacking starts, and any IOException from
     * unpacking goes to the caller.
     */
    @SuppressLint("ApplySharedPref")
    private static int unzipFile(ResSetting mResSetting, String unzipAbsPath, File downloadFile, String bid,
            String md5, String version) throws IOException {
        Log.d(TAG,
                "unZipFile() called with: path = [" + unzipAbsPath + "], file = [" + downloadFile + "], bid = [" + bid
                        + "], md5 = [" + md5 + "], version = [" + version + "]");

        SharedPreferences shared = mResSetting.getSharedPreferences();
        // A null file clears the version and time for bid, so tryUseCacheBundle will not match the
        // stale version afterwards.
        if (downloadFile == null) { // 下载失败
            shared.edit().remove(ResManager.KEY_VERSION + bid).commit();
            shared.edit().remove(ResManager.KEY_TIME + bid).commit();
            TLog.e(TAG, "onPostExecute file == null");
            return STATE_FILE_DOWNLOAD_FAILED;
        }
        // 文件校验
        if (!GlobalUtil.getInstance().isDebug() && !TextUtils.isEmpty(md5)) {
            String fileMd5 = Encrypt.md5(new FileInputStream(downloadFile.getAbsolutePath()));
            // On mismatch the file is deleted and its records removed, so the next attempt must
            // download or copy again.
            if (!TextUtils.equals(fileMd5, md5)) {
                //校验失败时删除SharedPreferences里面记录的版本和时间
                shared.edit().remove(ResManager.KEY_VERSION + bid).commit();
                shared.edit().remove(ResManager.KEY_TIME + bid).commit();
                //删除下载文件
                downloadFile.delete();
                TLog.d(TAG, fileMd5 + "--+" + downloadFile.getAbsolutePath() + "-md5===" + md5);
                return STATE_FILE_CHECK_FAILED;
            }
        }

        shared.edit().putString(ResManager.KEY_VERSION + bid, version).commit(); // 保存目前更新
        shared.edit().putLong(ResManager.KEY_TIME + bid, System.currentTimeMillis()).commit(); // 保存目前更新时间

        upZipH5Cache(downloadFile, unzipAbsPath);
        // For a bid of the form name/md5, as ResManager builds it, the first part names the group
        // directory and the second the current subdirectory. Example: bid game/ab12 gives bidName
        // game and md5Name ab12.
        String[] urlArr = bid.split("/");
        if (urlArr != null && urlArr.length > 1) {
            String bidName = urlArr[0];
            String md5Name = urlArr[1];
            String localUrl = ResManager.getInstance().getLocalResMD5(mResSetting.getResType(), bidName);
            File dir = new File(ResManager.getInstance().getLocalResPath(mResSetting.getResType(), bidName));
            TLog.d(TAG, "unZipFile localUrl" + localUrl + ", dir: " + dir);
            // Every entry in the group directory except the previously recorded one (localUrl) and
            // the current one is deleted recursively, so at most those two remain.
            String[] files = dir.list();
            // 删除同一bid下除当前及已记录版本以外的旧目录
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null && !files[i].equals(localUrl) && !files[i].equals(md5Name)) {
                    File bundleFile =
                            new File(ResManager.getInstance().getLocalResPath(mResSetting.getResType(),
                                    bidName + "/" + files[i]));
                    if (bundleFile.exists()) {
                        TLog.d(TAG, "upZipFile deleteDir " + bundleFile.getAbsolutePath());
                        Files.deleteRecursive(bundleFile);
                    }
                }
            }
            // Recorded after pruning, so the next unzip of this group keeps this entry and its
            // own.
            shared.edit().putString(ResManager.KEY_URL + bidName, md5Name).commit();
        }
        return STATE_FILE_DOWNLOAD_CHECKED;
    }

    /**
     * A file without a .zip suffix is renamed to name.zip before GZipUtil unpacks into url, which
     * here is the target directory. A rename exception is only logged.
     */
    private static ArrayList<String> upZipH5Cache(File downloadFile, String url)
            throws IOException {
        if (downloadFile != null && !downloadFile.getName().endsWith(".zip")) {
            File target = new File(downloadFile.getAbsoluteFile() + ".zip");
            try {
                downloadFile.renameTo(target);
            } catch (Exception e) {
                String params = "{downloadUrl:" + url + ", exception:" + e.toString() + "}";
                TLog.e("GZipUtil", "upZipH5Cache" + e);
            }
        }
        return GZipUtil.upZipFile(downloadFile, url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... paths) {
        // Preferences are fetched on first use, on the background thread.
        if (mSharedPreferences == null) {
            mSharedPreferences = resSetting.getSharedPreferences();
        }
        // The argument order must match ResManager.startDownloadTask: url, md5, relative path,
        // useCache flag ("1" means true), version.
        downloadUrl = paths[0];
        md5 = paths[1];
        useCache = "1".equals(paths[3]);
        unzipRelativePath = paths[2];// 需要和bid相对应
        version = paths[4];
        unzipAbsPath = getUnzipAbsPath(resSetting, unzipRelativePath);
        TLog.d(TAG, "path: " + unzipRelativePath + " " + unzipAbsPath);

        // The directory must exist before the zip is written inside it. Only an exception yields
        // STATE_FILE_CREATE_FAILED; a false return from mkdirs does not.
        File bundlePath = new File(unzipAbsPath);
        try {
            if (!bundlePath.exists()) {
                bundlePath.mkdirs();
            }
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground mkdirs" + e);
            //创建文件夹失败
            return STATE_FILE_CREATE_FAILED;
        }

        String bundleZipFullPath = getBundleZipFullPath(resSetting, unzipRelativePath, version);
        // If HTTPS already tracks this URL, the thread blocks until that transfer gives any
        // response, relaying its progress meanwhile. An interrupt only ends the wait. Processing
        // then goes on to the cache check and the download.
        if (HTTPS.has(downloadUrl)) {
            //是重复地址
            TLog.i(TAG, "doInBackground downloadUrl already exists: " + downloadUrl + ", wait for download result");
            final CountDownLatch countDown = new CountDownLatch(1);
            HTTPS.addDownloadListener(downloadUrl, new HTTPS.Listener() {
                @Override
                public void onDownloadProgress(long now, long max) {
                    ResManager.getInstance().onResProgressChanged(downloadUrl, now, max);
                }

                @Override
                public void onHttpResponse(int code, String msg) {
                    countDown.countDown();
                }
            });
            try {
                countDown.await();
                TLog.i(TAG, "doInBackground downloadUrl wait done: " + downloadUrl);
            } catch (InterruptedException e1) {
                TLog.e(TAG, "doInBackground countDown await failed", e1);
            }
        }

        File file = new File(bundleZipFullPath);
        // Only a 0 result returns early; any cache failure falls through to a network download.
        if (useCache) {
            int cacheResult = tryUseCacheBundle(resSetting, unzipRelativePath, version, md5);
            if (cacheResult == 0) {
                return STATE_FILE_DOWNLOAD_CHECKED;
            }
        }

        TLog.d(TAG, "start download: " + downloadUrl);
        // The listener records success here; onHttpResponse code 0 is the only success signal, and
        // the flag is read right after downloadSync returns.
        final AtomicReference<Boolean> downloadSuccess = new AtomicReference<>(Boolean.FALSE);
        //下载文件，并检验md5等信息，判断是否要下载解压
        HTTPS.downloadSync(downloadUrl, file.getPath(), new HTTPS.Listener() {
            @Override
            public void onDownloadProgress(long now, long max) {
                ResManager.getInstance().onResProgressChanged(downloadUrl, now, max);
            }

            @Override
            public void onHttpResponse(int code, String msg) {
                if (code == 0) {
                    downloadSuccess.set(Boolean.TRUE);
                }
            }
        });
        if (!downloadSuccess.get()) {
            return STATE_FILE_DOWNLOAD_FAILED;
        }
        // Any exception from checking or unpacking, such as an IOException, becomes
        // STATE_FILE_DOWNLOAD_FAILED.
        try {
            return unzipFile(resSetting, unzipAbsPath, file, unzipRelativePath, md5, version);
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground Exception " + e);
            return STATE_FILE_DOWNLOAD_FAILED;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        TLog.d(TAG, "onPostExecute result");
        // Runs on the main thread after doInBackground. ResManager removes downloadUrl from its
        // in-flight set here, so the same URL can be started again.
        ResManager.getInstance().onResStateChanged(downloadUrl, result, unzipAbsPath);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }
}
