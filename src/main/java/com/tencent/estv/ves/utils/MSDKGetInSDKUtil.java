/*
 * Obtains an encoded URL from whichever MSDK variant is present at runtime, found by reflection,
 * and falls back to a parameter string set from outside. getMsdkUrl tries each MSDKVersion in
 * declaration order and, if none answers, appends LOCAL_MSDK_PARAM to the base URL. getMsdkParam
 * removes a fixed base URL from that result to keep only the appended parameters. LOCAL_MSDK_PARAM
 * is shared static state written by setMsdkParam, which getMsdkParam itself calls when it falls
 * back to the bean's msdkParam.
 */
package com.tencent.estv.ves.utils;

import com.tencent.estv.ves.shadow.common.LocalSwitchBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MSDKGetInSDKUtil {
    private static final String LOG_TAG = "vessdk_MSDKUtil";
    public static String LOCAL_MSDK_PARAM = "";

    // MSDK版本枚举
    private enum MSDKVersion {
        /**
         * Order matters: V3, then V5, then ITOP, and the first one returning a non-empty URL wins.
         */
        V3("com.tencent.msdk.api.WGPlatform", "WGGetEncodeUrl", "V3版本"),
        V5("com.tencent.gcloud.msdk.api.webview.MSDKWebView", "getEncodeUrl", "V5版本"),
        ITOP("com.itop.gcloud.msdk.api.webview.MSDKWebView", "getEncodeUrl", "PIX版本");

        private final String className;
        private final String methodName;
        private final String versionName;

        MSDKVersion(String className, String methodName, String versionName) {
            this.className = className;
            this.methodName = methodName;
            this.versionName = versionName;
        }
    }

    public static String getMsdkParam(LocalSwitchBean localSwitchBean) {
        // Passing a known base and then removing every occurrence of it leaves only what was
        // appended to it.
        String matchedUrl = "https://estv.tencent.com/?";
        String result = getMsdkUrl(matchedUrl);
        result = result.replace(matchedUrl, "");

        // When neither a present SDK nor LOCAL_MSDK_PARAM gives anything, the bean's msdkParam is
        // used and also stored in LOCAL_MSDK_PARAM, so later getMsdkUrl calls can append it.
        if (StringUtils.isNullOrEmpty(result)) {//当前获取不到，采用外部主动设置的；
            String localKey = localSwitchBean.msdkParam;
            L.d("vessdk_getMsdkParams", "外部设置:" + localKey);
            MSDKGetInSDKUtil.setMsdkParam(localKey);
            result = localKey;
        }
        // The bean's value is cleared on every call, whichever path was taken, so it is used at
        // most once; the bean must be non-null.
        localSwitchBean.msdkParam = null;
        return result;
    }

    /**
     * 根据输入的baseUrl获取MSDK处理后的URL
     *
     * @param baseUrl 基础URL
     * @return MSDK处理后的URL，处理失败时为空
     */
    public static String getMsdkUrl(String baseUrl) {
        String matchedUrl = "";

        // 遍历所有MSDK版本，尝试获取URL
        for (MSDKVersion version : MSDKVersion.values()) {
            try {
                matchedUrl = getEncodedUrl(version, baseUrl);
                L.d(LOG_TAG, version.versionName + ": " + matchedUrl);
                if (StringUtils.isNotEmpty(matchedUrl)) {
                    return matchedUrl;
                }
            } catch (Exception e) {
                L.d(LOG_TAG, "尝试" + version.versionName + "失败: " + e.getMessage());
            }
        }
        // Joining rule: a base ending in "?" takes the parameter directly, a base that already has
        // a query gets "&", and any other base gets "?". For example, base "a?x=1" with parameter
        // "p=2" becomes "a?x=1&p=2".
        if (StringUtils.isNullOrEmpty(matchedUrl) && StringUtils.isNotEmpty(LOCAL_MSDK_PARAM)) {
            if ("?".equals(baseUrl.substring(baseUrl.length()-1))) {
                matchedUrl = baseUrl + LOCAL_MSDK_PARAM;
            } else if (baseUrl.contains("?")) {
                matchedUrl = baseUrl + "&" + LOCAL_MSDK_PARAM;
            } else {
                matchedUrl = baseUrl + "?" + LOCAL_MSDK_PARAM;
            }
        }
        return matchedUrl;
    }

    /**
     * 获取编码后的URL
     *
     * @param version MSDK版本
     * @param baseUrl 基础URL
     * @return 编码后的URL
     */
    private static String getEncodedUrl(MSDKVersion version, String baseUrl) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method is looked up with a single String parameter and invoked as static, with a
        // null receiver. A missing class or method, or a non-String return, throws, and getMsdkUrl
        // catches it and moves on to the next version.
        Class<?> msdkClass = Class.forName(version.className);
        Method method = msdkClass.getDeclaredMethod(version.methodName, String.class);
        return (String) method.invoke(null, baseUrl);
    }

    public static void setMsdkParam(String tokenValue) {
        LOCAL_MSDK_PARAM = tokenValue;
    }
}
