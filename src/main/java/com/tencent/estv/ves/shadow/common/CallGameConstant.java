/*
 * Names the methods and JSON keys the game side uses to call host features. Each nested interface
 * gives a METHOD name plus the keys of its params or results, and because these are interface
 * fields they are implicitly public static final. Callers must match these strings exactly,
 * including case.
 */
package com.tencent.estv.ves.shadow.common;

public interface CallGameConstant {
    /**
     * 打开支付
     * {
     *     "zone_id": "",
     *     "offerId": "",
     *     "num": "",
     *     "accountType": 1,
     *     "url_params":{
     *          "pfKey":"",
     *          "openId": "",
     *          "accessToken": "",
     *          "payToken": ""
     *     }
     * }
     */
    interface MidasPay {
        String METHOD = "MidasPay";
        String ZONE_ID = "zone_id";
        String OFFER_ID = "offerId";
        String NUM = "num";
        String ACCOUNT_TYPE = "accountType";
        /**
         * Per the example above, this key holds a nested object, not a string.
         */
        String URL_PARAMS = "url_params";
    }

    /**
     * 打开掌控SDK进行登录或者注册
     */
    interface OpenBcSDK {
        String METHOD = "OpenBcSDK";
        String PARAMS = "params";
    }

    /**
     * 打开掌控浏览器
     * {
     *     "type"：0，
     *     "url":"",
     *     "id": "", // 转发微信小程序时，接受转发的用户，用户名id
     *     "path": "", // 转发微信小程序时的路径信息
     *     "orientation": "1", // 是否横屏，1横屏，0竖屏
     *     "wxAppid"："",
     * }
     */
    interface OpenMSDKWebView {
        String METHOD = "OpenMSDKWebView";

        String PARAM_TYPE = "type";
        String PARAM_URL = "url";
        /**
         * The constant is named for the WeChat user name, but the JSON key it reads is "id".
         */
        String PARAM_WX_USERNAME = "id";
        String PARAM_WX_PATH = "path";
        String PARAM_ORIENTATION = "orientation";
        String PARAM_WX_APPID = "wxAppid";
    }

    /**
     *  通过掌控分享
     *  {
     *      "type“：0，
     *      "scene":"",
     *      "desc":"",
     *      "title":"",
     *      "url":"",
     *      "appId":"",
     *      "imgUrl":"",
     *  }
     */
    interface ShareFun {
        /**
         * Unlike the other METHOD values, this one begins lowercase, so exact-match dispatch must
         * keep "shareFun" as written.
         */
        String METHOD = "shareFun";

        String PARAM_TYPE = "type";
        String PARAM_SCENE = "scene";
        String PARAM_DESC = "desc";
        String PARAM_TITLE = "title";
        String PARAM_URL = "url";
        String PARAM_APP_ID = "appId";
        String PARAM_IMG_URL = "imgUrl";
    }

    /**
     *  handlerName: 'GetMSDKUrl'
     *  参数
     *  {
     *      "url":"" //功能页url
     *  }
     *  返回
     *  {
     *      "url":"" //带msdk登录态信息的功能页url
     *  }
     */
    interface GetMSDKUrl {
        String METHOD = "GetMSDKUrl";

        /**
         * RESULT_URL and PARAM_URL are the same key: the request and the response each carry a
         * single "url" field.
         */
        String RESULT_URL = "url";
        String PARAM_URL = "url";
    }

    interface GetMidasParam {
        /**
         * No parameter keys are declared here; the result carries "pf" and "token".
         */
        String METHOD = "GetMidasParam";
        String RESULT_PF = "pf";
        String RESULT_TOKEN = "token";
    }

    interface ProcResetData {
        /**
         * Only a method name is defined, with no parameter or result keys.
         */
        String METHOD = "ProcResetData";
    }

}
