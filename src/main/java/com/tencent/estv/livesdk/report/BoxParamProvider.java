package com.tencent.estv.livesdk.report;

import com.tencent.estv.livesdk.pluginproc.InitData;

/**
 * Report parameters: the environment of this init (PrepareTask's env id), named as the ves side
 * names it; no match, room or tournament.
 */
public class BoxParamProvider extends com.tencent.estv.ves.report.BoxParamProvider {

    /**
     * @return {pre|test|local|pro}
     */
    @Override
    public String getEnv() {
        return envName(InitData.getInstance().envId);
    }
}
