package com.tencent.up.nb.core;

import android.content.Context;

import com.tencent.grobot_hippy.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.LogInterface;

import java.util.ArrayList;

/**
 * -------- 初始化接口 ---------
 */
public class NBCoreInit {

    /**
     * SDK初始化接口
     *
     * @param context:        context全局上下文
     * @param defaultBundle:  assets下的默认bundle包路径
     * @param defaultModule:  eg: asset://foo.account/default_index.android.bundle,用于渲染框架异常情况下的统一回退策略
     * @param debug:          初始化Log开关，DEBUG: true, Release: false
     * @param hippyPackages:  hippy扩展接口
     * @param defaultPathId:  默认pathid
     * @param logInterface:   Hippy运行时log回调
     */
    public static void initSDK(Context context, String defaultBundle,
                               String defaultModule, boolean debug, ArrayList<HippyAPIProvider> hippyPackages,
                               String defaultPathId, LogInterface logInterface) {
        // Fills the two extra settings of the full initializer: package type 1 and an empty
        // SD-card directory.
        initSDK(context, defaultBundle, defaultModule, debug, 1,
                "", hippyPackages, defaultPathId, logInterface);
    }

    /**
     * SDK初始化接口
     *
     * @param context:        context全局上下文
     * @param defaultBundle:  assets下的默认bundle包路径
     * @param defaultModule:  eg: asset://foo.account/default_index.android.bundle,用于渲染框架异常情况下的统一回退策略
     * @param debug:          初始化Log开关，DEBUG: true, Release: false
     * @param hippyPackages:  hippy扩展接口
     */
    public static void initSDK(Context context, String defaultBundle,
                               String defaultModule, boolean debug, ArrayList<HippyAPIProvider> hippyPackages) {
        // Passes an empty default pathID and no log callback, so the log step in the full
        // initializer is skipped.
        initSDK(context, defaultBundle, defaultModule, debug, hippyPackages,
                "", null);
    }

    /**
     * SDK初始化接口
     *
     * @param context : context            全局上下文
     * @param defaultBundle : defaultBundle assets下的默认bundle包路径
     * @param defaultModule : defaultModule eg:
     *                      asset://foo.account/default_index.android.bundle
     *                      用于渲染框架异常情况下的统一回退策略
     * @param debug : debug                初始化Log开关，DEBUG: true, Release: false
     * @param packageType : packageType    包类型。
     * @param defaultPackageSDDir : 外部包Sd卡目录
     * @param hippyPackages : hippyPackages hippy扩展接口。
     * @param defaultPathID : defaultPathID 默认pathID，可选传入。
     * @param logInterface : logInterface Hippy运行时log回调
     */
    public static void initSDK(Context context, String defaultBundle,
                               String defaultModule, boolean debug,
                               int packageType, String defaultPackageSDDir,
                               ArrayList<HippyAPIProvider> hippyPackages,
                               String defaultPathID,
                               LogInterface logInterface) {
        ResManager.getInstance().init(context, "jsbundle", defaultBundle);
        GlobalUtil.getInstance().defaultModuleID(defaultModule);
        GlobalUtil.getInstance().setDebug(debug);
        GlobalUtil.getInstance().defaultPackageType(packageType);
        GlobalUtil.getInstance().defaultPackageSDDir(defaultPackageSDDir);
        // A null list skips the call, so packages already held by GlobalUtil stay in place rather
        // than being cleared.
        if (null != hippyPackages) {
            GlobalUtil.getInstance().setHippyPackages(hippyPackages);
        }

        // defaultPathID is stored only together with a log callback; with a null callback the
        // pathID is dropped as well.
        if (null != logInterface) {
            GlobalUtil.getInstance().setLogInterface(defaultPathID, logInterface);
        }
    }

}
