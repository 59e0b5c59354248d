/*
 * Obtains the skin file for the init flow and records its file and version in InitData. process
 * first tries a debug-only copy of a skin from a content URI into the cache directory, and
 * otherwise starts a SkinFileFetcher. On a failed fetch, the callback uses an existing local skin
 * if there is one. If there is none and the failure type is 1, it restarts the same fetcher with
 * its third argument set to true. Otherwise it ends the flow with SKIN_DOWNLOAD_FAILED. Network
 * outcomes are tracked as "box_tv_getskinkey"; a successful local copy is not tracked.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;
import android.net.Uri;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.SettingConstants;
import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;
import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.manager.download.FileFetcher;
import com.tencent.estv.ves.manager.download.SkinFileFetcher;
import com.tencent.estv.ves.shadow.common.LocalSwitchBean;
import com.tencent.estv.ves.utils.ESTUtil;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.L;

import java.io.File;
import java.io.InputStream;

public class FetchSkinTask extends FlowTask<InitData> implements FlowRecord
{
  private final Context mContext;
  private static final String TAG = "vessdk_FetchSkinTask";

  public FetchSkinTask(Context context)
  {
    this.mContext = context;
  }

  private FileFetcher getFileFetcher(InitData data, FlowTaskDispatcher<InitData> dispatcher)
  {
    // Captured once when the callback is built, so durations after a restart still count from the
    // first attempt, and time spent on the local attempt is excluded.
    final long startMills = System.currentTimeMillis();
    final FileFetcher downloader = new SkinFileFetcher();
    downloader.setCallback(new FileFetcher.Callback()
    {
      @Override
      public void onFail(String error, int type)
      {
        L.d(TAG, "SkinFile download fail, errorMsg:" + error + ", errorType:" + type);
        // The local skin is checked before the type 1 retry, so an existing local skin is used
        // even when a full download could still be tried.
        File localSkinFile = FilePath.FILE_SKIN;
        if (localSkinFile.exists())
        {
          L.d(TAG, "SkinFile download fail, use local: " + localSkinFile.getPath());
          data.skinVersion = ESTUtil.getSkinVersion(localSkinFile);
          data.skinFilePath = localSkinFile;
          long fetcherDuration = System.currentTimeMillis() - startMills;
          Track.getInstance().event("box_tv_getskinkey",
              Track.getInstance().buildAdditionParamsMap(
                  FlowTaskResult.ErrCode.SKIN_DOWNLOAD_FAILED.getValue() + "",
                  fetcherDuration + "",
                  error, 1 + ""));
          dispatcher.next();
        } else if (type == 1)
        {//patch失败后，再请求整包进行下载
          L.i(TAG, "SkinFile patch fail. try to get full skin again~");
          // Restarts the same downloader with this same callback, so its next result passes
          // through onFail or onSuccess again; the resourceMode matches the first start.
          downloader.start(mContext, data.initParamBean.resourceMode, true);
        } else
        {
          L.e(TAG, "skin task final fail! because download fail and local skin is not exist");
          long fetcherDuration = System.currentTimeMillis() - startMills;
          Track.getInstance().event("box_tv_getskinkey",
              Track.getInstance().buildAdditionParamsMap("-1", fetcherDuration + "", error, 1 + ""));
          // Ends the flow only when no local skin exists and the failure type is not 1.
          dispatcher.error(FlowTaskResult.ErrCode.SKIN_DOWNLOAD_FAILED.getValue(), error);
        }
      }

      @Override
      public void onSuccess(File skinFilePath, long version)
      {
        L.d(TAG, "SkinFile download success, version = " + version);
        data.skinVersion = version;
        data.skinFilePath = skinFilePath;
        long fetcherDuration = System.currentTimeMillis() - startMills;
        Track.getInstance().event("box_tv_getskinkey",
            Track.getInstance().buildAdditionParamsMap("0", fetcherDuration + ""));
        dispatcher.next();
      }
    });
    return downloader;
  }

  /**
   * 如果满足条件，使用本地皮肤
   *
   * @return true if use local skin and success，otherwise false
   */
  private boolean useLocalSkinIfNeed(InitData data, FlowTaskDispatcher<InitData> dispatcher)
  {
    LocalSwitchBean localSwitch = data.localSwitch;
    // Both Debug and isSkinLocalUpdate must be true; otherwise the method returns false and
    // process goes to the network.
    if (localSwitch.Debug && localSwitch.isSkinLocalUpdate)//使用本地皮肤
    {
      Uri uri = Uri.parse(SettingConstants.SKIN);
      InputStream inputStream = null;
      try
      {
        inputStream = mContext.getContentResolver().openInputStream(uri);
        // Copied to a fixed name in the app cache directory; any exception from opening or copying
        // is caught, and the method then returns false.
        File cacheSkinFile = new File(mContext.getCacheDir(), "est-local.skin");
        FileUtils.writeFileFromIS(cacheSkinFile, inputStream, false);
        if (cacheSkinFile.exists())
        {
          data.skinFilePath = cacheSkinFile;
          data.skinVersion = ESTUtil.getSkinVersion(cacheSkinFile);
          L.d(TAG, "useLocalSkinIfNeed success, local skinVersion:" + data.skinVersion);
          // Unlike the plugin task, a successful local copy sends no tracking event; returning
          // true stops process from also starting a download.
          dispatcher.next();
          return true;
        }
      } catch (Exception e)
      {
        L.e(TAG, "useLocalSkinIfNeed error. 加载本地皮肤失败:" + e.getMessage());
      } finally
      {
        FileUtils.closeIO(inputStream);
      }
      L.e(TAG, "useLocalSkinIfNeed use local fail");
    } else
    {
      L.d(TAG, "useLocalSkinIfNeed false. because demo skin switch is not open");
    }
    return false;
  }

  @Override
  public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher)
  {
    L.d(TAG, "FetchSkinTask start...");
    if (useLocalSkinIfNeed(data, dispatcher)) {
      return;
    }
    L.d(TAG, "try to get net skin");
    FileFetcher fileFetcher = getFileFetcher(data, dispatcher);
    // The third argument is false here; only the type 1 retry in onFail passes true.
    fileFetcher.start(mContext, data.initParamBean.resourceMode, false);
  }
}
