/*
 * Resolves the skin package for the init flow and stores its file and version in initData. Like
 * the plugin step, it first tries a debug-only local copy, then downloads through SkinFileFetcher.
 * If the download fails, it falls back to the cached FilePath.FILE_SKIN. If that cache is missing
 * and the failure type is 1, it restarts the same fetcher with its last argument set to true.
 * Failures with no cache and any other type end the flow with an error.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.net.Uri;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.download.FileFetcher;
import com.tencent.estv.livesdk.pluginproc.download.SkinFileFetcher;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;
import com.tencent.tga.tlog.TLog;

import java.io.File;
import java.io.InputStream;

/**
 * FetchSkinTask
 * <p>
 * 1、使用网络下载的皮肤包(est.skin)。
 */
public class FetchSkinTask extends FlowTask<InitData> implements FlowRecord {

    private static final String TAG = "livesdk_FetchSkinTask";

    private final Context mContext;

    public FetchSkinTask(Context context) {
        mContext = context;
    }

    private FileFetcher getFileFetcher(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        // Captured only once, so a restarted download still reports time measured from the first
        // attempt.
        long opStartTimestamp = System.currentTimeMillis();
        FileFetcher skinDownloader = new SkinFileFetcher();
        skinDownloader.setCallback(new FileFetcher.Callback() {

            @Override
            public void onSuccess(File file, long skinVersion) {
                TLog.i(TAG, "SkinFile download success, version: " + skinVersion);
                initData.skinVersion = skinVersion;
                initData.skinFilePath = file;
                Track.getInstance().event("box_tv_getskinkey", Track.getInstance().buildAdditionParamsMap("0", System.currentTimeMillis() - opStartTimestamp + ""));
                dispatcher.next();
            }

            @Override
            public void onFail(String msg, int type) {
                TLog.e(TAG, "SkinFile download fail, errorType:" + type + ", errorMsg:" + msg);

                // 如果失败了, 采用缓存的皮肤
                File cacheSkin = FilePath.FILE_SKIN;
                // A cached skin takes priority over any retry: its version is read from the file
                // and the flow continues without a tracking event.
                if (cacheSkin.exists()) {
                    TLog.i(TAG, "SkinFile download fail, change to use local skin: " + cacheSkin.getPath());
                    initData.skinVersion = ESTUtil.getSkinVersion(cacheSkin);
                    initData.skinFilePath = cacheSkin;
                    dispatcher.next();
                    return;
                }
                // 如果本地皮肤丢了，强制获取一次全量皮肤包(因为patch包可能失效)
                if (type == 1) {
                    TLog.w(TAG, "SkinFile patch fail. try to get full skin again~");
                    skinDownloader.start(mContext, initData.initParamBean.resourceMode, true);
                    return;
                }

                TLog.e(TAG, "skin task final fail! because download fail and local skin is not exist");
                // The final failure event sends code "-1", the elapsed milliseconds, the failure
                // message and a "1" field, which is one field more than the plugin step sends.
                Track.getInstance().event("box_tv_getskinkey", Track.getInstance().buildAdditionParamsMap("-1", System.currentTimeMillis() - opStartTimestamp + "", msg, "1"));
                dispatcher.error(msg);
            }
        });
        return skinDownloader;
    }

    // 判断是否加载demo的本地皮肤包
    private boolean useLocalSkinIfNeed(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        LocalSwitchBean localSwitch = initData.localSwitch;
        // Both Debug and isSkinLocalUpdate must be set; otherwise the method returns false and the
        // download path is used.
        if (localSwitch.Debug && localSwitch.isSkinLocalUpdate) {
            InputStream is = null;
            try {
                Uri skinUri = Uri.parse("content://com.tencent.estvdemo.cross.fileprovider/plugin/est.skin");
                is = mContext.getContentResolver().openInputStream(skinUri);
                // The provider content is copied into the cache dir as est-local.skin, and that
                // copy becomes initData.skinFilePath.
                File outFile = new File(mContext.getCacheDir(), "est-local.skin");
                FileUtils.writeFileFromIS(outFile, is, false);
                if (outFile.exists()) {
                    initData.skinFilePath = outFile;
                    initData.skinVersion = ESTUtil.getSkinVersion(outFile);
                    TLog.d(TAG, "useLocalSkinIfNeed success, local skinVersion:" + initData.skinVersion);
                    dispatcher.next();
                    // true means dispatcher.next() has already been called, so process returns
                    // without starting a download.
                    return true;
                }
            } catch (Exception e) {
                // Any exception is logged and the method returns false, so process falls back to
                // downloading.
                TLog.e(TAG, "useLocalSkinIfNeed error. 加载本地皮肤失败:" + e.getMessage());
            } finally {
                FileUtils.closeIO(is);
            }
            TLog.e(TAG, "useLocalSkinIfNeed fail");
            return false;
        }
        TLog.d(TAG, "useLocalSkinIfNeed false. because demo skin switch is not open");
        return false;
    }

    @Override
    public void process(final InitData initData, final FlowTaskDispatcher<InitData> dispatcher) {
        TLog.d(TAG, "FetchSkinTask start...");
        if (useLocalSkinIfNeed(initData, dispatcher)) {
            return;
        }
        TLog.d(TAG, "try to get net skin");
        FileFetcher fileFetcher = getFileFetcher(initData, dispatcher);
        // Unlike the restart in onFail, the first attempt passes false as the last argument.
        fileFetcher.start(mContext, initData.initParamBean.resourceMode, false);
    }

}
