/*
 * Obtains the plugin zip for the init flow and records its file and version in InitData. process
 * first tries a debug-only path that copies a plugin from a content URI into the cache directory.
 * If that does not succeed, it starts a PluginFileFetcher whose callback takes the downloaded
 * file, falls back to a previously stored plugin file, or ends the flow with
 * PLUGIN_DOWNLOAD_FAILED. Outcomes are reported as "box_tv_getplugin" events, with durations
 * measured from one start time shared by both paths.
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
import com.tencent.estv.ves.manager.download.PluginFileFetcher;
import com.tencent.estv.ves.shadow.common.LocalSwitchBean;
import com.tencent.estv.ves.utils.ESTUtil;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.L;

import java.io.File;
import java.io.InputStream;

public class FetchPluginTask extends FlowTask<InitData> implements FlowRecord
{
  private final Context mContext;
  private final static String TAG = "vessdk_FetchPluginTask";

  public FetchPluginTask(Context context)
  {
    this.mContext = context;
  }

  /**
   * @param startMills 获取插件开始的时间戳
   */
  private FileFetcher getFileFetcher(final InitData data, final FlowTaskDispatcher<InitData> dispatcher, final long startMills)
  {
    // The callback closes over data, dispatcher and startMills, so the fetch result advances this
    // same flow; the fetcher is returned unstarted and process starts it.
    FileFetcher fetcher = new PluginFileFetcher();
    fetcher.setCallback(new FileFetcher.Callback()
    {
      @Override
      public void onFail(String error, int type)
      {
        L.d(TAG, "ves PluginFile download fail, error = " + error);
        // If the download fails, a plugin previously stored at FilePath.FILE_VES_PLUGIN is used
        // and the flow still advances.
        File localPluginFile = FilePath.FILE_VES_PLUGIN;
        if (localPluginFile.exists())
        {
          L.d(TAG, "ves PluginFile download fail, use local: " + localPluginFile.getPath());
          data.pluginVersion = ESTUtil.getPluginVersion(localPluginFile);
          data.pluginZipFile = localPluginFile;
          long fetcherDuration = System.currentTimeMillis() - startMills;
          // The fallback reports the SKIN_DOWNLOAD_FAILED code with flag "1"; a failure with no
          // local file reports "-1" instead.
          Track.getInstance().event("box_tv_getplugin",
              Track.getInstance().buildAdditionParamsMap(
                  FlowTaskResult.ErrCode.SKIN_DOWNLOAD_FAILED.getValue() + "",
                  fetcherDuration + "", 1 + ""));
          dispatcher.next();
        } else
        {
          long fetcherDuration = System.currentTimeMillis() - startMills;
          Track.getInstance().event("box_tv_getplugin",
              Track.getInstance().buildAdditionParamsMap("-1", fetcherDuration + "", 1 + ""));
          // Ends the flow only when the download failed and no local plugin file exists.
          dispatcher.error(FlowTaskResult.ErrCode.PLUGIN_DOWNLOAD_FAILED.getValue(), error);
        }
      }

      @Override
      public void onSuccess(File pluginZipFile, long version)
      {
        L.d(TAG, "ves PluginFile download success, version = " + version);
        data.pluginVersion = version;
        data.pluginZipFile = pluginZipFile;
        long fetcherDuration = System.currentTimeMillis() - startMills;
        Track.getInstance().event("box_tv_getplugin",
            Track.getInstance().buildAdditionParamsMap("0", fetcherDuration + ""));
        dispatcher.next();
      }
    });
    return fetcher;
  }

  /**
   * 如果满足条件，使用本地插件
   *
   * @return true if use local plugin and success. otherwise false.
   * @param getPluginStartMills 获取插件开始的时间戳
   */
  private boolean useLocalPluginIfNeed(InitData data, FlowTaskDispatcher<InitData> dispatcher, long getPluginStartMills)
  {
    LocalSwitchBean localSwitch = data.localSwitch;
    // Both Debug and isVesPluginLocalUpdate must be true; otherwise the method returns false
    // without touching data or dispatcher.
    if (localSwitch.Debug && localSwitch.isVesPluginLocalUpdate)//使用本地插件
    {
      InputStream inputStream = null;
      try
      {
        Uri uri = Uri.parse(SettingConstants.PLUGIN);
        L.d(TAG, "pluginUri = " + uri);
        // Any exception from opening or copying is caught below and logged, and the method returns
        // false, so process falls back to the network fetch.
        inputStream = mContext.getContentResolver().openInputStream(uri);
        // Copied to a fixed name in the app cache directory so the plugin can be handed on as a
        // File.
        File cacheLocalPluginFile = new File(mContext.getCacheDir(), "estvves-plugin-local.zip");
        FileUtils.writeFileFromIS(cacheLocalPluginFile, inputStream, false);
        if (cacheLocalPluginFile.exists())
        {
          data.pluginVersion = ESTUtil.getPluginVersion(cacheLocalPluginFile);
          data.pluginZipFile = cacheLocalPluginFile;
          L.d(TAG, "useLocalPluginIfNeed success. local ves pluginVersion:" + data.pluginVersion);
          long fetcherDuration = System.currentTimeMillis() - getPluginStartMills;
          Track.getInstance().event("box_tv_getplugin",
              Track.getInstance().buildAdditionParamsMap(
                  FlowTaskResult.ErrCode.SKIN_DOWNLOAD_FAILED.getValue() + "",
                  fetcherDuration + "", 1 + ""));
          // Returns true after advancing the flow so that process stops and does not also start a
          // download.
          dispatcher.next();
          return true;
        }
      } catch (Exception e)
      {
        L.e(TAG, "useLocalPluginIfNeed ves error. 加载本地插件失败:" + e.getMessage());
      } finally
      {
        // Runs on both success and failure.
        FileUtils.closeIO(inputStream);
      }
      L.e(TAG, "useLocalPluginIfNeed ves fail");
    } else
    {
      L.d(TAG, "useLocalPluginIfNeed false. because demo ves plugin switch is not open");
    }
    return false;
  }

  @Override
  public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher)
  {
    L.d(TAG, "FetchPluginTask ves start...");
    // A single start time is shared by the local and network paths, so the tracked duration covers
    // the whole fetch.
    long startMills = System.currentTimeMillis();
    if (useLocalPluginIfNeed(data, dispatcher, startMills)) {
      return;
    }
    L.d(TAG, "try to get net ves plugin");
    FileFetcher fileFetcher = getFileFetcher(data, dispatcher, startMills);
    // The flow advances only from the fetcher callback, not from process itself.
    fileFetcher.start(mContext, 1, false);
  }

}
