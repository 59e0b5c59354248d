/*
 * Prepares the environment that later tasks depend on. process first lets the local debug switch
 * override init parameters, then chooses the HTTP environment and stores its ID in data.envId.
 * Next it initialises FilePath with a key built from the SDK app ID and the environment name, and
 * finally sets up event tracking. The order matters, because the overrides can force debug mode,
 * which changes the environment choice, and FilePath needs the environment ID. Any exception
 * reports an error and stops the flow.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.box.trackLite.ContentProvider;
import com.tencent.box.trackLite.Track;
import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.Environment;
import com.tencent.estv.livesdk.httprequest.BaseRequest;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.report.BoxParamProvider;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;

public class PrepareTask extends FlowTask<InitData> {
    private static final String TAG = "livesdk_PrepareTask";

    private final Context context;

    public PrepareTask(Context context) {
        this.context = context;
    }

    /**
     * 初始化埋点
     */
    private void initTrack(InitData data) {
        String appID;
        // accountType "2" takes wxAppId; "1" and any other value, including null, take appId.
        if (TextUtils.equals("1", data.initParamBean.accountType)) {
            appID = data.initParamBean.appId;
        } else if (TextUtils.equals("2", data.initParamBean.accountType)) {
            appID = data.initParamBean.wxAppId;
        } else {
            appID = data.initParamBean.appId;
        }
        ContentProvider contentProvider = new ContentProvider.Builder(new BoxParamProvider())
                .setAttaId("YOUR_ATTA_ID")
                .setToken("YOUR_TOKEN")
                .setAppID(appID)
                .setAppKey("YOUR_APP_KEY")
                .setAppVersion("10190203320")
                .setOpenID(data.initParamBean.openId)
                .setUID("")
                .setAccType("openid")
                .setAreaId(data.initParamBean.areaId)
                .setBusiness("box")
                .setDevice(Build.MANUFACTURER + "#" + data.initParamBean.model)
                .setBID("")
                .setGameId("")
                .setPartition(data.initParamBean.partition)
                .setRoleId(data.initParamBean.gameUid)
                .setSdkAppId(data.initParamBean.sdkAppId)
                .setRefer("1")
                .build();
        // Tracking runs in debug mode only when isDebug is "1", which localParamReplace forces
        // whenever the local debug switch is on.
        Track.getInstance().setIsDebug(TextUtils.equals(data.initParamBean.isDebug, "1")).setContentProvider(contentProvider).init(context);
    }

    /**
     * Does nothing unless localSwitch.Debug is true. In that case non-empty openId, sdkAppId and
     * secretKey values replace the init values, empty ones keep the originals, and isDebug is
     * always set to "1".
     */
    private void localParamReplace(LocalSwitchBean localSwitch, InitParamBean initParam) {
        if (!localSwitch.Debug) {
            L.d(TAG, "localParamReplace ignore. because demo debug switch is not open");
            return;
        }
        if (!TextUtils.isEmpty(localSwitch.openId)) {
            initParam.openId = localSwitch.openId;
        }
        if (!TextUtils.isEmpty(localSwitch.sdkAppId)) {
            initParam.sdkAppId = localSwitch.sdkAppId;
        }
        if (!TextUtils.isEmpty(localSwitch.secretKey)) {
            initParam.secretKey = localSwitch.secretKey;
        }
        initParam.isDebug = "1"; //是Debug启动
    }

    /**
     * Starts from RELEASE, switches to TEST when isDebug is "1", and uses localSwitch.environment
     * when both Debug and isUseTestIP are set, with the last rule winning. For example, isDebug
     * "1" with Debug on but isUseTestIP off gives TEST.
     */
    public int initHttpEnv(InitData initData) {
        int initEnvId;
        Environment env = Environment.getEnv(Environment.RELEASE.ID);
        if ("1".equals(initData.initParamBean.isDebug)) {
            env = Environment.getEnv(Environment.TEST.ID);
        }

        LocalSwitchBean localSwitch = initData.localSwitch;
        if (localSwitch.Debug) {
            if (localSwitch.isUseTestIP) {
                env = Environment.getEnv(localSwitch.environment);
            }
        }

        // Writes the static host shared by all requests; InitPluginDataTask later copies this
        // value into CommonInfo.
        BaseRequest.HTTP_HOST = env.getHttpIP();
        initEnvId = env.ID;

        Log.w(TAG, "init Env:" + env + ", httpIp:" + BaseRequest.HTTP_HOST);

        return initEnvId;
    }

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        try {
            //修改initParamBean
            localParamReplace(data.localSwitch, data.initParamBean);
            data.envId = initHttpEnv(data);  // 提前，因为FilePath.init依赖http环境id initHttpEnv()
            // 此处直接与环境关联
            String custom = data.initParamBean.sdkAppId + "-" + Environment.getEnv(data.envId).name();
            FilePath.init(context,custom);
            initTrack(data);

            dispatcher.next();
        } catch (Exception e) {
            dispatcher.error("error:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
