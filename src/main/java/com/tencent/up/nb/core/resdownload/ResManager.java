/*
 * Singleton that maps each resource type to its ResSetting, starts ResDownloadTask runs, and
 * passes their progress and results to registered listeners. init must run for a type before other
 * methods use it, since getResSetting returns null for unknown types. Jsbundles live under
 * cachePath/filePath/md5(url)/, and checkAndDownloadRes reads that directory's config to choose
 * between serving the cache and downloading. A set of in-flight URLs prevents duplicate tasks:
 * startDownloadTask fills it and onResStateChanged clears it. Version, time and
 * current-subdirectory records sit in each setting's SharedPreferences under the KEY_ prefixes.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.Files;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.manager.ResFileManager;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 资源管理器
 */
public class ResManager {
    public static final String DEFAULT_VERSION = "1";
    public static final String TYPE_JSBUNDLE = "jsbundle";

    public static final String KEY_VERSION = "version_";
    public static final String KEY_TIME = "time_";
    /**
     * This prefix begins with KEY_VERSION, so getAllResVersion must exclude keys starting with it
     * when collecting versions.
     */
    public static final String KEY_URL = "version_URLMD5";

    private static final String TAG = "ResManager";
    private static ResManager mInstance;
    /**
     * Filled only by init, with one setting per resource type; a setting is never replaced once
     * created.
     */
    private HashMap<String, ResSetting> settingHashMap = new HashMap<>();
    /**
     * URLs with a task in progress: added in startDownloadTask and removed in onResStateChanged.
     */
    private HashSet<String> downloadingUrl = new HashSet<>();

    /**
     * Copied before each notification, so a listener can add or remove listeners from inside a
     * callback.
     */
    protected final ArrayList<IResDealResultListener> mListeners = new ArrayList<>();

    public static synchronized ResManager getInstance() {
        if (mInstance == null) {
            mInstance = new ResManager();
        }
        return mInstance;
    }

    /**
     * Example: unzipRelativePath game gives game, a separator, then the MD5 hex of the URL;
     * checkAndDownloadRes builds the same layout inline.
     */
    private String getUrlUnzipRelativePath(String downloadUrl, String unzipRelativePath) {
        return unzipRelativePath + File.separator + Encrypt.md5(downloadUrl);
    }

    private void startDownloadTask(String resType, String downloadUrl, String md5, String unzipRelativePath,
            String version, String useCache) {
        // A second request for a URL already in flight is dropped silently; the caller gets the
        // first task's result through the listeners.
        if (downloadingUrl.contains(downloadUrl)) {
            TLog.w(TAG, "startDownloadTask downloadUrl = [" + downloadUrl + "], isdownloading,do not need start");
            return;
        }
        ResSetting setting = getResSetting(resType);
        downloadingUrl.add(downloadUrl);
        ResDownloadTask task = new ResDownloadTask(setting);
        // Runs on the shared thread pool, so several tasks can run in parallel. doInBackground
        // reads the array in exactly this order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{downloadUrl, md5, unzipRelativePath, useCache, version});
    }

