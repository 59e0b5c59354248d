/*
 * Prepares the shared InitData and process-wide services before plugin work begins. process
 * resolves the HTTP environment, picks the MSDK parameters and takes the init parameters from
 * ESTGameData. When the local debug switch is on, it overwrites some of those parameters with
 * local values. It then initialises FilePath under a per-app, per-environment directory, installs
 * a HostCaller in PluginDataHolder and configures the Track reporter. Any exception in these steps
 * becomes a PREPARE_FAILED error instead of next().
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.box.trackLite.ContentProvider;
import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.Environment;
import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.ESTGameData;
import com.tencent.estv.ves.manager.HostCaller;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.report.BoxParamProvider;
import com.tencent.estv.ves.shadow.common.InitParamBean;
import com.tencent.estv.ves.shadow.common.LocalSwitchBean;
import com.tencent.estv.ves.shadow.common.PluginDataHolder;
import com.tencent.estv.ves.utils.ESTPluginTool;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.L;

public class PrepareTask extends FlowTask<InitData> {
    private static final String TAG = "vessdk_PrepareTask";

    private final Context context;

    public PrepareTask(Context context) {
        this.context = context;
    }

    /**
     * Builds the reporting content from the final init parameters, so it has to run after the
     * local debug overrides. accountType "2" selects wxAppId; "1" and any other value, null
     * included, select appId.
     */
    private void initTrack(InitData initData) {

        String psAppId;
        if(TextUtils.equals("1",initData.initParamBean.accountType)) {
            psAppId = initData.initParamBean.appId;
        } else if(TextUtils.equals("2",initData.initParamBean.accountType)) {
            psAppId =  initData.initParamBean.wxAppId;
        } else {
            psAppId = initData.initParamBean.appId;
        }

        ContentProvider contentProvider = new ContentProvider.Builder(new BoxParamProvider())
                .setAttaId("YOUR_ATTA_ID") // 这个是box的上报id
                .setToken("YOUR_TOKEN")   // 这个是box的上报token
                .setAppID(psAppId)     // 按账号类型选择的appid
                .setAppKey("YOUR_APP_KEY")
                .setAppVersion("10190203320") // 固定编号，这个是统计那边的分配编号
                .setOpenID(initData.initParamBean.openId) // 游戏的openid
                .setUID("") // 固定字段，这里传空即可
                .setAccType("openid") // 固定字段，这里传"openid"
                .setAreaId(initData.initParamBean.areaId) // 游戏大区ID，如无，传空即可
                .setBusiness("boxves") // 业务标识
                .setDevice(Build.MANUFACTURER + "#" + initData.initParamBean.model) //设备型号  手机厂商#手机型号
                .setBID("") //  固定字段，传空即可
                .setGameId("") // 游戏id，如无传空
                .setPartition(initData.initParamBean.partition) // 游戏分区，如无传空
                .setRoleId(initData.initParamBean.gameUid) // 游戏角色id
                .setSdkAppId(initData.initParamBean.sdkAppId)
                .setRefer("")
                .build();

        Track.getInstance()
                .setIsDebug(TextUtils.equals(initData.initParamBean.isDebug,"1"))
                .setContentProvider(contentProvider)
                .init(context);

    }

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        try {

            // The local switch here comes from the InitData singleton, while the environment setup
            // and the overrides below use the localSwitch field of the initData passed in.
            LocalSwitchBean localSwitch = InitData.getInstance().localSwitch;

            initData.envId = ESTPluginTool.initHttpEnv(initData.localSwitch, ESTGameData.getInstance().initParam);
            // This reads msdkParams from the initParamBean that initData held on entry, before it
            // is replaced with the ESTGameData parameters below.
            initData.msdkParam = initData.initParamBean.msdkParams;
            // A non-empty local msdkParam takes priority over the value from the init parameters.
            // Null or an empty value keeps the init value.
            if (localSwitch.msdkParam != null && !localSwitch.msdkParam.isEmpty()) {
                initData.msdkParam = localSwitch.msdkParam;
            }
            initData.initParamBean = ESTGameData.getInstance().initParam;
            localParamReplaceInitParam(initData.localSwitch, initData.initParamBean);

            // Joins the possibly overridden sdkAppId with the environment name, so each app and
            // environment gets its own file tree. For example, sdkAppId 1400 in an environment
            // named PROD gives "1400-PROD".
            String basePathChild = initData.initParamBean.sdkAppId + "-" + Environment.getEnv(initData.envId).name();

            FilePath.init(context, basePathChild);

            PluginDataHolder.getInstance().hostCaller = new HostCaller();

            // Tracking is set up last so that openId, gameUid and sdkAppId already carry any debug
            // overrides when they are handed to Track.
            initTrack(initData);

            dispatcher.next();
        } catch (Exception e) {

            L.e(TAG, "PrepareTask error : " + e.getMessage());
            dispatcher.error(FlowTaskResult.ErrCode.PREPARE_FAILED.getValue(),"error:" + e.getMessage());

        }
    }

    /**
     * 本地配置参数替换初始化参数
     *
     * @param initParamBean
     */
    private void localParamReplaceInitParam(LocalSwitchBean localSwitch, InitParamBean initParamBean) {
        //只有本地debug开关打开了才替换初始化参数
        if (!localSwitch.Debug) {
            L.d(TAG, "localParamReplaceInitParam ignore. because local debug switch is not open");
            return;
        }
        // Each override applies only when the local value is non-empty, so null or "" leaves the
        // init value in place. The bean is changed in place, so the change shows through
        // initData.initParamBean.
        if (!TextUtils.isEmpty(localSwitch.openId)) {
            initParamBean.openId = localSwitch.openId;
        }
        if (!TextUtils.isEmpty(localSwitch.customUid)) {
            initParamBean.gameUid = localSwitch.customUid;
        }
        if (!TextUtils.isEmpty(localSwitch.sdkAppId)) {
            initParamBean.sdkAppId = localSwitch.sdkAppId;
        }
        if (!TextUtils.isEmpty(localSwitch.secretKey)) {
            initParamBean.secretKey = localSwitch.secretKey;
        }
        if (!TextUtils.isEmpty(localSwitch.nickname)) {
            initParamBean.nickName = localSwitch.nickname;
        }
    }
}
