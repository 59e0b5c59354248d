/*
 * Final step of the init flow. It copies the collected InitData into the PluginDataHolder
 * singleton and builds a CommonInfo holding the MSDK params, versions, skin path, environment ID
 * and current BaseRequest.HTTP_HOST. It expects pluginZipFile and skinFilePath to have been set by
 * the fetch tasks. Any exception, such as a null file, ends the flow with INIT_PLUGIN_DATA_ERROR.
 */
package com.tencent.estv.ves.manager.flowtask;

import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.httprequest.BaseRequest;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.shadow.common.CommonInfo;
import com.tencent.estv.ves.shadow.common.PluginDataHolder;
import com.tencent.estv.ves.utils.L;

/**
 * 将整个初始化的数据交给 PluginDataHolder
 */
public class InitPluginDataTask extends FlowTask<InitData>
{
  private static final String TAG = "vessdk_InitPluginData";

  @Override
  public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher)
  {
    try
    {
      L.d(TAG, "start InitPluginDataTask");
      // These getPath calls run before any holder field is written, so a null plugin or skin file
      // throws and leaves the holder unchanged.
      L.d(TAG, "Final Plugin File:" + data.pluginZipFile.getPath());
      L.d(TAG, "Final Skin File:" + data.skinFilePath.getPath());
      PluginDataHolder pluginDataHolder = PluginDataHolder.getInstance();
      pluginDataHolder.initParam = data.initParamBean;
      pluginDataHolder.localSwitch = data.localSwitch;
      pluginDataHolder.authBean = data.authInfo;
      pluginDataHolder.appConfig = data.appConfig;
      pluginDataHolder.tabConfigBean = data.tabConfigBean;
      CommonInfo commonInfo = new CommonInfo();
      commonInfo.msdk_params = data.msdkParam;
      // Versions are stored as decimal strings; for example, 12 becomes "12".
      commonInfo.pluginVersion = String.valueOf(data.pluginVersion);
      commonInfo.skinVersion = String.valueOf(data.skinVersion);
      commonInfo.skinPath = data.skinFilePath.getPath();
      // Reads the static host at this moment, which AuthRequestTask may have replaced with a host
      // from api_ap_list.
      commonInfo.httpHost = BaseRequest.HTTP_HOST;
      commonInfo.envId = data.envId;
      // Assigned only after every CommonInfo field has been set.
      pluginDataHolder.commonInfo = commonInfo;
      dispatcher.next();
    } catch (Exception e)
    {
      L.e(TAG, "InitPluginDataTask error", e);
      dispatcher.error(FlowTaskResult.ErrCode.INIT_PLUGIN_DATA_ERROR.getValue(), "InitPluginDataTask error");
    }
  }
}