    public synchronized void addListener(IResDealResultListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    /**
     * 检查并下载、解压资源包
     *
     * @param downloadUrl 资源地址
     * @param md5         资源包的MD5
     * @param filePath    资源包存储路径标识(如文件名)
     * @param useCache    true：如果本地有压缩包，不再从服务器下载，直接使用本地资源包 false：如果服务器有新的版本，则再下载，
     *                    否则，用本地的资源
     */
    public ConfigBean checkAndDownloadRes(String downloadUrl, String md5, String filePath, boolean useCache) {
        TLog.i(TAG, "checkAndDownloadRes() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + md5
                + "], pathId = [" + filePath + "], useCache = [" + useCache + "]");
        // Without filePath the URL's MD5 is used for both levels, giving md5(url)/md5(url).
        if (TextUtils.isEmpty(filePath)) {
            filePath = Encrypt.md5(downloadUrl);
        }

        String relativePath = filePath + File.separator + Encrypt.md5(downloadUrl);
        String bundleFullPath = getInstance().getLocalResPath(TYPE_JSBUNDLE, relativePath);
        ConfigBean config = ResFileManager.getConfig(bundleFullPath);

        // 有config并且有缓存，则加载本地缓存的资源并返回
        if (useCache && !TextUtils.isEmpty(config.moduleId) && !TextUtils.isEmpty(downloadUrl)) {
            // The bundle directory with a trailing "/", ready for file names to be appended.
            config.path = bundleFullPath;
            config.requireDownload = false;
            TLog.d(TAG, "本地有downloadUrl缓存: " + config.moduleId + " " + downloadUrl);
        } else {
            downloadJsBundle(downloadUrl, md5, filePath, useCache);
            config = null;
        }
        return config;
    }

    public boolean checkResExists(String downloadUrl, String md5, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            filePath = Encrypt.md5(downloadUrl);
        }

        String relativePath = filePath + File.separator + Encrypt.md5(downloadUrl);
        String bundleFullPath = getInstance().getLocalResPath(TYPE_JSBUNDLE, relativePath);
        ConfigBean config = ResFileManager.getConfig(bundleFullPath);

        TLog.i(TAG, "checkResExists() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + md5
                + "], pathId = [" + filePath + "], code = " + config.errorCode);
        // Only 1003 (missing or empty config) counts as absent; a config that fails to parse
        // (1002) still counts as existing.
        return config.errorCode != 1003;
    }

    /**
     * bundlePath must end with a separator. Removes target.zip and the target directory; any
     * failure is only logged.
     */
    public void deleteResFile(String bundlePath, String target) {
        String fileName = bundlePath + target + ".zip";
        String dirName = bundlePath + target + "/";
        TLog.d(TAG, "fileName=" + fileName);
        File file = new File(fileName);
        try {
            // 删除zip包
            if (file.exists()) {
                TLog.d(TAG, "file " + file.getName() + " deleted");
                file.delete();
            }
            // 删除解压文件
            File dir = new File(dirName);
            Files.deleteRecursive(dir);
        } catch (Exception e) {
            TLog.e(TAG, "delete old file  failed ");
        }
    }

    public void downloadJsBundle(String downloadUrl, String md5, String filePath, boolean useCache) {
        TLog.w(TAG, "downloadJsBundle() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + md5
                + "], pathId = [" + filePath + "], useCache = [" + useCache + "]");
        // The version is fixed to DEFAULT_VERSION, so the zip is stored as 1.zip inside the
        // URL-specific directory.
        String relativePath = getUrlUnzipRelativePath(downloadUrl, filePath);
        startDownloadTask(TYPE_JSBUNDLE, downloadUrl, md5, relativePath, DEFAULT_VERSION, useCache ? "1" : "0");
    }

    /**
     * Returns the saved version of each zip that still exists, keyed by bid with the version_
     * prefix removed. For a zip that is gone, it deletes the version and time records. Example:
     * key version_game/ab with value 1 maps game/ab to 1 if cachePath + game/ab/1.zip exists.
     */
    public Map<String, String> getAllResVersion(String resType) {
        SharedPreferences prefs = getResSetting(resType).getSharedPreferences();
        Map<String, ?> allPrefs = prefs.getAll();
        Map<String, String> versionMap = new HashMap<>();
        if (allPrefs != null) {
            Set<String> keys = allPrefs.keySet();
            for (String id : keys) {
                String prefix = getResSetting(resType).getCachePath();// 需要和bid字符串拼接成 完整的路径
                String version = "" + allPrefs.get(id);
                // The test is contains rather than startsWith, and the replace below removes every
                // occurrence of version_ in the key.
                if (!TextUtils.isEmpty(id) && id.contains(KEY_VERSION) && !id.startsWith(KEY_URL)) {
                    id = id.replace(KEY_VERSION, "");
                    String key = id;
                    if (!TextUtils.isEmpty(key)) {
                        key = key.replaceAll(KEY_VERSION, "").replaceAll(KEY_TIME, "");
                    }
                    String fileName = prefix + key + "/" + version;
                    try {
                        File file = new File(fileName + ".zip");
                        if (file.exists()) {
                            versionMap.put(id, version);
                        } else {
                            getResSetting(resType).getSharedPreferences().edit().remove(KEY_VERSION + key).commit();
                            getResSetting(resType).getSharedPreferences().edit().remove(KEY_TIME + key).commit();
                        }
                    } catch (Exception e) {
                        TLog.e(TAG, "versionMaptoJson " + fileName + ", " + e);
                    }
                }
            }
        }
        return versionMap;
    }

