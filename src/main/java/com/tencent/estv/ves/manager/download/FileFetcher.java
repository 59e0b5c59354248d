/*
 * Keeps one local resource file current from a config-center update entry. start seeds the file
 * from assets or a game path when it is missing, asks the subclass for the entry, then either
 * reports the local file as current or downloads. In download the bytes are saved under a random
 * temp name and hash-checked, then moved over the local file or merged as a skin patch. Subclasses
 * provide the file, version, source path and entry. getUpdateCfg must run before shouldUsePatch
 * because a subclass may decide patch use inside it. Each outcome reaches the single Callback, if
 * one is set.
 */
package com.tencent.estv.ves.manager.download;

import android.content.Context;

import com.github.sisong.ApkPatch;
import com.tencent.estv.http.HttpClient;
import com.tencent.estv.http.HttpFileCallback;
import com.tencent.estv.ves.manager.bean.UpdateCfg;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * 文件拉取类。子类提供文件名、本地路径、版本、更新配置以及是否使用补丁包。
 * 文件拉取流程：
 * 先复制到内部文件夹（本地文件不存在时）--> 从配置中心获取更新信息 --> 按子类规则判断用完整包or补丁包 --> 下载、校验hash并替换本地文件，结果通过Callback回调。
 */
public abstract class FileFetcher {

    /**
     * Log tag supplied by the subclass; used for every log line here.
     */
    protected abstract String getTag();

    //文件拉取失败
    public static final int FETCH_FAIL_TYPE_PATCH = 1;//补丁包合并异常
    public static final int FETCH_FAIL_TYPE_HASH = 2;//校验失败
    public static final int FETCH_FAIL_TYPE_HTTP = 3;//http下载失败
    public static final int FETCH_FAIL_TYPE_CONFIG = 4;//配置中心获取updatecfg失败

    /**
     * download picks patch handling by these values, so any subclass other than PluginFileFetcher
     * is handled as skin.
     */
    public static final String FETCHER_TYPE_PLUGIN = "plugin";
    public static final String FETCHER_TYPE_SKIN = "skin";

    public interface Callback {
        void onSuccess(File file, long newVersion);

        void onFail(String msg, int failType);//failType见 FETCH_FAIL_TYPE_*
    }

    /**
     * When null, success and failure results are dropped without notice.
     */
    private Callback mCallback;

    /**
     * Set this before start, or the results of that run are lost.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * @param forceUseFull 是否强制使用完整包
     */
    public void start(Context context, int defSourceType, boolean forceUseFull) {
        // Subclass-defined target; it is both the seed destination and the file replaced after
        // download.
        File localFile = localFile();
        // The seed copy runs only when the file is absent, so a file already updated by a download
        // is never overwritten by the bundled copy.
        if (!localFile.exists()) {//本地文件不存在，拷贝新的文件到内部
            L.d(getTag(), "resourceMode = "+defSourceType);
            //文件来源，如果是1，是assets目录， 如果是2，是box sdk
            if (defSourceType==1){
                // Source type 1 copies the asset named by fileName().
                copyFromAssets(context,fileName(),localFile);
            }else if (defSourceType==2){
                // Source type 2 copies from the subclass's game path; any other value copies
                // nothing, and the version below is read from whatever is on disk.
                copyFromPath(fromGameFilePath(), localFile);
            }
        }
        // Read before the entry is fetched because SkinFileFetcher uses it to choose between patch
        // and full.
        long localVersion = getFileVersion(localFile);
        // Must come before the shouldUsePatch calls below, since SkinFileFetcher sets its patch
        // flag here.
        String updateCfgContent = getUpdateCfg(forceUseFull, localVersion);
        // A null or empty entry ends the run with a CONFIG failure, and nothing is downloaded.
        if (StringUtils.isNullOrEmpty(updateCfgContent)) {
            onFetchFail("fetch file fail.because updateCfgStr from net is empty ", FETCH_FAIL_TYPE_CONFIG);
            return;
        }
        // On the skin patch path this string is the nested patch object, so the url, hash and ver
        // come from the patch.
        UpdateCfg updateCfg = GsonUtils.fromJson(updateCfgContent, UpdateCfg.class);

        // The patch path skips the version check here because SkinFileFetcher already compared
        // versions when it chose the patch.
        if (shouldUsePatch()) {
            L.d(getTag(), "fetch file. ready to download patch");
            download(updateCfg);
        } else {
            // Example: local 5, net 5 reports success with 5 and does not download; net 6
            // downloads.
            if (updateCfg.ver <= localVersion) {//无需更新
                L.i(getTag(), "fetch file success. local file is already up to date. localVersion:" + localVersion + ", netVersion:" + updateCfg.ver);
                onFetchSuccess(localFile, localVersion);
                return;
            }
            L.d(getTag(), "fetch file. ready to download full file. localVersion:" + localVersion + ", netVersion:" + updateCfg.ver);
            download(updateCfg);
        }
    }

