/*
 * Names the methods the plugin asks the game side to run, one nested interface per method holding
 * its METHOD name and the keys of its parameters or results. Fields of interfaces are implicitly
 * public static final, so each value is a compile-time constant and a caller pairs METHOD with
 * keys from the same nested interface.
 */
package com.tencent.estv.shadow.common;

/**
 * @brief: 调用游戏的方法名和参数名
 */
public interface CallGameConstant {
    /**
     * @brief: 分享相关方法
     */
    interface ShareFun {
        String METHOD = "shareFun";
        String PARAM_TYPE = "type";
        String PARAM_TITLE = "title";
        String PARAM_DESC = "desc";
        String PARAM_IMG_URL = "imgUrl";
        String PARAM_URL = "url";
        String PARAM_SCENE = "scene";
        String PARAM_APP_ID = "appId";
    }

    /**
     * @brief: 支付相关方法
     */
    interface MidasPay {
        String METHOD = "MidasPay";
        String OFFER_ID = "offerId";//货币id
        String NUM = "num";//货币数量
        String ACCOUNT_TYPE = "accountType";//账户类型
        String ZONE_ID = "zone_id";//分区id
        String URL_PARAMS = "url_params";//可空，额外的url参数
    }

    /**
     * @brief: 重置进程数据
     */
    interface ProcResetData {
        String METHOD = "ProcResetData";
    }

    /**
     * @brief: 获取midas参数相关方法
     */
    interface GetMidasParam {
        String METHOD = "GetMidasParam";
        /**
         * Keys read from the reply of GetMidasParam, unlike the PARAM_ keys that are sent.
         */
        String RESULT_PF = "pf";
        String RESULT_TOKEN = "token";
    }

    /**
     * @brief: 获取msdk链接
     */
    interface GetMSDKUrl {
        String METHOD = "GetMSDKUrl";
        /**
         * Result and parameter share the key "url", so the same string both fills the request and
         * reads the reply.
         */
        String RESULT_URL = "url";
        String PARAM_URL = "url";
    }

    /**
     * @brief: 开启msdk webView相关方法
     */
    interface OpenMSDKWebView {
        String METHOD = "OpenMSDKWebView";
        String PARAM_TYPE = "type";
        String PARAM_URL = "url";
        String PARAM_ORIENTATION = "orientation";
    }

    /**
     * @brief: 开启BcSDK相关方法
     */
    interface OpenBcSDK {
        String METHOD = "OpenBcSDK";
        String PARAMS = "params";
    }
}
