package com.tencent.estv.ves.report;

import com.tencent.box.trackLite.IParamProvider;
import com.tencent.estv.ves.manager.InitData;

/**
 * Report parameters. Match name, room id and tournament id are always empty strings.
 */
public class BoxParamProvider implements IParamProvider {

    /**
     * 返回当前注册的环境标识
     * @return {pre|test|local|pro}
     */
    @Override
    public String getEnv() {
        return envName(InitData.getInstance().envId);
    }

    /** The livesdk side maps its own init's env id the same way. */
    public static String envName(int envType) {
        // 0 gives "local", 1 gives "test", 4 gives "pre". Any other value, including 2 and 3,
        // reports "pro".
        switch (envType) {
            default:
                return "pro";
            case 0:
                return "local";
            case 4:
                return "pre";
            case 1:
                return "test";
        }
    }

    /**
     * 返回比赛名，一般填空
     * @return ""
     */
    @Override
    public String getMatchName() {
        return "";
    }

    /**
     * 返回房间号，一般填空
     * @return ""
     */
    @Override
    public String getRoomID() {
        return "";
    }

    /**
     * 返回比赛 id，一般填空
     * @return ""
     */
    @Override
    public String getTournamentId() {
        return "";
    }
}