    /**
     * An IOException is only logged; start goes on and reads the version of whatever file exists.
     */
    private void copyFromAssets(Context context, String assetFileName, File localFile) {
        L.d(getTag(), String.format("copyFromAssets: assetsName = %s, destFile = %s", assetFileName, localFile.getPath()));
        try {
            InputStream in = context.getAssets().open(assetFileName);
            FileUtils.writeFileFromIS(localFile,in,false);
        } catch (IOException e) {
            L.e(getTag(), "copyFromAssets error:" + e.getMessage());
        }
    }

    /**
     * 从游戏本地目录(BOX SDK) 拷贝文件到内部目录
     *
     * @param srcFile  游戏本地文件
     * @param destFile 内部文件
     */
    private void copyFromPath(String srcFile, File destFile) {
        L.d(getTag(), String.format("copyFromGame: srcFile = %s, destFile = %s", srcFile, destFile.getPath()));
        // Reports no error to start; a failed copy shows up later only through the version read
        // and the later steps.
        FileUtils.copyFile(new File(srcFile), destFile);
    }

    private void download(final UpdateCfg updateCfg) {
        // Decided by runtime class: a PluginFileFetcher is "plugin", and anything else is "skin".
        String fetchType = this instanceof PluginFileFetcher ? FETCHER_TYPE_PLUGIN : FETCHER_TYPE_SKIN;
        L.d(getTag(), "download begin, updateCfg:" + updateCfg.toString());
        // Each outcome of the HTTP download comes back through this HttpFileCallback.
        HttpClient.getInstance().download(updateCfg.url, new HttpFileCallback() {
            @Override
            public void onFail(int code, String errorMsg) {
                // An HTTP failure leaves the local file untouched.
                onFetchFail("download fail. code:" + code + ", errorMsg:" + errorMsg, FETCH_FAIL_TYPE_HTTP);
            }

            @Override
            public void onSuccess(byte[] data) {
                //先存入内部临时文件中。暂不替换正式文件
                File tmpFile = new File(FilePath.DIR_TMP, UUID.randomUUID().toString());//临时文件使用随机名
                // The name is a fresh random UUID, so a clash is unlikely; any leftover file is
                // removed before writing.
                if (tmpFile.exists()) {
                    FileUtils.deleteFile(tmpFile);
                }
                FileUtils.byteArray2File(data, tmpFile);
                // The computed hash string must equal updateCfg.hash exactly, including letter
                // case.
                String hash = FileUtils.getFileHash256ToString(tmpFile);
                // On a mismatch the temp file is deleted and the local file is kept, so a bad
                // download never replaces it.
                if (!updateCfg.hash.equals(hash)) {
                    FileUtils.deleteFile(tmpFile);
                    onFetchFail("download success. but check hash wrong:" + hash, FETCH_FAIL_TYPE_HASH);
                    return;
                }
                File localFile = localFile();
                // Asked again after the download; for SkinFileFetcher this returns the flag set by
                // the latest getUpdateCfg call.
                if (!shouldUsePatch()) {
                    L.i(getTag(), "download handle full file success.");
                    // The verified full package replaces the local file, and the new version
                    // reported is the entry's ver.
                    FileUtils.moveFile(tmpFile, localFile);
                    onFetchSuccess(localFile, updateCfg.ver);
                    return;
                }
                // Reached only when the subclass reports patch use; only the skin branch merges
                // the patch and calls back.
                switch (fetchType) {
                    case FETCHER_TYPE_SKIN:
                        L.i(getTag(), "download handle skin patch");
                        handleSkinPatch(tmpFile, updateCfg.ver);
                        break;
                    case FETCHER_TYPE_PLUGIN:
                        L.i(getTag(), "download handle plugin patch");
                        break;
                    default:
                        L.i(getTag(), "download handle unknown patch. fetchType:" + fetchType);
                        break;
                }
            }
        });
    }

