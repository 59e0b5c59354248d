/*
 * Runs the SDK's initialisation as one chain of flow tasks over the shared InitData, reporting
 * success or error through the caller's FlowTaskResult.
 */
package com.tencent.estv.livesdk.pluginproc;

import android.content.Context;

import com.tencent.estv.host.flowTaskLib.FlowTaskExecutor;
import com.tencent.estv.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.livesdk.pluginproc.flowtask.AuthRequestTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.BoxSwitchTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.EntryMessageBoxTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.FetchPluginTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.FetchSkinTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.GetPopupWinRequestTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.InitBuglyTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.InitPluginDataTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.PlatformVerifyTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.PrepareTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.ShadowPreloadTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.ShadowPrepareTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.TabRequestTask;
import com.tencent.estv.livesdk.pluginproc.flowtask.vertical.SkinUnZipTask;
import com.tencent.tga.tlog.TLog;

public class InitStarter {

    private static final String TAG = "livesdk_InitStarter";

    /**
     * Sets INITIALIZING before execute so that overlapping init calls return early; the state is
     * not reset here, so the result callback must do it. Stages are added in this order: platform
     * check, prepare, auth, message box, box switch, plugin and skin fetch, skin unzip,
     * popup/Bugly/tab requests, plugin data, Shadow prepare, then Shadow preload. Tasks passed to
     * one addFlow call form one stage.
     */
    public static void start(Context context, FlowTaskResult<InitData> result) {
        TLog.i(TAG,"InitStarter start");
        InitState.curState = InitState.INITIALIZING;

        FlowTaskExecutor
                .create(InitData.getInstance())
                .addFlow(new PlatformVerifyTask())
                .addFlow(new PrepareTask(context))
                .addFlow(new AuthRequestTask(context))
                .addFlow(new EntryMessageBoxTask(context))
                .addFlow(new BoxSwitchTask())
                .addFlow(new FetchPluginTask(context), new FetchSkinTask(context))
                .addFlow(new SkinUnZipTask())
                .addFlow(new GetPopupWinRequestTask(context), new InitBuglyTask(context),new TabRequestTask())
                .addFlow(new InitPluginDataTask())
                .addFlow(new ShadowPrepareTask(context))
                .addFlow(new ShadowPreloadTask(context))
                .execute(result);
    }
}
