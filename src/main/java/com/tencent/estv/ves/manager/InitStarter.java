/*
 * Starts SDK initialization by marking the state INITIALIZING and running a fixed chain of flow
 * tasks over the shared InitData instance; the chain's result goes to the callback. Tasks are
 * added in this order: platform check, preparation, auth, box switch, tab request, plugin and skin
 * fetch, skin unzip, plugin data, then shadow prepare and preload.
 */
package com.tencent.estv.ves.manager;

import android.content.Context;

import com.tencent.estv.ves.host.flowTaskLib.FlowTaskExecutor;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.flowtask.AuthRequestTask;
import com.tencent.estv.ves.manager.flowtask.BoxSwitchTask;
import com.tencent.estv.ves.manager.flowtask.FetchPluginTask;
import com.tencent.estv.ves.manager.flowtask.FetchSkinTask;
import com.tencent.estv.ves.manager.flowtask.InitPluginDataTask;
import com.tencent.estv.ves.manager.flowtask.PlatformVerifyTask;
import com.tencent.estv.ves.manager.flowtask.PrepareTask;
import com.tencent.estv.ves.manager.flowtask.ShadowPreloadTask;
import com.tencent.estv.ves.manager.flowtask.ShadowPrepareTask;
import com.tencent.estv.ves.manager.flowtask.SkinUnZipTask;
import com.tencent.estv.ves.manager.flowtask.TabRequestTask;
import com.tencent.estv.ves.utils.L;

public class InitStarter {
    private static final String TAG = "vessdk_InitStarter";

    public static void start(Context context, FlowTaskResult<InitData> callback) {
        L.d(TAG, "InitStarter start");
        // The state is set before the chain runs, so InitState reads INITIALIZING while the flow
        // is in progress.
        InitState.curState = InitState.INITIALIZING;
        // FetchPluginTask and FetchSkinTask are passed to one addFlow call, and SkinUnZipTask is
        // added after them.
        FlowTaskExecutor.create(InitData.getInstance())
                .addFlow(new PlatformVerifyTask())
                .addFlow(new PrepareTask(context))
                .addFlow(new AuthRequestTask(context))
                .addFlow(new BoxSwitchTask())
                .addFlow(new TabRequestTask())
                .addFlow(new FetchPluginTask(context), new FetchSkinTask(context))
                .addFlow(new SkinUnZipTask())
                .addFlow(new InitPluginDataTask())
                .addFlow(new ShadowPrepareTask(context))
                .addFlow(new ShadowPreloadTask(context))
                .execute(callback);
    }
}