    /**
     * updateCfg 应使用完整包？或补丁包？
     *
     * @return true 使用补丁包，false使用完整包
     */
    abstract boolean shouldUsePatch();

    /**
     * 获取更新下载地址/hash值等信息
     *
     * @param forceUseFull 是否要强制使用完整包
     * @param localVersion 本地文件版本
     * @return updateCfg 配置字符串，为空表示获取失败
     */
    abstract String getUpdateCfg(boolean forceUseFull, long localVersion);

    /**
     * @return 返回文件名称
     */
    abstract String fileName();

    /**
     * 本地的路径
     *
     * @return 本地文件
     */
    abstract File localFile();

    /**
     * Source of the seed copy when start receives source type 2.
     */
    abstract String fromGameFilePath();

    /**
     * Called in start even right after a seed copy that may have failed, so it may be handed a
     * missing file.
     */
    abstract long getFileVersion(File localFile);

    /**
     * 合并补丁包
     */
    private void handleSkinPatch(File downFile, long fullNetVersion) {
        // Any exception from unzip, patch or move becomes a PATCH failure.
        try {
            File localFile = localFile();
            // Unzips into the same temp directory that findPatchFile scans, so the patch is found
            // by name only.
            FileUtils.unZip(downFile.getPath(), FilePath.DIR_TMP.getPath());
            File patchFile = findPatchFile();
            if (patchFile == null) {
                onFetchFail("skin patch fail. because patchFile is null", FETCH_FAIL_TYPE_PATCH);
                return;
            }
            L.d(getTag(), "handleSkinPatch patchFileName:" + patchFile.getName());

            // Fixed output name, so each merge writes to the same path in DIR_TMP.
            File mergeFile = new File(FilePath.DIR_TMP, "est-skin-ves-patched.zip");
            // Merges the current local file with the patch into mergeFile; the code treats 0 as
            // success and any other value as failure.
            int patchRes = ApkPatch.patch(localFile.getAbsolutePath(), patchFile.getAbsolutePath(), mergeFile.getAbsolutePath());

            // The downloaded zip and the extracted patch are deleted before the result is checked,
            // so both are gone after success and after failure.
            if (downFile.exists()) {
                FileUtils.deleteFile(downFile);
            }
            if (patchFile.exists()) {
                FileUtils.deleteFile(patchFile);
            }

            if (patchRes != 0) {
                L.e(getTag(), "handleSkinPatch fail. patchRes:" + patchRes);
                if (mergeFile.exists()) {
                    FileUtils.deleteFile(mergeFile);
                }
                onFetchFail("skin patch fail. patchRes:" + patchRes, FETCH_FAIL_TYPE_PATCH);
                return;
            }
            L.w(getTag(), "handleSkinPatch success! fullNetVersion:" + fullNetVersion);
            // Only a successful merge replaces the local file.
            FileUtils.moveFile(mergeFile, localFile);
            onFetchSuccess(localFile, fullNetVersion);
        } catch (Exception e) {
            L.e(getTag(), "handleSkinPatch error:" + e.getMessage());
            onFetchFail("skin patch error:" + e.getMessage(), FETCH_FAIL_TYPE_PATCH);
        }
    }

    /**
     * tmp目录查找文件名包含patch的文件
     *
     * @return 返回找到的patch文件，如果没有找到返回null
     */
    private File findPatchFile() {
        // Matches any name containing "patch". UUID temp names are hex and dashes, so they never
        // match, but the merge output name does, so it must not be left in DIR_TMP.
        List<File> list = FileUtils.listFilesInDirWithFilter(FilePath.DIR_TMP, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name != null && name.contains("patch");
            }
        });
        // Takes the first match in the listing's order; an empty list yields null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every failure path above funnels through here with one FETCH_FAIL_TYPE_* code.
     */
    private void onFetchFail(String msg, int failType) {
        if (mCallback != null) {
            mCallback.onFail(msg, failType);
        }
    }

    /**
     * The version passed here is what the callback receives as the new version.
     */
    private void onFetchSuccess(File localFile, long localVersion) {
        if (mCallback != null) {
            mCallback.onSuccess(localFile, localVersion);
        }
    }
}
