package com.tencent.estv.livesdk.report;

import com.tencent.box.trackLite.IParamProvider;
import com.tencent.estv.livesdk.pluginproc.InitData;

/**
 * Report parameters: the environment of this init (PrepareTask's env id); no match, room or
 * tournament.
 */
public class BoxParamProvider implements IParamProvider {

    /**
     * @return {pre|test|local|pro}
     */
    @Override
    public String getEnv() {
        switch (InitData.getInstance().envId) {
            case 0:
                return "local";
            case 1:
                return "test";
            case 4:
                return "pre";
            default:
                return "pro";
        }
    }

    @Override
    public String getMatchName() {
        return "";
    }

    @Override
    public String getRoomID() {
        return "";
    }

    @Override
    public String getTournamentId() {
        return "";
    }
}