    /**
     * Returns 0 when no time was recorded for bid.
     */
    public long getLocalResCreateTime(String resType, String bid) {
        ResSetting setting = getInstance().getResSetting(resType);
        SharedPreferences shared = setting.getSharedPreferences();
        return shared.getLong(KEY_TIME + bid, 0);
    }

    /**
     * Returns the subdirectory name unzipFile last recorded for this group, or an empty string.
     */
    public String getLocalResMD5(String resType, String bid) {
        ResSetting setting = getInstance().getResSetting(resType);
        SharedPreferences shared = setting.getSharedPreferences();
        return shared.getString(KEY_URL + bid, "");
    }

    /**
     * Throws NullPointerException if init was not called for resType.
     */
    public String getLocalResPath(String resType, String bid) {
        ResSetting setting = getResSetting(resType);
        return setting.getCachePath() + bid + "/";
    }

    public String getLocalResVersion(String resType, String bid) {
        ResSetting setting = getInstance().getResSetting(resType);
        SharedPreferences shared = setting.getSharedPreferences();
        return shared.getString(KEY_VERSION + bid, "");
    }

    public ResSetting getResSetting(String resType) {
        return settingHashMap.get(resType);
    }

    /**
     * A stored version that is missing or not numeric gives 0; a non-numeric one is also logged.
     */
    public long getResVersion(String resType, String bid) {
        ResSetting setting = getResSetting(resType);
        SharedPreferences shared = setting.getSharedPreferences();
        String versionSaved = shared.getString(KEY_VERSION + bid, "0");
        long result = 0;
        try {
            result = Long.parseLong(versionSaved);
        } catch (Exception e) {
            TLog.e(TAG, "checkH5Zip " + e);
        }
        return result;
    }

    /**
     * A later call for the same resType keeps the first setting and ignores the new context and
     * cachePath.
     */
    public void init(Context context, String resType, String cachePath) {
        ResSetting setting = settingHashMap.get(resType);
        if (setting == null) {
            setting = new ResSetting(context, resType, cachePath);
            settingHashMap.put(resType, setting);
        }
    }

    /**
     * Delegates to ResDownloadTask, which only checks that the preloaded zip exists.
     */
    public boolean isBundlePackagePreloaded(String downloadUrl, String md5, String packageRelativePath) {
        return ResDownloadTask.isBundlePackagePreloaded(downloadUrl, packageRelativePath);
    }

    /**
     * Called by tasks from background threads. It is synchronized with addListener and
     * removeListener, so each snapshot of the list is consistent.
     */
    protected synchronized void onResProgressChanged(final String url, long now, long max) {
        ArrayList<IResDealResultListener> list = new ArrayList<>(mListeners);
        for (IResDealResultListener l : list) {
            l.onResDownloadProgress(url, now, max);
        }
    }

    /**
     * Called from onPostExecute. The URL is cleared before notifying, so a listener can start the
     * same URL again from its callback.
     */
    protected synchronized void onResStateChanged(final String downloadUrl, int state, String path) {
        if (downloadingUrl.contains(downloadUrl)) {
            downloadingUrl.remove(downloadUrl);
        }
        ArrayList<IResDealResultListener> list = new ArrayList<>(mListeners);
        for (IResDealResultListener l : list) {
            l.onResDownloadFinish(downloadUrl, state, path);
        }
    }

    public synchronized void removeListener(IResDealResultListener l) {
        mListeners.remove(l);
    }

    /**
     * Tries the local or preloaded zip for version 1 synchronously on the calling thread, without
     * starting a task or notifying listeners. Returns true only when it was verified and unpacked.
     */
    public boolean usePreloadBundleIfPossible(String downloadUrl, String md5, String packageRelativePath) {
        String unzipRelativePath = getUrlUnzipRelativePath(downloadUrl, packageRelativePath);
        ResSetting setting = getResSetting(TYPE_JSBUNDLE);
        int result = ResDownloadTask.tryUseCacheBundle(setting, unzipRelativePath, DEFAULT_VERSION, md5);
        return result == ResDownloadTask.STATE_FILE_DOWNLOAD_CHECKED;
    }
}
