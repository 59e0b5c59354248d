/*
 * Keeps one local resource file current against a remote update config and reports the outcome
 * through a single Callback. start seeds the local file from a bundled copy when it is missing,
 * reads its version and asks the subclass for an update config JSON. It then either reports the
 * local file as current or downloads the config's url to a temporary file, checks it against the
 * config's hash, and copies it over the local file or, for skin patches, unzips and applies it
 * with ApkPatch. shouldUsePatch is read after getUpdateCfg in start and again in the download
 * callback, so it must not change in between.
 */
package com.tencent.estv.livesdk.pluginproc.download;

import android.content.Context;

import com.github.sisong.ApkPatch;
import com.tencent.estv.http.HttpClient;
import com.tencent.estv.http.HttpFileCallback;
import com.tencent.estv.ves.manager.bean.UpdateCfg;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.StringUtils;
import com.tencent.tga.tlog.TLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public abstract class FileFetcher {

    /**
     * 拉取皮肤包
     */
    public static final String FETCHER_TYPE_SKIN = "skin";
    /**
     * 拉取插件包
     */
    public static final String FETCHER_TYPE_PLUGIN = "plugin";

    /**
     * Failure kinds passed to Callback.onFail: PATCH when applying a skin patch fails or throws,
     * HASH when the downloaded bytes don't match updateCfg.hash, HTTP when the download itself
     * fails, and CONFIG when the subclass returns an empty config.
     */
    public static final int FETCH_FAIL_TYPE_PATCH = 1;
    public static final int FETCH_FAIL_TYPE_HASH = 2;
    public static final int FETCH_FAIL_TYPE_HTTP = 3;
    public static final int FETCH_FAIL_TYPE_CONFIG = 4;

    /**
     * fileVer in onSuccess is the version of the reported file: the local version when no download
     * was needed, otherwise updateCfg.ver.
     */
    public interface Callback {
        void onSuccess(File file, long fileVer);

        void onFail(String errMsg, int failType);
    }

    /**
     * Read once into a local in onFetchFail and onFetchSuccess, so the null check and the call use
     * the same reference; with no callback set, results are dropped.
     */
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    protected abstract String getTag();

    /**
     * resourceMode picks the seed source for a missing local file: 1 copies the asset named by
     * fileName, 2 copies the path from fromGameFilePath, and any other value copies nothing.
     * forceReDownload is only handed on to getUpdateCfg.
     */
    public void start(Context context, int resourceMode, boolean forceReDownload) {
        File file = localFile();
        if (!file.exists()) {
            TLog.i(getTag(), "resourceMode: " + resourceMode);
            // 1: 从 assets 拷贝; 2: 从游戏提供的路径拷贝
            if (resourceMode == 1) {
                copyFromAssets(context, fileName(), file);
            } else if (resourceMode == 2) {
                String fromFilePath = fromGameFilePath();
                copyFromPath(fromFilePath, file);
            }
        }

        long localVer = getFileVersion(file);
        String updateCfgStr = getUpdateCfg(forceReDownload, localVer);
        if (StringUtils.isNullOrEmpty(updateCfgStr)) {
            onFetchFail("fetch file fail.because updateCfgStr from net is empty ", FETCH_FAIL_TYPE_CONFIG);
            return;
        }
        UpdateCfg updateCfg = GsonUtils.fromJson(updateCfgStr, UpdateCfg.class);
        long netVer = updateCfg.ver;
        // A patch is downloaded without a version check here, because the subclass compared
        // versions when it chose the patch. Otherwise, with localVer 5, netVer 5 reports the local
        // file with version 5, while netVer 6 downloads the full file.
        if (shouldUsePatch()) {
            TLog.d(getTag(), "fetch file. ready to download patch");
            download(updateCfg);
        } else if (netVer <= localVer) {
            TLog.i(getTag(), "fetch file success. local file is already up to date. localVersion:" + localVer + ", netVersion:" + netVer);
            onFetchSuccess(file, localVer);
        } else {
            TLog.d(getTag(), "fetch file. ready to download full file. localVersion:" + localVer + ", netVersion:" + netVer);
            download(updateCfg);
        }

    }

    /**
     * 是否使用增量升级包
     */
    abstract boolean shouldUsePatch();

    abstract long getFileVersion(File localFile);

    abstract String getUpdateCfg(boolean forceReDownload, long localVer);

    abstract File localFile();

    abstract String fromGameFilePath();

    abstract String fileName();

    private void copyFromAssets(Context context, String assetsFileName, File desFile) {
        TLog.i(getTag(), "copyFromAssets, assetsName: " + assetsFileName + ", destFile: " + desFile.getPath());
        try {
            FileUtils.writeFileFromIS(desFile, context.getAssets().open(assetsFileName), false);
        } catch (IOException e) {
            TLog.e(getTag(), "copyFromAssets error:" + e.getMessage());
        }
    }

    private void copyFromPath(String srcFilePath, File desFile) {
        TLog.i(getTag(), "copyFromGame, srcFile: " + srcFilePath + ", destFile: " + desFile.getPath());
        FileUtils.copyFile(new File(srcFilePath), desFile);
    }

    private void download(final UpdateCfg updateCfg) {
        TLog.d(getTag(), "download begin, updateCfg:" + updateCfg.toString());
        // The runtime class decides: PluginFileFetcher counts as plugin, and every other subclass
        // counts as skin.
        final String fetchType = this instanceof PluginFileFetcher ? FETCHER_TYPE_PLUGIN : FETCHER_TYPE_SKIN;
        HttpClient.getInstance().download(updateCfg.url, new HttpFileCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // A random name in DIR_TMP keeps this download apart from other files there; any
                // file already under that name is removed first.
                File tmpDownloadFile = new File(FilePath.DIR_TMP, UUID.randomUUID().toString());
                if (tmpDownloadFile.exists()) {
                    FileUtils.deleteFile(tmpDownloadFile);
                }
                FileUtils.byteArray2File(bytes, tmpDownloadFile);

                String hash = FileUtils.getFileHash256ToString(tmpDownloadFile);
                //check hash
                if (!updateCfg.hash.equals(hash)) {
                    FileUtils.deleteFile(tmpDownloadFile);
                    onFetchFail("download success. but check hash wrong:" + hash, FETCH_FAIL_TYPE_HASH);
                    return;
                }

                File desFile = localFile();

                if (!shouldUsePatch()) {
                    TLog.i(getTag(), "download handle full file success.");
                    FileUtils.copyFile(tmpDownloadFile, desFile);
                    FileUtils.deleteFile(tmpDownloadFile);
                    onFetchSuccess(desFile, updateCfg.ver);
                    return;
                }

                // Skin patches go to handleSkinPatch, which reads the temporary archive, so
                // deleting that archive must stay after the switch.
                switch (fetchType) {
                    case FETCHER_TYPE_SKIN:
                        TLog.i(getTag(), "download handle skin patch");
                        handleSkinPatch(tmpDownloadFile, updateCfg.ver);
                        break;
                    case FETCHER_TYPE_PLUGIN:
                        TLog.i(getTag(), "download handle plugin patch");
                        break;
                    default:
                        TLog.i(getTag(), "download handle unknown patch. fetchType:" + fetchType);
                        break;
                }
                FileUtils.deleteFile(tmpDownloadFile);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                onFetchFail("download fail. code:" + code + ", errorMsg:" + errorMsg, FETCH_FAIL_TYPE_HTTP);
            }
        });
    }

    /**
     * Returns the first file in DIR_TMP whose name contains "patch", or null when there is none.
     * When several files match, which one comes first depends on the listing order.
     */
    private File findPatchFile() {
        List<File> patchFiles = FileUtils.listFilesInDirWithFilter(FilePath.DIR_TMP, new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name != null && name.contains("patch");
            }
        });
        return (patchFiles.isEmpty()) ? null : patchFiles.get(0);
    }

    /**
     * Unpacks the downloaded archive into DIR_TMP, finds the patch file in it and applies it with
     * ApkPatch.patch(old file, patch, output), where any result other than 0 is a failure. On
     * success the output replaces the local file and is reported with netVer. After a patch
     * attempt both the patch file and the output are deleted, and any exception is reported as
     * FETCH_FAIL_TYPE_PATCH.
     */
    private void handleSkinPatch(File tmpPatchFile, long netVer) {
        try {
            File desLocalFile = localFile();
            FileUtils.unZip(tmpPatchFile.getPath(), FilePath.DIR_TMP.getPath());

            File realPatchFile = findPatchFile();
            if (realPatchFile == null) {
                onFetchFail("skin patch fail. because tmpPatchFile is null", FETCH_FAIL_TYPE_PATCH);
                return;
            }
            TLog.d(getTag(), "handleSkinPatch tmpPatchFile:" + realPatchFile.getName());

            File tmpPatchSaveFile = new File(FilePath.DIR_TMP, "est-skin-live-patched.zip");

            int patchRes = ApkPatch.patch(desLocalFile.getAbsolutePath(), realPatchFile.getAbsolutePath(), tmpPatchSaveFile.getAbsolutePath());
            FileUtils.deleteFile(realPatchFile);
            if (patchRes != 0) {
                TLog.e(getTag(), "handleSkinPatch fail. patchRes:" + patchRes);
                onFetchFail("skin patch fail. patchRes:" + patchRes, FETCH_FAIL_TYPE_PATCH);
            } else {
                TLog.w(getTag(), "handleSkinPatch success! fullNetVersion:" + netVer);
                FileUtils.copyFile(tmpPatchSaveFile, desLocalFile);
                onFetchSuccess(desLocalFile, netVer);
            }
            FileUtils.deleteFile(tmpPatchSaveFile);
        } catch (Exception e) {
            TLog.e(getTag(), "handleSkinPatch error:" + e.getMessage());
            onFetchFail("skin patch error:" + e.getMessage(), FETCH_FAIL_TYPE_PATCH);
        }
    }

    private void onFetchFail(String errMsg, int failType) {
        Callback callback = mCallback;
        if (callback != null) {
            callback.onFail(errMsg, failType);
        }
    }

    private void onFetchSuccess(File file, long fileVer) {
        Callback callback = mCallback;
        if (callback != null) {
            callback.onSuccess(file, fileVer);
        }
    }
}
